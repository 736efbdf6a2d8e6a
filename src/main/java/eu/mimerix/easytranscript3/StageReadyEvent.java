package eu.mimerix.easytranscript3;

import javafx.stage.Stage;

import org.springframework.context.ApplicationEvent;

/**
 * Published once JavaFX hands over its primary stage; {@link PrimaryStageInitializer} builds the
 * main window on it.
 */
public class StageReadyEvent extends ApplicationEvent {

    /**
     * Package-private, for listeners in this package.
     */
    final Stage stage;

    public StageReadyEvent(Stage stage) {
        // The stage is also the event source, so getSource() returns it too.
        super(stage);
        this.stage = stage;
    }
}
