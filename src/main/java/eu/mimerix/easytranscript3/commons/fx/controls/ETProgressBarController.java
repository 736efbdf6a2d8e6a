package eu.mimerix.easytranscript3.commons.fx.controls;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Progress bar with a value from 0 to 100; a negative value shows an indeterminate bar. When it is
 * changeable, the user can drag the value with a slider laid over the bar; otherwise it only shows
 * progress.
 * Included into other views; prototype scope gives each inclusion its own controller.
 */
@FxmlView("etProgressBar.fxml")
@Component
@Scope("prototype")
public class ETProgressBarController {

    private static final double MAX = 100;

    private final DoubleProperty value = new SimpleDoubleProperty(0);
    /**
     * Set while the slider is updated from the value, so that the update is not written back.
     */
    private boolean mirroring;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Slider slider;

    @FXML
    public void initialize() {
        // A value of 25 gives progress 0.25. A negative value gives negative progress, which the
        // bar shows as indeterminate.
        progressBar.progressProperty().bind(value.divide(MAX));
        // The slider only mirrors the value (clamped to its range), so the value itself may be
        // bound; a change by the user writes back only while the value is not bound.
        value.addListener((observable, oldValue, newValue) -> {
            // slider.setValue calls the slider listener synchronously; the flag keeps that call
            // from writing back.
            mirroring = true;
            // Clamped to the slider's range, so -1 (indeterminate) shows the slider at 0 without
            // changing the value.
            slider.setValue(Math.clamp(newValue.doubleValue(), 0, MAX));
            mirroring = false;
        });
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Setting a bound property throws, so drags are ignored while the value is bound.
            if (!mirroring && !value.isBound()) {
                value.set(newValue.doubleValue());
            }
        });
        // Starts as a display-only bar.
        setChangeable(false);
    }

    /**
     * The value from 0 to 100; it may be bound.
     */
    public DoubleProperty valueProperty() {
        return value;
    }

    public void setValue(double value) {
        this.value.set(value);
    }

    public void setChangeable(boolean changeable) {
        slider.setMouseTransparent(!changeable);
        slider.setFocusTraversable(changeable);
        // Opacity 0 hides the slider but keeps its layout, and mouse transparency lets clicks
        // reach the bar.
        slider.setOpacity(changeable ? 1 : 0);
    }
}
