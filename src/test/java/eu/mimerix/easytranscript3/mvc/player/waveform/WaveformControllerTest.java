/*
 * Loads the waveform view from its FXML and checks two things about its controller. Setting peak
 * data paints the canvas behind the slider only where peaks are nonzero, and clearing the data
 * leaves the canvas transparent. A press and release on the progress slider turns the
 * value-changing property on and then off exactly once. Each test runs its whole body inside
 * FxThread.call, so loading, layout, snapshots and fired events all happen on the JavaFX
 * application thread.
 */
package eu.mimerix.easytranscript3.mvc.player.waveform;

import eu.mimerix.easytranscript3.commons.fx.FxThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class WaveformControllerTest {

    @BeforeAll
    static void startFx() {
        // The toolkit has to be running before either test builds an FXMLLoader, a Scene or a
        // snapshot.
        FxThread.start();
    }

    @Test
    void drawsTheWaveformBehindTheSliderAndClearsIt() throws Exception {
        FxThread.call(() -> {
            FXMLLoader loader = new FXMLLoader(WaveformController.class.getResource("waveform.fxml"));
            Parent root = loader.load();
            WaveformController controller = loader.getController();
            // The scene gives the root a 200 by 40 size, and applyCss plus layout then size the
            // canvas, so the snapshot has pixels at the coordinates probed below.
            new Scene(root, 200, 40);
            root.applyCss();
            root.layout();
            // The type selector "Canvas" returns the first Canvas node found in the loaded tree.
            Canvas canvas = (Canvas) root.lookup("Canvas");
            SnapshotParameters transparent = new SnapshotParameters();
            // With a transparent fill, undrawn pixels have zero opacity, so opacity alone
            // separates drawn pixels from empty ones.
            transparent.setFill(Color.TRANSPARENT);

            // Silent first half, full peaks in the second half.
            float[] peaks = new float[100];
            // Indexes 0 to 49 stay 0 and indexes 50 to 99 become 1, so the probe at x 50 falls in
            // the silent half and the probe at x 150 falls in the loud half of the 200-pixel-wide
            // scene.
            Arrays.fill(peaks, 50, 100, 1f);
            controller.setWaveform(new WaveformData(peaks, 16_000));
            WritableImage drawn = canvas.snapshot(transparent, null);
            assertThat(drawn.getPixelReader().getColor(50, 20).getOpacity()).isZero();
            // The point at y 2, near the top edge, is covered only if a full peak is drawn to
            // almost the full 40-pixel height.
            assertThat(drawn.getPixelReader().getColor(150, 2).getOpacity()).isPositive();

            controller.clearWaveform();
            // After clearing, even the loud half at mid-height is empty again.
            assertThat(canvas.snapshot(transparent, null).getPixelReader().getColor(150, 20).getOpacity()).isZero();
            return null;
        });
    }

    @Test
    void aClickOnTheBarIsOneChangeOfValueSoThePlayerSeeks() throws Exception {
        FxThread.call(() -> {
            FXMLLoader loader = new FXMLLoader(WaveformController.class.getResource("waveform.fxml"));
            loader.load();
            WaveformController controller = loader.getController();
            List<Boolean> changing = new ArrayList<>();
            // Records every new value of valueChanging in order, so the assertion below can check
            // both the sequence and the count.
            controller.valueChangingProperty().addListener((observable, was, is) -> changing.add(is));

            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                // Builds a primary-button event with click count 1 and the primary button down,
                // fired directly at the slider, first as a press and then as a release.
                controller.getProgressSlider().fireEvent(new MouseEvent(type, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, false, null));
            }

            // Exactly one true followed by one false means that a listener acting when the value
            // stops changing runs once per click.
            assertThat(changing).containsExactly(true, false);
            return null;
        });
    }
}
