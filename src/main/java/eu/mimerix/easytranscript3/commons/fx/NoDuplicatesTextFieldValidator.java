package eu.mimerix.easytranscript3.commons.fx;

import com.jfoenix.validation.base.ValidatorBase;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextInputControl;

/**
 * Fails when another field of the same class in the same parent (e.g. the other shortcut fields of
 * a grid) holds the same text as the validated field. Empty fields are never duplicates.
 */
public class NoDuplicatesTextFieldValidator extends ValidatorBase {

    @Override
    protected void eval() {
        // Other controls are not evaluated, and the error state stays as it was.
        if (!(srcControl.get() instanceof TextInputControl field)) {
            return;
        }
        String text = field.getText();
        Parent parent = field.getParent();
        // Empty text and a field without a parent are never duplicates.
        if (text == null || text.isEmpty() || parent == null) {
            hasErrors.set(false);
            return;
        }
        boolean duplicate = false;
        for (Node sibling : parent.getChildrenUnmodifiable()) {
            // Only siblings of exactly the same class are compared, which also makes the cast
            // hold. The comparison is case-sensitive and untrimmed.
            if (sibling != field && sibling.getClass() == field.getClass()
                    && text.equals(((TextInputControl) sibling).getText())) {
                duplicate = true;
                break;
            }
        }
        hasErrors.set(duplicate);
    }
}
