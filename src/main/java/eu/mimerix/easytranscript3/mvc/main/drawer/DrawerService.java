/*
 * Holds the drawer's observable state: the formatting toggles, font size and family, drawer
 * expansion and three indicator flags. The formatting values are seeded from the configuration at
 * startup. Formatting commands update these properties and then pass the change to the transcript
 * text area's text and paragraph style managers. Two validators read the settings grid nodes for
 * speakers and key combinations, write the results into the current transcript and mark it
 * unsaved.
 */
package eu.mimerix.easytranscript3.mvc.main.drawer;

import com.jfoenix.controls.JFXTextField;
import com.jthemedetecor.util.OsInfo;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.fx.controls.KeyCombinationTextField;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.MainController;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.reactfx.SuspendableNo;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
@Getter
public class DrawerService {

    /**
     * While suspended, the font-size and font-family updates only set their properties and leave
     * the text untouched; this class only reads it.
     */
    private final SuspendableNo updatingToolbar = new SuspendableNo();
    private final SimpleBooleanProperty boldProperty = new SimpleBooleanProperty();
    private final SimpleBooleanProperty italicProperty = new SimpleBooleanProperty();
    private final SimpleBooleanProperty underlineProperty = new SimpleBooleanProperty();
    private final SimpleObjectProperty<Integer> fontSizeProperty = new SimpleObjectProperty<>();
    private final SimpleStringProperty fontProperty = new SimpleStringProperty();
    private final SimpleBooleanProperty drawerExpandedProperty = new SimpleBooleanProperty();
    /**
     * Only the shortcuts indicator is written in this class, after the key combinations change.
     */
    private final SimpleBooleanProperty shortcutsIndicatorVisibleProperty = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty changeOfSpeakerIndicatorVisibleProperty = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty textIndicatorVisibleProperty = new SimpleBooleanProperty(false);

    private final StatusService statusService;
    private final TranscriptTextArea transcriptTextArea;
    private final ConfigurationService configurationService;
    private final TranscriptService transcriptService;
    private final GuiStateService guiStateService;

    /**
     * Runs after injection, so the toolbar starts with the formatting stored in the configuration;
     * nothing here writes these values back.
     */
    @PostConstruct
    public void setup() {
        Configuration config = configurationService.getConfiguration();
        boldProperty.set(config.isFormattingBold());
        italicProperty.set(config.isFormattingItalic());
        underlineProperty.set(config.isFormattingUnderlined());
        fontSizeProperty.set(config.getFormattingSize());
        fontProperty.set(config.getFormattingFont());
        drawerExpandedProperty.set(config.isDrawerExpanded());
    }

    /**
     * The property is updated even with no text area. The text itself is restyled only when the
     * selection is non-empty and the toolbar is not being updated, and focus then returns to the
     * editor.
     */
    void updateFontSize(Integer size) {
        fontSizeProperty.set(size);
        if (transcriptTextArea == null) {
            return;
        }

        // Do not update font-size if selection is empty
        if (!updatingToolbar.get() && transcriptTextArea.getSelection().getLength() > 0) {
            transcriptTextArea.getTextStyleManager().updateStyleInSelection(TextStyle.fontSize(size));
        }

        transcriptTextArea.requestFocus();
    }

    void updateFontFamily(String family) {
        // The family name is quoted, so Arial Black is stored and applied as "Arial Black". Unlike
        // the font size, it is applied without checking the selection length.
        family = "\"" + family + "\"";
        fontProperty.set(family);
        if (transcriptTextArea == null) {
            return;
        }

        if (!updatingToolbar.get()) {
            transcriptTextArea.getTextStyleManager().updateStyleInSelection(TextStyle.fontFamily(family));
        }

        transcriptTextArea.requestFocus();
    }

    /**
     * The property takes the inverse of the bold value at the caret, and only when that style
     * defines one; the text style manager then does the actual toggle.
     */
    public void toggleBold() {
        TextStyle styleAtCurrentPosition = getStyleAtCurrentPosition();
        if (styleAtCurrentPosition != null) {
            styleAtCurrentPosition.boldOptional.ifPresent(o -> boldProperty.set(!o));
        }
        if (transcriptTextArea != null) {
            transcriptTextArea.getTextStyleManager().toggleBold();
        }
    }

    public void toggleItalic() {
        TextStyle styleAtCurrentPosition = getStyleAtCurrentPosition();
        if (styleAtCurrentPosition != null) {
            styleAtCurrentPosition.italicOptional.ifPresent(o -> italicProperty.set(!o));
        }
        if (transcriptTextArea != null) {
            transcriptTextArea.getTextStyleManager().toggleItalic();
        }
    }

    public void toggleUnderline() {
        TextStyle styleAtCurrentPosition = getStyleAtCurrentPosition();
        if (styleAtCurrentPosition != null) {
            styleAtCurrentPosition.underlineOptional.ifPresent(o -> underlineProperty.set(!o));
        }
        if (transcriptTextArea != null) {
            transcriptTextArea.getTextStyleManager().toggleUnderline();
        }
    }

    public void setLeftToRight() {
        transcriptTextArea.getParagraphStyleManager().setLeftToRight();
    }

    public void setCenter() {
        if (transcriptTextArea != null) {
            transcriptTextArea.getParagraphStyleManager().setCenter();
        }
    }

    public void setRightToLeft() {
        if (transcriptTextArea != null) {
            transcriptTextArea.getParagraphStyleManager().setRightToLeft();
        }
    }

    public void setJustify() {
        if (transcriptTextArea != null) {
            transcriptTextArea.getParagraphStyleManager().setJustify();
        }
    }

    /**
     * Looks up the style at the caret's paragraph and column. It can return null, which the toggle
     * methods check for.
     */
    private TextStyle getStyleAtCurrentPosition() {
        int p = transcriptTextArea.getCurrentParagraph();
        int col = transcriptTextArea.getCaretColumn();
        return transcriptTextArea.getStyleAtPosition(p, col);
    }

    /**
     * Collects the Speaker stored as user data on each JFXTextField with non-empty text. Grid
     * order is kept and repeats are dropped through Speaker equality. The transcript's list is
     * replaced wholesale and marked unsaved even when nothing changed.
     */
    public void validateAndSaveSpeakers(ObservableList<Node> gridNodes) {
        ArrayList<Speaker> speakers = new ArrayList<>();
        for (Node n : gridNodes) {
            if (n instanceof JFXTextField) {
                String speakerName = ((TextField) n).getText();
                if (!speakerName.isEmpty()) {
                    Speaker speaker = (Speaker) n.getUserData();
                    if (!speakers.contains(speaker)) {
                        speakers.add(speaker);
                    }
                }
            }
        }
        transcriptService.getCurrentTranscript().getSpeakers().clear();
        transcriptService.getCurrentTranscript().getSpeakers().addAll(speakers);
        log.info("Validated and saved speakers.");
        statusService.setSaved(false);
    }

    /**
     * The grid holds pairs: a KeyCombinationTextField followed by a JFXTextField with the word it
     * inserts. The forbidden map works as a set of taken combinations, seeded with the seven
     * player shortcuts and the menu accelerators, each in its platform-independent and
     * platform-specific text.
     */
    public void validateAndSetKeyCombinations(ObservableList<Node> gridNodes) {
        log.debug("Checking key combinations ...");
        // Carries the combination accepted from a key field to the word field after it; null means
        // that word is ignored.
        String keyCombination = null;
        HashMap<String, String> forbidden = new HashMap<>();

        ArrayList<KeyCombination> keyCombinations = new ArrayList<>();
        Configuration config = configurationService.getConfiguration();
        keyCombinations.add(config.getPlayerFaster());
        keyCombinations.add(config.getPlayerPlayPause());
        keyCombinations.add(config.getPlayerFastForward());
        keyCombinations.add(config.getPlayerLouder());
        keyCombinations.add(config.getPlayerQuieter());
        keyCombinations.add(config.getPlayerRewind());
        keyCombinations.add(config.getPlayerSlower());

        for (KeyCombination combination : keyCombinations) {
            forbidden.put(combination.toString(), "");
            forbidden.put(KeyCombinationTextField.replacePlatformIndependentBySpecific(combination.toString()), "");
        }

        MainController controller = ((MainController) guiStateService.getController());
        if (controller != null && controller.getMenuBarController() != null) {
            controller.getMenuBarController()
                    .getMenuBar()
                    .getMenus().stream().flatMap(menu -> menu.getItems().stream())
                    .filter(item -> item.getAccelerator() != null).forEach(item -> {
                // Apostrophes are stripped from the accelerator text before it is stored.
                forbidden.put(item.getAccelerator().toString().replace("'", ""), "");
                forbidden.put(KeyCombinationTextField.replacePlatformIndependentBySpecific(item.getAccelerator().toString().replace("'", "")), "");
            });
        }

        LinkedHashMap<String, String> validCombinations = new LinkedHashMap<>();

        for (Node n : gridNodes) {
            if (n instanceof KeyCombinationTextField) {
                KeyCombinationTextField textField = ((KeyCombinationTextField) n);
                keyCombination = textField.getText();
                // An empty field, or one that fails validate(), clears the pending combination so
                // its word is skipped.
                if (!keyCombination.isEmpty() && textField.validate()) {
                    // Each accepted combination goes into the forbidden map, so a later row with
                    // the same text is flagged with the error style.
                    if (!forbidden.containsKey(keyCombination) && textField.validateText() != KeyCombination.NO_MATCH) {
                        n.getStyleClass().remove("error-in-field");
                        forbidden.put(keyCombination, "");
                    } else {
                        n.getStyleClass().add("error-in-field");
                        keyCombination = null;
                    }
                    // Show the platform-specific names of the META and SHORTCUT modifiers
                    if (OsInfo.isMacOsMojaveOrLater()) {
                        textField.setText(textField.getText()
                                .replace(KeyCode.META.getName(), KeyCode.COMMAND.getName())
                                .replace(KeyCode.SHORTCUT.getName(), KeyCode.COMMAND.getName()));
                    } else if (OsInfo.isWindows10OrLater()) {
                        textField.setText(textField.getText().replace(KeyCode.META.getName(), KeyCode.WINDOWS.getName()));
                    }
                } else {
                    keyCombination = null;
                }
            } else if (n instanceof JFXTextField) {
                String fullWord = ((TextField) n).getText();
                if (keyCombination != null && !fullWord.isEmpty()
                        && !validCombinations.containsKey(keyCombination)) {
                    validCombinations.put(keyCombination, fullWord);
                    forbidden.put(keyCombination, fullWord);
                }
            }
        }

        // Only replace key combinations if there were changes
        if (!validCombinations.equals(transcriptService.getCurrentTranscript().getKeyCombinationFields())) {
            transcriptService.getCurrentTranscript().getKeyCombinationFields().clear();
            transcriptService.getCurrentTranscript().getKeyCombinationFields().putAll(validCombinations);
            statusService.setKeyCombinationNeedReload(true);
            statusService.setSaved(false);
            // The shortcuts indicator stays visible while at least one combination remains.
            shortcutsIndicatorVisibleProperty.setValue(!validCombinations.isEmpty());
            log.debug("Key combinations were changed.");
        } else {
            log.debug("Key combinations were not changed.");
        }
    }
}
