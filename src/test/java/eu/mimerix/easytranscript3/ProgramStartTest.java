package eu.mimerix.easytranscript3;

import static org.assertj.core.api.Assertions.assertThat;

import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.mvc.main.MainController;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;

import java.util.List;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program the way {@link SpringBootJavaFxApplication} does: the Spring context from {@link Main} with its
 * real beans, then the stage handed over through a {@link StageReadyEvent}.
 */
public class ProgramStartTest {

    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void startContext() {
        // The JavaFX toolkit is started before the context.
        FxThread.start();
        // Spring Boot sets java.awt.headless to true by default; this start keeps it false.
        context = new SpringApplicationBuilder().headless(false).sources(Main.class, FxThread.KeepToolkitRunning.class).run();
    }

    @AfterAll
    static void stopContext() throws Exception {
        // Hiding a window removes it from Window.getWindows, so the list is copied before
        // iterating.
        FxThread.run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
        context.close();
    }

    /**
     * Hands the program's context a stage, as {@link SpringBootJavaFxApplication} does, and waits until it shows the
     * main window.
     */
    public static Stage showMainWindow(ApplicationContext context) throws Exception {
        // Created on the FX thread, since stages may only be built there.
        Stage stage = FxThread.call(() -> {
            Stage primary = new Stage();
            primary.setUserData(List.of());
            context.publishEvent(new StageReadyEvent(primary));
            // The splash stage that SpringBootJavaFxApplication shows; the main window hides it once it is loaded.
            context.getBean(GuiStateService.class).setSplashScreenStage(new Stage());
            return primary;
        });
        // The main window is shown only after this call returns, so the test waits for it rather
        // than checking at once.
        FxThread.await(stage::isShowing);
        return stage;
    }

    @Test
    void mainWindowLoadsWithTheEditor() throws Exception {
        Stage stage = showMainWindow(context);

        GuiStateService guiState = context.getBean(GuiStateService.class);
        assertThat(guiState.getController()).isInstanceOf(MainController.class);
        assertThat(guiState.getMainStage()).isSameAs(stage);
        TranscriptTextArea editor = context.getBean(TranscriptTextArea.class);
        // The editor bean must be the very instance placed in the main window's scene graph; the
        // lookup runs on the FX thread.
        assertThat(FxThread.call(() -> stage.getScene().getRoot().lookupAll("*").contains(editor))).isTrue();
    }
}
