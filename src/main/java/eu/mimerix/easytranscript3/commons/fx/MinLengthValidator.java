package eu.mimerix.easytranscript3.commons.fx;

import com.jfoenix.validation.base.ValidatorBase;

import javafx.scene.control.TextInputControl;

/**
 * Fails when the text of the validated field is shorter than the minimum length. An empty field
 * passes; whether a field must be filled is left to a required-field validator.
 */
public class MinLengthValidator extends ValidatorBase {

    private final int minLength;

    public MinLengthValidator(int minLength, String message) {
        super(message);
        this.minLength = minLength;
    }

    @Override
    protected void eval() {
        // Other controls are not evaluated, and the error state stays as it was.
        if (srcControl.get() instanceof TextInputControl field) {
            String text = field.getText();
            // With a minimum of 3, "" and "abc" pass and "ab" fails.
            hasErrors.set(text != null && !text.isEmpty() && text.length() < minLength);
        }
    }
}
