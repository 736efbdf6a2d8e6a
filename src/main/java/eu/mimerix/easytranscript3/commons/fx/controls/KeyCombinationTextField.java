package eu.mimerix.easytranscript3.commons.fx.controls;

import com.jfoenix.controls.JFXTextField;
import com.jthemedetecor.util.OsInfo;

import eu.mimerix.easytranscript3.commons.fx.controls.jfoenix.JFXTextFieldSkin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Skin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.SystemUtils;

/**
 * Text field that records key combinations: pressing keys writes the combination's text (e.g.
 * "Shortcut+Shift+1") instead of typing. The platform's shortcut key (Ctrl, or Command on macOS) is
 * recorded as "Shortcut" so the text works on every platform; the field shows it with the names of
 * the current platform (see {@link #replacePlatformIndependentBySpecific(String)}).
 * Backspace or Delete without modifiers clears the field, Tab keeps moving the focus.
 * <p>
 * With text allowed, keys that type characters without Ctrl, Alt or Meta keep typing, so a word
 * (an abbreviation) can be entered as well; other keys and keys with those modifiers still record a
 * combination.
 */
public class KeyCombinationTextField extends JFXTextField {

    /**
     * Fixed when the field is built; the mode cannot be switched later.
     */
    private final boolean textAllowed;
    /**
     * Whether the text is a recorded combination rather than typed text; typing then starts anew.
     */
    private boolean showsCombination;

    public KeyCombinationTextField() {
        this(false);
    }

    /**
     * @param textAllowed whether words may be typed besides recording key combinations
     */
    public KeyCombinationTextField(boolean textAllowed) {
        this.textAllowed = textAllowed;
        // Filters run before the text field's own key handling, so a consumed event neither types
        // nor moves the caret.
        addEventFilter(KeyEvent.KEY_PRESSED, this::onKeyPressed);
        addEventFilter(KeyEvent.KEY_TYPED, this::onKeyTyped);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new JFXTextFieldSkin<>(this);
    }

    private void onKeyPressed(KeyEvent event) {
        KeyCode code = event.getCode();
        // A modifier pressed alone records nothing. The combination is written when a non-modifier
        // key comes with it.
        if (code.isModifierKey() || code == KeyCode.UNDEFINED) {
            return;
        }
        // Shift is not counted here, so Shift plus a letter still types when text is allowed.
        boolean commandModifier = event.isShortcutDown() || event.isControlDown() || event.isAltDown() || event.isMetaDown();
        // A plain Tab passes through to focus traversal, while Ctrl+Tab or Alt+Tab is recorded.
        if (!commandModifier && code == KeyCode.TAB) {
            return;
        }
        if (textAllowed && !commandModifier && (isTypingKey(event) || isEditingKey(code))) {
            if (showsCombination) {
                // A recorded combination is replaced as a whole, not edited character by character.
                clear();
                showsCombination = false;
                // An editing key on a combination only clears it. A typing key is not consumed, so
                // its character starts the new word.
                if (isEditingKey(code)) {
                    event.consume();
                }
            }
            return;
        }
        // Every key that reaches here is consumed, so the field never acts on it itself.
        event.consume();
        if (!commandModifier && (code == KeyCode.BACK_SPACE || code == KeyCode.DELETE)) {
            clear();
            showsCombination = false;
            return;
        }
        setText(replacePlatformIndependentBySpecific(toCombination(event).getName()));
        showsCombination = true;
        positionCaret(getText().length());
    }

    private void onKeyTyped(KeyEvent event) {
        boolean commandModifier = event.isShortcutDown() || event.isControlDown() || event.isAltDown() || event.isMetaDown();
        // The typed event follows the pressed one. After a combination was cleared for a typing
        // key, showsCombination is false, so the character goes through.
        if (!textAllowed || commandModifier || showsCombination) {
            event.consume();
        }
    }

    private static boolean isTypingKey(KeyEvent event) {
        KeyCode code = event.getCode();
        // Space, Enter, Escape and function keys are not typing keys, so they record a combination
        // even when text is allowed.
        return !event.getText().isEmpty() && !code.isWhitespaceKey() && !code.isFunctionKey() && code != KeyCode.ESCAPE;
    }

    private static boolean isEditingKey(KeyCode code) {
        return code == KeyCode.BACK_SPACE || code == KeyCode.DELETE || code == KeyCode.LEFT || code == KeyCode.RIGHT
                || code == KeyCode.HOME || code == KeyCode.END;
    }

    /**
     * The platform's shortcut key becomes {@link KeyCombination#SHORTCUT_DOWN}; the other one of
     * Ctrl and Meta keeps its own modifier.
     */
    private static KeyCodeCombination toCombination(KeyEvent event) {
        // On macOS the shortcut key is Meta (Command); elsewhere it is Ctrl.
        boolean shortcutIsMeta = SystemUtils.IS_OS_MAC;
        List<KeyCombination.Modifier> modifiers = new ArrayList<>();
        if (event.isShortcutDown()) {
            modifiers.add(KeyCombination.SHORTCUT_DOWN);
        }
        // Off macOS, Ctrl is the shortcut key and is never added twice. For example, Ctrl+Shift+1
        // becomes "Shortcut+Shift+1".
        if (event.isControlDown() && (shortcutIsMeta || !event.isShortcutDown())) {
            modifiers.add(KeyCombination.CONTROL_DOWN);
        }
        // On macOS Meta is the shortcut key, so it is recorded only as Shortcut.
        if (event.isMetaDown() && (!shortcutIsMeta || !event.isShortcutDown())) {
            modifiers.add(KeyCombination.META_DOWN);
        }
        if (event.isAltDown()) {
            modifiers.add(KeyCombination.ALT_DOWN);
        }
        if (event.isShiftDown()) {
            modifiers.add(KeyCombination.SHIFT_DOWN);
        }
        return new KeyCodeCombination(event.getCode(), modifiers.toArray(KeyCombination.Modifier[]::new));
    }

    /**
     * Parses the text as a key combination, accepting the platform-specific key names as well.
     *
     * @return the combination, or {@link KeyCombination#NO_MATCH} if the text is empty or no combination
     */
    public KeyCombination validateText() {
        String text = getText();
        if (text == null || text.isBlank()) {
            return KeyCombination.NO_MATCH;
        }
        try {
            // valueOf throws IllegalArgumentException for text that is not a combination, which
            // the catch turns into NO_MATCH.
            return KeyCombination.valueOf(replaceSpecificByPlatformIndependent(text));
        } catch (IllegalArgumentException e) {
            return KeyCombination.NO_MATCH;
        }
    }

    /**
     * Shows the given combination; null or {@link KeyCombination#NO_MATCH} empties the field.
     */
    public void setKeyCombinationFieldText(KeyCombination keyCombination) {
        if (keyCombination == null || keyCombination == KeyCombination.NO_MATCH) {
            clear();
            showsCombination = false;
        } else {
            setText(replacePlatformIndependentBySpecific(keyCombination.getName()));
            // Marked as a combination, so the next typing key replaces it as a whole.
            showsCombination = true;
        }
    }

    /**
     * Replaces the platform-independent key names by those the user knows on this platform: on
     * macOS Meta and Shortcut become Command, on Windows Meta becomes Windows. Only whole keys of
     * the combination are replaced.
     */
    public static String replacePlatformIndependentBySpecific(String keyCombination) {
        if (OsInfo.isMacOsMojaveOrLater()) {
            return replaceKeys(replaceKeys(keyCombination, KeyCode.META, KeyCode.COMMAND), KeyCode.SHORTCUT, KeyCode.COMMAND);
        }
        if (OsInfo.isWindows10OrLater()) {
            return replaceKeys(keyCombination, KeyCode.META, KeyCode.WINDOWS);
        }
        return keyCombination;
    }

    /**
     * Reverses {@link #replacePlatformIndependentBySpecific(String)} whatever the current platform,
     * so text written on another platform can be parsed by {@link KeyCombination#valueOf(String)}:
     * Command becomes Shortcut and Windows becomes Meta.
     */
    public static String replaceSpecificByPlatformIndependent(String keyCombination) {
        return replaceKeys(replaceKeys(keyCombination, KeyCode.COMMAND, KeyCode.SHORTCUT), KeyCode.WINDOWS, KeyCode.META);
    }

    /**
     * For example, replaceKeys("Meta+Shift+A", META, WINDOWS) gives "Windows+Shift+A". A part that
     * only contains "Meta" is left alone.
     */
    private static String replaceKeys(String keyCombination, KeyCode from, KeyCode to) {
        // The limit -1 keeps empty parts, so a text like "c++" is joined back unchanged.
        return Arrays.stream(keyCombination.split("\\+", -1))
                .map(key -> key.equals(from.getName()) ? to.getName() : key)
                .collect(Collectors.joining("+"));
    }
}
