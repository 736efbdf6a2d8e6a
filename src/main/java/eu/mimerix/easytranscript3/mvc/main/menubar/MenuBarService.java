/*
 * Builds the edit-menu items for the transcript editor and carries out each edit command they
 * trigger. createEditMenuItems wraps every command in a ControlsFX Action, optionally with a
 * keyboard shortcut, and ties the enabled state of undo, redo, copy and cut to properties of the
 * shared TranscriptTextArea. Each command method first checks that the main stage has focus, and
 * most also require the text area to be editable or visible. It then delegates to the text area or
 * a helper service and, except when opening search, requests focus back on the text area so typing
 * can continue. Cut is further gated on the license allowing saving.
 */
package eu.mimerix.easytranscript3.mvc.main.menubar;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.TimestampService;
import eu.mimerix.easytranscript3.mvc.main.editor.ClipboardService;
import eu.mimerix.easytranscript3.mvc.main.editor.TextAreaService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.menubar.searchbar.SearchbarService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

/**
 * Spring keeps one shared instance; Lombok's generated constructor injects every final field
 * below, while useSystemBarMenu is initialized inline.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MenuBarService {

    /**
     * Starts false; the Lombok getter hands out the property itself, so other components can read,
     * set or bind to it.
     */
    @Getter
    private final BooleanProperty useSystemBarMenu = new SimpleBooleanProperty(false);

    private final TextAreaService textAreaService;
    private final SearchbarService searchbarService;
    private final ClipboardService clipboardService;
    private final LicenseService licenseService;
    private final TimestampService timestampService;
    private final TranscriptTextArea transcriptTextArea;
    private final LicenseValidationService licenseValidationService;
    private final MessageService messageService;
    private final GuiStateService guiStateService;
    private final SpeakerService speakerService;

    /**
     * Returns the items in a fixed order: undo/redo, formatting, clipboard, search, timestamp,
     * then the speaker commands, with separators between groups. When withAccelerator is false the
     * items carry no shortcut. Labels come from the locale bundle, so a missing key throws
     * MissingResourceException.
     */
    public List<MenuItem> createEditMenuItems(boolean withAccelerator) {
        ResourceBundle bundle = messageService.getLocaleBundle();
        Action undoAction = new Action(bundle.getString("mainScreen.undo"), _ -> undo());
        // Each call adds another listener to the shared text area, so every list built keeps its
        // own undo item in step; the disabled flag only changes when availability changes.
        transcriptTextArea.undoAvailableProperty().addListener((_, _, newValue) -> undoAction.setDisabled(!newValue));
        if (withAccelerator) {
            // SHORTCUT_DOWN means Ctrl on Windows and Linux and Cmd on macOS.
            undoAction.setAccelerator(new KeyCharacterCombination("Z", KeyCombination.SHORTCUT_DOWN));
        }
        Action redoAction = new Action(bundle.getString("mainScreen.redo"), _ -> redo());
        transcriptTextArea.redoAvailableProperty().addListener((_, _, newValue) -> redoAction.setDisabled(!newValue));
        if (withAccelerator) {
            redoAction.setAccelerator(new KeyCharacterCombination("Y", KeyCombination.SHORTCUT_DOWN));
        }

        Action boldAction = new Action(bundle.getString("mainScreen.bold"), _ -> toggleBold());
        if (withAccelerator) {
            boldAction.setAccelerator(new KeyCharacterCombination("B", KeyCombination.SHORTCUT_DOWN));
        }
        Action italicAction = new Action(bundle.getString("mainScreen.italic"), _ -> toggleItalic());
        if (withAccelerator) {
            italicAction.setAccelerator(new KeyCharacterCombination("I", KeyCombination.SHORTCUT_DOWN));
        }
        Action underlinedAction = new Action(bundle.getString("mainScreen.underline"), _ -> toggleUnderline());
        if (withAccelerator) {
            underlinedAction.setAccelerator(new KeyCharacterCombination("U", KeyCombination.SHORTCUT_DOWN));
        }

        Action copyAction = new Action(bundle.getString("mainScreen.copy"), _ -> copy());
        // Copy and cut each get their own binding instance from getSelectionBinding, so both are
        // disabled under the same condition.
        copyAction.disabledProperty().bind(getSelectionBinding());
        if (withAccelerator) {
            copyAction.setAccelerator(new KeyCharacterCombination("C", KeyCombination.SHORTCUT_DOWN));
        }
        Action cutAction = new Action(bundle.getString("mainScreen.cut"), _ -> cut());
        cutAction.disabledProperty().bind(getSelectionBinding());
        if (withAccelerator) {
            cutAction.setAccelerator(new KeyCharacterCombination("X", KeyCombination.SHORTCUT_DOWN));
        }
        Action pasteAction = new Action(bundle.getString("mainScreen.paste"), _ -> paste());
        if (withAccelerator) {
            pasteAction.setAccelerator(new KeyCharacterCombination("V", KeyCombination.SHORTCUT_DOWN));
        }

        Action searchAndReplaceAction = new Action(bundle.getString("mainScreen.searchAndReplaceMenuItem"), _ -> showSearch());
        if (withAccelerator) {
            searchAndReplaceAction.setAccelerator(new KeyCharacterCombination("F", KeyCombination.SHORTCUT_DOWN));
        }

        Action insertTimestampAction = new Action(bundle.getString("mainScreen.insertTimestamp"), _ -> insertTimestamp());
        if (withAccelerator) {
            insertTimestampAction.setAccelerator(new KeyCharacterCombination("T", KeyCombination.SHORTCUT_DOWN));
        }
        Action insertSpeakerAction = new Action(bundle.getString("mainScreen.insertSpeaker"), _ -> insertSpeaker());
        if (withAccelerator) {
            insertSpeakerAction.setAccelerator(new KeyCharacterCombination("P", KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        }
        Action nextSpeakerAction = new Action(bundle.getString("mainScreen.nextSpeaker"), _ -> jumpToNextSpeaker());
        if(withAccelerator) {
            // Arrow keys produce no character, so these use KeyCodeCombination rather than
            // KeyCharacterCombination; Shortcut+Alt+Down and Shortcut+Alt+Up move between
            // speakers.
            nextSpeakerAction.setAccelerator(new KeyCodeCombination(KeyCode.DOWN, KeyCombination.SHORTCUT_DOWN, KeyCombination.ALT_DOWN));
        }
        Action previousSpeakerAction = new Action(bundle.getString("mainScreen.previousSpeaker"), _ -> jumpToPreviousSpeaker());
        if(withAccelerator) {
            previousSpeakerAction.setAccelerator(new KeyCodeCombination(KeyCode.UP, KeyCombination.SHORTCUT_DOWN, KeyCombination.ALT_DOWN));
        }

        Menu wordAlternativesMenu = new Menu(bundle.getString("mainScreen.wordAlternatives"));
        wordAlternativesMenu.getItems().addListener((ListChangeListener<MenuItem>) _ -> wordAlternativesMenu.setDisable(wordAlternativesMenu.getItems().isEmpty()));
        wordAlternativesMenu.setDisable(true);

        // List.of gives an unmodifiable list, so adding to or removing from the result throws
        // UnsupportedOperationException.
        return List.of(
                ActionUtils.createMenuItem(undoAction),
                ActionUtils.createMenuItem(redoAction),
                new SeparatorMenuItem(),
                ActionUtils.createMenuItem(boldAction),
                ActionUtils.createMenuItem(italicAction),
                ActionUtils.createMenuItem(underlinedAction),
                new SeparatorMenuItem(),
                ActionUtils.createMenuItem(copyAction),
                ActionUtils.createMenuItem(cutAction),
                ActionUtils.createMenuItem(pasteAction),
                new SeparatorMenuItem(),
                ActionUtils.createMenuItem(searchAndReplaceAction),
                new SeparatorMenuItem(),
                ActionUtils.createMenuItem(insertTimestampAction),
                new SeparatorMenuItem(),
                ActionUtils.createMenuItem(insertSpeakerAction),
                ActionUtils.createMenuItem(nextSpeakerAction),
                ActionUtils.createMenuItem(previousSpeakerAction)
        );
    }

    /**
     * True means disabled. For example, text "hello" with only a caret (selection length 0) yields
     * true, and with "ell" selected it yields false. Only selectionProperty is a dependency, so
     * the value is recomputed when the selection changes, not when the text alone changes.
     */
    @NotNull
    public BooleanBinding getSelectionBinding() {
        return Bindings.createBooleanBinding(() -> !transcriptTextArea.textProperty().getValue().isEmpty() && transcriptTextArea.selectionProperty().getValue().getLength() == 0, transcriptTextArea.selectionProperty());
    }

    /**
     * Does nothing unless the main stage is focused, so the command is ignored while another
     * window has focus. Any exception from undo is logged rather than propagated, and focus
     * returns to the text area either way.
     */
    public void undo() {
        if (guiStateService.getMainStage().isFocused()) {
            try {
                transcriptTextArea.undo();
            } catch (Exception e) {
                log.error("Undo failed.", e);
            }
            transcriptTextArea.requestFocus();
        }
    }

    public void redo() {
        if (guiStateService.getMainStage().isFocused()) {
            try {
                transcriptTextArea.redo();
            } catch (Exception e) {
                log.error("Redo failed.", e);
                // After a failed redo the undo history is discarded, so earlier edits can no
                // longer be undone.
                transcriptTextArea.getUndoManager().forgetHistory();
            }
            transcriptTextArea.requestFocus();
        }
    }

    public void toggleBold() {
        // Formatting needs an editable text area as well as a focused stage.
        if (guiStateService.getMainStage().isFocused() && transcriptTextArea.isEditable()) {
            transcriptTextArea.getTextStyleManager().toggleBold();
            transcriptTextArea.requestFocus();
        }
    }

    public void toggleItalic() {
        if (guiStateService.getMainStage().isFocused() && transcriptTextArea.isEditable()) {
            transcriptTextArea.getTextStyleManager().toggleItalic();
            transcriptTextArea.requestFocus();
        }
    }

    public void toggleUnderline() {
        if (guiStateService.getMainStage().isFocused() && transcriptTextArea.isEditable()) {
            transcriptTextArea.getTextStyleManager().toggleUnderline();
            transcriptTextArea.requestFocus();
        }
    }

    public void copy() {
        if (guiStateService.getMainStage().isFocused()) {
            clipboardService.copy();
            transcriptTextArea.requestFocus();
        }
    }

    public void cut() {
        if (guiStateService.getMainStage().isFocused()) {
            // Unlike copy and paste, cut is refused when the license does not allow saving; the
            // license dialog is shown and the clipboard service is not called.
            if (!licenseValidationService.isSavingAllowed()) {
                licenseService.showLicenseNotValidDialog(true);
                return;
            }
            clipboardService.cut();
            transcriptTextArea.requestFocus();
        }
    }

    public void paste() {
        if (guiStateService.getMainStage().isFocused()) {
            clipboardService.paste();
            transcriptTextArea.requestFocus();
        }
    }

    public void showSearch() {
        // Search and the speaker jumps only need the text area to be visible, not editable, so
        // they also run on a read-only transcript.
        if (guiStateService.getMainStage().isFocused() && transcriptTextArea.isVisible()) {
            // Resetting to false first guarantees a false-to-true change, so listeners of the
            // property fire even when the bar is already marked open; setting true on a property
            // that is already true would fire nothing.
            searchbarService.getSearchBarOpenedProperty().set(false);
            searchbarService.getSearchBarOpenedProperty().set(true);
        }
    }

    /**
     * Timestamp and speaker insertion are left entirely to their services; this method only adds
     * the focus and editable guards.
     */
    public void insertTimestamp() {
        if (guiStateService.getMainStage().isFocused() && transcriptTextArea.isEditable()) {
            timestampService.insertTimestamp();
            transcriptTextArea.requestFocus();
        }
    }

    public void insertSpeaker() {
        if (guiStateService.getMainStage().isFocused() && transcriptTextArea.isEditable()) {
            textAreaService.insertSpeaker();
            transcriptTextArea.requestFocus();
        }
    }

    public void jumpToNextSpeaker() {
        if(guiStateService.getMainStage().isFocused() && transcriptTextArea.isVisible()) {
            speakerService.jumpToNextSpeaker();
            transcriptTextArea.requestFocus();
        }
    }

    public void jumpToPreviousSpeaker() {
        if(guiStateService.getMainStage().isFocused() && transcriptTextArea.isVisible()) {
            speakerService.jumpToPreviousSpeaker();
            transcriptTextArea.requestFocus();
        }
    }
}
