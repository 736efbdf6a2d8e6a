/*
 * Records the stage's height, width, x and y in its properties map under "beforeMaximizing" keys
 * while the stage is not maximized, so the values from before maximizing stay available
 * afterwards.
 */
package eu.mimerix.easytranscript3.mvc.main;

import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import org.reactfx.EventStreams;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class StagePositionTracker {

    /**
     * Each call adds four more subscriptions, which are never unsubscribed.
     */
    public void track(Stage stage) {
        EventStreams.changesOf(stage.heightProperty()).subscribe(change -> {
            if (!stage.isMaximized()) {
                stage.getProperties().put("beforeMaximizingHeight", stage.getHeight());
            }
        });

        EventStreams.changesOf(stage.widthProperty()).subscribe(change -> {
            if (!stage.isMaximized()) {
                stage.getProperties().put("beforeMaximizingWidth", stage.getWidth());
            }
        });

        EventStreams.changesOf(stage.xProperty()).subscribe(change -> {
            if (!stage.isMaximized()) {
                // Stores the x value before the change, unlike height and width, which store the
                // current size.
                stage.getProperties().put("beforeMaximizingX", change.getOldValue().doubleValue());
            }
        });

        EventStreams.changesOf(stage.yProperty()).subscribe(change -> {
            if (!stage.isMaximized()) {
                stage.getProperties().put("beforeMaximizingY", change.getOldValue().doubleValue());
            }
        });
    }
}
