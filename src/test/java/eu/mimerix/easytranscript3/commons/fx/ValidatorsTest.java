/*
 * Tests the text-field validators used in the shortcut grid. Each check attaches one validator to
 * a field and validates it on the FX thread. A check counts as failing only when validate returns
 * false and that validator is the active one. The fields are key-combination fields that also
 * allow plain text, so words such as a duplicate label can be entered as well.
 */
package eu.mimerix.easytranscript3.commons.fx;

import static org.assertj.core.api.Assertions.assertThat;

import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.base.ValidatorBase;

import eu.mimerix.easytranscript3.commons.fx.controls.KeyCombinationTextField;
import eu.mimerix.easytranscript3.commons.types.Configuration;

import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidatorsTest {

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    /** Validates the field the way the shortcut grid does and returns whether it fails. */
    private static boolean fails(JFXTextField field, ValidatorBase validator) throws Exception {
        return FxThread.call(() -> {
            // setAll replaces whatever validators the field had, so the active-validator check can
            // only match the one under test.
            field.getValidators().setAll(validator);
            return !field.validate() && field.getActiveValidator() == validator;
        });
    }

    private static KeyCombinationTextField field(String text) {
        KeyCombinationTextField field = new KeyCombinationTextField(true);
        field.setText(text);
        return field;
    }

    @Test
    void minLengthRefusesShortTextButAcceptsEmptyAndLongEnough() throws Exception {
        assertThat(fails(field("a"), new MinLengthValidator(2, "too short"))).isTrue();
        assertThat(fails(field("ab"), new MinLengthValidator(2, "too short"))).isFalse();
        // Empty text passes, so the minimum length applies only once something has been entered.
        assertThat(fails(field(""), new MinLengthValidator(2, "too short"))).isFalse();
    }

    @Test
    void noDuplicatesComparesWithSiblingFieldsOfTheSameKind() throws Exception {
        KeyCombinationTextField first = field("F7");
        KeyCombinationTextField second = field("F7");
        KeyCombinationTextField other = field("F8");
        // a full-word field with the same text is no duplicate of a shortcut
        JFXTextField fullWord = new JFXTextField("F8");
        // The fields share a GridPane because the duplicate check compares a field with its
        // siblings in the same parent. Here first and second collide, while other has no same-kind
        // sibling with its text.
        GridPane grid = new GridPane();
        grid.addRow(0, first, new JFXTextField("x"));
        grid.addRow(1, second, fullWord);
        grid.addRow(2, other);

        assertThat(fails(first, new NoDuplicatesTextFieldValidator())).isTrue();
        assertThat(fails(other, new NoDuplicatesTextFieldValidator())).isFalse();

        // Emptying the duplicate, done on the FX thread, removes the failure of first. A new
        // validator reads the siblings' text at the moment it validates.
        FxThread.run(() -> second.setText(""));
        assertThat(fails(first, new NoDuplicatesTextFieldValidator())).isFalse();
    }

    @Test
    void notEqualToPlayerSettingsRefusesPlayerShortcutsInAnySpelling() throws Exception {
        Configuration configuration = new Configuration();
        configuration.setPlayerRewind(KeyCombination.valueOf("F3"));
        configuration.setPlayerLouder(KeyCombination.valueOf("Shortcut+Shift+Up"));

        assertThat(fails(field("F3"), new NotEqualToPlayerSettingsTextFieldValidator(configuration))).isTrue();
        // The modifiers are in another order than the configured value, yet the field is refused.
        // The comparison is therefore between parsed combinations, not strings.
        assertThat(fails(field("Shift+Shortcut+Up"), new NotEqualToPlayerSettingsTextFieldValidator(configuration))).isTrue();
        // the macOS spelling of the same shortcut
        assertThat(fails(field("Shift+Command+Up"), new NotEqualToPlayerSettingsTextFieldValidator(configuration))).isTrue();
        assertThat(fails(field("F9"), new NotEqualToPlayerSettingsTextFieldValidator(configuration))).isFalse();

        // a changed player setting applies to the next validation
        configuration.setPlayerRewind(KeyCombination.valueOf("F9"));
        // The same configuration object is passed again after the change, and the new rewind key
        // is refused, so the validator reads the configuration when validating.
        assertThat(fails(field("F9"), new NotEqualToPlayerSettingsTextFieldValidator(configuration))).isTrue();
    }
}
