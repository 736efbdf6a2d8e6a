package eu.mimerix.easytranscript3;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

/**
 * The window content shown while the Spring context starts: the program name above an
 * indeterminate progress indicator. The scene it is placed in is transparent, so the box draws its
 * own rounded background.
 */
public class SplashScreen {

    private final VBox root;

    public SplashScreen() {
        Label name = new Label("easytranscript");
        name.setStyle("-fx-font-size: 28px; -fx-font-weight: bold; -fx-text-fill: #f0f0f0;");
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefSize(48, 48);

        // 24 px between the name and the indicator.
        root = new VBox(24, name, progressIndicator);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(40, 64, 40, 64));
        root.setStyle("-fx-background-color: #2b2b2b; -fx-background-radius: 12;");
    }

    /**
     * Returns the same box on every call; a node can be the root of only one scene at a time.
     */
    public Parent getParent() {
        return root;
    }
}
