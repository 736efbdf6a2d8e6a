/*
 * Tests the key-combination text field by firing synthetic key events at a field shown in its own
 * window. It then reads the field's text and the combination validateText parses from it. A field
 * built without text allowed records a non-modifier key press as a combination and clears on
 * backspace. A field with text allowed also collects typed letters into a word. A last test sets
 * combinations directly and checks the conversion between platform-specific and
 * platform-independent key names.
 */
package eu.mimerix.easytranscript3.commons.fx.controls;

import static org.assertj.core.api.Assertions.assertThat;

import eu.mimerix.easytranscript3.commons.fx.FxThread;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs on Linux, where the shortcut key is Ctrl and key names need no platform replacement.
 */
class KeyCombinationTextFieldTest {

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    /** A field shown in a window, so that its skin handles typing. */
    private static KeyCombinationTextField shownField(boolean textAllowed) {
        KeyCombinationTextField field = new KeyCombinationTextField(textAllowed);
        Stage stage = new Stage();
        stage.setScene(new Scene(new StackPane(field), 300, 80));
        stage.show();
        return field;
    }

    private static void press(KeyCombinationTextField field, KeyCode code, String text, boolean shift, boolean ctrl, boolean alt) {
        // The press carries CHAR_UNDEFINED as its character and the given text. A KEY_TYPED event
        // with that text follows only for keys that have text, as a real keyboard produces for
        // letters and digits but not for modifiers or function keys. Meta is always false here.
        Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, text, code, shift, ctrl, alt, false));
        if (!text.isEmpty()) {
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_TYPED, text, "", KeyCode.UNDEFINED, shift, ctrl, alt, false));
        }
    }

    @Test
    void keyPressesBecomeTheCombinationText() throws Exception {
        FxThread.run(() -> {
            KeyCombinationTextField field = shownField(false);

            press(field, KeyCode.DIGIT1, "1", true, true, false);
            // Ctrl counts as the shortcut key, so Shift+Ctrl+1 is written Shift+Shortcut+1. That
            // text parses to a combination equal to Shortcut+Shift+1, although the modifier order
            // differs.
            assertThat(field.getText()).isEqualTo("Shift+Shortcut+1");
            assertThat(field.validateText()).isEqualTo(KeyCombination.valueOf("Shortcut+Shift+1"));

            // modifiers alone change nothing; a plain key is recorded instead of typed
            press(field, KeyCode.ALT, "", false, false, true);
            assertThat(field.getText()).isEqualTo("Shift+Shortcut+1");
            press(field, KeyCode.A, "a", false, false, false);
            assertThat(field.getText()).isEqualTo("A");

            press(field, KeyCode.BACK_SPACE, "", false, false, false);
            assertThat(field.getText()).isEmpty();
            // Empty text parses to the NO_MATCH instance itself, not just an equal combination.
            assertThat(field.validateText()).isSameAs(KeyCombination.NO_MATCH);
        });
    }

    @Test
    void fieldAllowingTextTakesWordsAndCombinations() throws Exception {
        FxThread.run(() -> {
            KeyCombinationTextField field = shownField(true);

            press(field, KeyCode.H, "h", false, false, false);
            press(field, KeyCode.S, "s", false, false, false);
            press(field, KeyCode.N, "n", false, false, false);
            assertThat(field.getText()).isEqualTo("hsn");
            // A word that is no key name still parses, as a KeyCharacterCombination rather than
            // NO_MATCH.
            assertThat(field.validateText()).isInstanceOf(KeyCharacterCombination.class);

            // F5 produces no typed character, so even a text-allowing field records it as a
            // combination, replacing the word typed before.
            press(field, KeyCode.F5, "", false, false, false);
            assertThat(field.getText()).isEqualTo("F5");
            press(field, KeyCode.K, "k", false, true, false);
            assertThat(field.getText()).isEqualTo("Shortcut+K");

            // typing after a recorded combination starts a new word
            press(field, KeyCode.X, "x", false, false, false);
            assertThat(field.getText()).isEqualTo("x");
        });
    }

    @Test
    void setAndParseCombinationsInPlatformSpellings() throws Exception {
        FxThread.run(() -> {
            KeyCombinationTextField field = new KeyCombinationTextField();
            // setKeyCombinationFieldText writes the same modifier order the key handler produces.
            // Passing NO_MATCH clears the field.
            field.setKeyCombinationFieldText(KeyCombination.valueOf("Shortcut+Shift+Down"));
            assertThat(field.getText()).isEqualTo("Shift+Shortcut+Down");
            field.setKeyCombinationFieldText(KeyCombination.NO_MATCH);
            assertThat(field.getText()).isEmpty();

            field.setText("Shift+Command+Windows+F2");
            // Command is read as Shortcut and Windows as Meta, so both spellings parse to the same
            // combination.
            assertThat(field.validateText()).isEqualTo(KeyCombination.valueOf("Shift+Shortcut+Meta+F2"));
            field.setText("Shortcut+");
            // A trailing plus with no key after it does not parse and gives NO_MATCH.
            assertThat(field.validateText()).isSameAs(KeyCombination.NO_MATCH);
        });
        // only whole key names are replaced
        assertThat(KeyCombinationTextField.replaceSpecificByPlatformIndependent("Windowsill+c++")).isEqualTo("Windowsill+c++");
        // Ctrl is the shortcut key here, so the platform-independent names come back unchanged.
        assertThat(KeyCombinationTextField.replacePlatformIndependentBySpecific("Meta+Shortcut+1")).isEqualTo("Meta+Shortcut+1");
    }
}
