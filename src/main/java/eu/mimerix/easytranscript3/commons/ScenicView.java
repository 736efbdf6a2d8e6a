package eu.mimerix.easytranscript3.commons;

import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * Opens the ScenicView scene graph inspector, a debugging tool. It is not a dependency of the
 * program: it works only when ScenicView was put on the class path, and is looked up by
 * reflection.
 */
@Slf4j
public final class ScenicView {

    private static final String SCENIC_VIEW_CLASS = "org.scenicview.ScenicView";

    private ScenicView() {
    }

    /**
     * Opens ScenicView on the scene of the stage, or logs why it could not.
     */
    public static void tryOpenScenicView(Stage stage) {
        if (stage == null || stage.getScene() == null) {
            log.info("No scene to inspect with ScenicView.");
            return;
        }
        try {
            // Looked up by name, so the program compiles and runs without ScenicView.
            Class<?> scenicView = Class.forName(SCENIC_VIEW_CLASS);
            // show is static, hence the null target.
            scenicView.getMethod("show", javafx.scene.Scene.class).invoke(null, stage.getScene());
        } catch (ClassNotFoundException e) {
            log.info("ScenicView is not on the class path.");
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.warn("Could not open ScenicView.", e);
        }
    }
}
