package eu.mimerix.easytranscript3.mvc.player.waveform;

import java.util.function.LongFunction;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import lombok.Getter;
import lombok.Setter;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The progress bar of the player: a slider over the waveform of the media. Values are playback
 * times in milliseconds.
 */
@Component
@Scope("prototype")
@FxmlView("waveform.fxml")
public class WaveformController {

    private static final Color WAVEFORM_COLOR = Color.gray(0.5, 0.5);

    @FXML
    private StackPane root;

    @FXML
    private Canvas waveformCanvas;

    @FXML
    @Getter
    private Slider progressSlider;

    /** Formats the time shown in the tooltip while hovering the bar. */
    @Setter
    private LongFunction<String> timeFormatter = String::valueOf;

    private final Tooltip timeTooltip = new Tooltip();

    /**
     * Null while no waveform is shown.
     */
    private WaveformData waveform;

    @FXML
    public void initialize() {
        // The canvas is not managed, so it follows the bar's size instead of setting it.
        waveformCanvas.widthProperty().bind(root.widthProperty());
        waveformCanvas.heightProperty().bind(root.heightProperty());
        // A canvas does not scale its content, so every size change redraws the waveform.
        waveformCanvas.widthProperty().addListener(observable -> draw());
        waveformCanvas.heightProperty().addListener(observable -> draw());

        // A click on the bar counts as a change like a drag of the thumb, so the player seeks once
        // the mouse is released; the slider itself marks only thumb drags as changing.
        progressSlider.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> progressSlider.setValueChanging(true));
        // Released together with the press above, so each click ends its change exactly once.
        progressSlider.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> progressSlider.setValueChanging(false));

        Tooltip.install(progressSlider, timeTooltip);
        // The tooltip shows the time under the mouse, e.g. the middle of a 60 s media shows 30 s.
        progressSlider.setOnMouseMoved(event -> {
            // Kept within 0..1 so the tooltip never shows a time outside the slider's range when
            // the pointer is past either end.
            double fraction = Math.clamp(event.getX() / progressSlider.getWidth(), 0, 1);
            long millis = (long) (progressSlider.getMin() + fraction * (progressSlider.getMax() - progressSlider.getMin()));
            // Without a formatter set, the tooltip shows the raw milliseconds.
            timeTooltip.setText(timeFormatter.apply(millis));
        });
    }

    public double getValue() {
        return progressSlider.getValue();
    }

    public void setValue(double value) {
        progressSlider.setValue(value);
    }

    public DoubleProperty valueProperty() {
        return progressSlider.valueProperty();
    }

    public boolean isValueChanging() {
        return progressSlider.isValueChanging();
    }

    public BooleanProperty valueChangingProperty() {
        return progressSlider.valueChangingProperty();
    }

    /**
     * Shows the waveform behind the bar.
     */
    public void setWaveform(WaveformData waveform) {
        this.waveform = waveform;
        draw();
    }

    /**
     * Removes the waveform, leaving an empty bar.
     */
    public void clearWaveform() {
        setWaveform(null);
    }

    /**
     * Draws one bar per pixel column, centred on the middle of the bar, as high as the
     * largest peak of the buckets falling into that column.
     */
    private void draw() {
        GraphicsContext graphics = waveformCanvas.getGraphicsContext2D();
        double width = waveformCanvas.getWidth();
        double height = waveformCanvas.getHeight();
        // Cleared first, so a removed waveform or a shrunk canvas leaves nothing of the previous
        // drawing behind.
        graphics.clearRect(0, 0, width, height);
        if (waveform == null || waveform.peaks().length == 0 || width <= 0) {
            return;
        }
        float[] peaks = waveform.peaks();
        // A fractional width such as 400.5 gets 401 columns, so the last partly visible column is
        // drawn too.
        int columns = (int) Math.ceil(width);
        graphics.setFill(WAVEFORM_COLOR);
        for (int x = 0; x < columns; x++) {
            // Computed in long so x times the bucket count cannot overflow int. E.g. 1000 buckets
            // over 400 columns: column 1 covers buckets 2 to 4.
            int from = (int) ((long) x * peaks.length / columns);
            // With fewer buckets than columns, each column still takes at least one bucket. E.g.
            // 100 buckets over 400 columns: columns 0 to 3 all show bucket 0.
            int to = Math.max(from + 1, (int) ((long) (x + 1) * peaks.length / columns));
            float peak = 0;
            for (int i = from; i < to && i < peaks.length; i++) {
                peak = Math.max(peak, peaks[i]);
            }
            // Peaks are normalized to at most 1.0, so the loudest bucket fills the full height,
            // half above and half below the middle.
            double half = peak * height / 2;
            graphics.fillRect(x, height / 2 - half, 1, 2 * half);
        }
    }
}
