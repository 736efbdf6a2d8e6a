package eu.mimerix.easytranscript3.commons.fx.controls;

import java.time.Duration;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Picks a duration as hours, minutes and seconds, e.g. the offset at which a speaker's media file
 * starts. Included into other views; prototype scope gives each inclusion its own controller.
 */
@FxmlView("durationPicker.fxml")
@Component
@Scope("prototype")
public class DurationPickerController {

    @FXML
    private Spinner<Integer> hoursSpinner;
    @FXML
    private Spinner<Integer> minutesSpinner;
    @FXML
    private Spinner<Integer> secondsSpinner;

    @FXML
    public void initialize() {
        // Hours range from 0 to 99 without wrapping, so stepping stops at the bounds.
        hoursSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 99, 0));
        // Minutes and seconds wrap around, so stepping down from 0 gives 59.
        minutesSpinner.setValueFactory(wrapping(59));
        secondsSpinner.setValueFactory(wrapping(59));
        for (Spinner<Integer> spinner : List.of(hoursSpinner, minutesSpinner, secondsSpinner)) {
            spinner.setEditable(true);
            // Typed text is taken over when the field loses focus, not only on Enter; text that is
            // no number restores the last value.
            spinner.focusedProperty().addListener((observable, wasFocused, focused) -> {
                if (!focused) {
                    commitEditorText(spinner);
                }
            });
        }
    }

    /**
     * Range from 0 to max, starting at 0.
     */
    private static SpinnerValueFactory<Integer> wrapping(int max) {
        SpinnerValueFactory.IntegerSpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max, 0);
        factory.setWrapAround(true);
        return factory;
    }

    private static void commitEditorText(Spinner<Integer> spinner) {
        SpinnerValueFactory<Integer> factory = spinner.getValueFactory();
        try {
            // The default integer converter gives null for empty text, which keeps the value. The
            // factory holds numbers outside its range to its bounds, so 75 minutes become 59.
            Integer value = factory.getConverter().fromString(spinner.getEditor().getText().trim());
            if (value != null) {
                factory.setValue(value);
            }
        } catch (RuntimeException e) {
            // Not a number: keep the previous value.
        }
        // Rewrites the editor from the value, so it shows the normalized number, e.g. " 07 "
        // becomes "7".
        spinner.getEditor().setText(factory.getConverter().toString(factory.getValue()));
    }

    /**
     * @return the picked duration
     */
    public Duration getDuration() {
        // Hours 1, minutes 30 and seconds 15 give 5415 seconds. The most is 99:59:59.
        return Duration.ofHours(hoursSpinner.getValue())
                .plusMinutes(minutesSpinner.getValue())
                .plusSeconds(secondsSpinner.getValue());
    }
}
