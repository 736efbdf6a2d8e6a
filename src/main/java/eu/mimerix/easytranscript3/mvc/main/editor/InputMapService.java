/*
 * Installs the transcript text area's keyboard and mouse handling as WellBehavedFX input maps, and
 * the public addInputMaps call puts them all in place. Printable typed characters are inserted
 * with a style taken from the drawer toggles and font settings, and a separator may first add the
 * word just finished to the current transcript's autocompletion list. After that, key-combination
 * substitution and the autocomplete popup may run. Enter inserts line breaks and, depending on
 * configuration and Shift, timestamps and a speaker. Other maps route shortcut copy/cut/paste,
 * zoom, word and paragraph jumps and caret placement on click to collaborating services.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.fx.FXUiService;
import eu.mimerix.easytranscript3.commons.fx.TimestampService;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.main.KeyCombinationSubstitutionService;
import eu.mimerix.easytranscript3.mvc.main.drawer.DrawerService;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.AutocompletePopup;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.util.Locale;
import java.util.Optional;

import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.fxmisc.richtext.CharacterHit;
import org.fxmisc.richtext.NavigationActions;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.Nodes;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

import static javafx.application.Platform.runLater;
import static javafx.scene.input.KeyCombination.CONTROL_ANY;
import static javafx.scene.input.KeyCombination.SHIFT_ANY;
import static javafx.scene.input.KeyCombination.SHIFT_DOWN;
import static javafx.scene.input.KeyCombination.SHORTCUT_DOWN;
import static org.fxmisc.wellbehaved.event.EventPattern.keyPressed;
import static org.fxmisc.wellbehaved.event.EventPattern.keyTyped;
import static org.fxmisc.wellbehaved.event.EventPattern.mouseClicked;
import static org.fxmisc.wellbehaved.event.InputMap.consume;
import static org.fxmisc.wellbehaved.event.InputMap.sequence;

/**
 * responsible for initializing and adding input maps to TranscriptTextArea
 */
@Service
@AllArgsConstructor
@Slf4j
public class InputMapService {
    private final KeyCombinationSubstitutionService keyCombinationSubstitutionService;
    private final DrawerService drawerService;
    private final TextAreaService textAreaService;
    private final TimestampService timestampService;
    /**
     * The one area that every map here is installed on and that every handler reads or edits.
     */
    private final TranscriptTextArea transcriptTextArea;
    private final TextAreaLocationService textAreaLocationService;
    private final TextAreaNavigationService navigationService;
    private final AutocompletePopup autocompletePopup;
    private final ZoomService zoomService;
    private final ConfigurationService configurationService;
    private final FXUiService fxUiService;
    private final TranscriptService transcriptService;
    private final ClipboardService clipboardService;

    /**
     * Closes any open popups, then turns the click's x/y into an insertion index so the caret
     * lands at the gap nearest the click.
     */
    private void hideContextMenusAndMoveCaret(MouseEvent mouseEvent) {
        textAreaService.hideAllContextPopups();
        CharacterHit hit = transcriptTextArea.hit(mouseEvent.getX(), mouseEvent.getY());
        transcriptTextArea.moveTo(hit.getInsertionIndex());
    }

    /**
     * Builds a one-character "\n" document that carries the current paragraph's style and the
     * given text style, so a new line keeps the formatting found at the caret.
     */
    @NotNull
    private ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> getLineBreakDoc(TextStyle oldTextStyle) {
        return ReadOnlyStyledDocument.fromString("\n",
                transcriptTextArea.getParagraph(transcriptTextArea.getCurrentParagraph()).getParagraphStyle(), oldTextStyle,
                TranscriptTextArea.STYLED_TEXT_OPS);
    }

    /**
     * Matches KEY_TYPED events whose first character is code 32 or higher and not 127 (DEL), so
     * control characters below 32 are not inserted by the key-typed map.
     */
    private EventPattern<Event, KeyEvent> typedPrintableCharacter() {
        return keyTyped()
                .onlyIf(
                        ke -> StringUtils.isNotEmpty(ke.getCharacter())
                                && ke.getCharacter().charAt(0) >= 32
                                && ke.getCharacter().charAt(0) != 127);
    }

    /**
     * Only a letter or digit with autocompletion on can open the popup, and the caret must have
     * on-screen bounds. The character after the caret must not be a letter or digit (or the caret
     * is at the end), and findWordSuggestions must accept the word before the caret. Typing in the
     * middle of "hello" therefore shows nothing, while typing at the end of a word does. The show
     * call runs one pulse later through fxUiService.
     */
    private void showAutocompletePopup(KeyEvent keyEvent) {
        if (configurationService.getConfiguration().isAutocompletionActive() && Character.isLetterOrDigit(keyEvent.getCharacter().charAt(0))) {
            Triple<String, Integer, Integer> lastWord = textAreaLocationService.findLastWord(transcriptTextArea.getCaretPosition());
            if (transcriptTextArea.getCaretBounds().isPresent() && textAreaLocationService.isCursorAtWordBoundary() && autocompletePopup.findWordSuggestions(transcriptService.getCurrentTranscript().getAutocompletionWords(), lastWord.getLeft())) {
                fxUiService.runOnePulseLater(() -> autocompletePopup.show(lastWord));
            }
        }
    }

    /**
     * Nodes.addInputMap places each new map ahead of those already installed, so the clipboard map
     * is tried first and the key-typed map last.
     */
    public void addInputMaps() {
        addKeyTypedInputMap();
        addNewParagraphInputMap();
        addMouseInputMap();
        addZoomShortcutInputMap();
        addArrowInputMaps();
        addClipboardInputMap();
    }

    /**
     * Shortcut (Ctrl, or Cmd on macOS) plus C, X or V goes to ClipboardService, and each matched
     * press is consumed.
     */
    private void addClipboardInputMap() {
        Nodes.addInputMap(transcriptTextArea, sequence(
                consume(keyPressed(KeyCode.C, SHORTCUT_DOWN), ev -> clipboardService.copy()),
                consume(keyPressed(KeyCode.X, SHORTCUT_DOWN), ev -> clipboardService.cut()),
                consume(keyPressed(KeyCode.V, SHORTCUT_DOWN), ev -> clipboardService.paste())
        ));
    }

    /**
     * A KeyCombination modifier left unlisted must be up, so Shortcut+Left does not fire when
     * Shift is also held. This keeps the CLEAR set (move, dropping the selection) apart from the
     * Shift set, which uses ADJUST to extend the selection.
     */
    private void addArrowInputMaps() {
        Nodes.addInputMap(transcriptTextArea, sequence(
                consume(keyPressed(KeyCode.LEFT, SHORTCUT_DOWN), ev ->
                        navigationService.skipToPrevWord(NavigationActions.SelectionPolicy.CLEAR)),
                consume(keyPressed(KeyCode.RIGHT, SHORTCUT_DOWN), ev ->
                        navigationService.skipToNextWord(NavigationActions.SelectionPolicy.CLEAR)),

                consume(keyPressed(KeyCode.UP, SHORTCUT_DOWN), ev ->
                        navigationService.skipToPreviousParagraph(NavigationActions.SelectionPolicy.CLEAR)),
                consume(keyPressed(KeyCode.DOWN, SHORTCUT_DOWN), ev ->
                        navigationService.skipToNextParagraph(NavigationActions.SelectionPolicy.CLEAR)),

                consume(keyPressed(KeyCode.UP, SHIFT_DOWN, SHORTCUT_DOWN), ev ->
                        navigationService.skipToPreviousParagraph(NavigationActions.SelectionPolicy.ADJUST)),
                consume(keyPressed(KeyCode.DOWN, SHIFT_DOWN, SHORTCUT_DOWN), ev ->
                        navigationService.skipToNextParagraph(NavigationActions.SelectionPolicy.ADJUST)),

                consume(keyPressed(KeyCode.LEFT, SHIFT_DOWN, SHORTCUT_DOWN), ev ->
                        navigationService.skipToPrevWord(NavigationActions.SelectionPolicy.ADJUST)),
                consume(keyPressed(KeyCode.RIGHT, SHIFT_DOWN, SHORTCUT_DOWN), ev ->
                        navigationService.skipToNextWord(NavigationActions.SelectionPolicy.ADJUST))
        ));
    }

    /**
     * Both patterns match only when the selection is empty, so a click made while text is selected
     * does not move the caret or close popups through this map.
     */
    private void addMouseInputMap() {
        Nodes.addInputMap(transcriptTextArea, sequence(
                consume(mouseClicked(MouseButton.PRIMARY).onlyIf(f -> transcriptTextArea.getSelection().getLength() == 0),
                        this::hideContextMenusAndMoveCaret),
                consume(mouseClicked(MouseButton.SECONDARY).onlyIf(event ->
                                transcriptTextArea.getSelection().getLength() == 0),
                        this::hideContextMenusAndMoveCaret)
        ));
    }

    /**
     * The keys are matched by the character they produce, not by KeyCode; "+" zooms in and "-"
     * zooms out.
     */
    private void addZoomShortcutInputMap() {
        Nodes.addInputMap(transcriptTextArea, sequence(
                consume(keyPressed("+", SHORTCUT_DOWN), ev ->
                        zoomService.zoom(true)),
                consume(keyPressed("-", SHORTCUT_DOWN), ev ->
                        zoomService.zoom(false))
        ));
    }

    /**
     * SHIFT_ANY and CONTROL_ANY let Enter match whether Shift or Ctrl is held or not;
     * handleNewParagraph then branches on Shift.
     */
    private void addNewParagraphInputMap() {
        Nodes.addInputMap(transcriptTextArea, sequence(
                consume(keyPressed(KeyCode.ENTER, SHIFT_ANY, CONTROL_ANY), e -> {
                    runLater(() -> {
                        e.consume();
                        // In read-only mode nothing is inserted.
                        if (!transcriptTextArea.isEditable()) {
                            return;
                        }
                        int caretPos = handleNewParagraph(e);
                        // This checks the character now at the pre-Enter caret offset after the
                        // insertion. If it is not a letter or digit, substitution runs on the text
                        // that ended there.
                        if (textAreaLocationService.isCursorAtWordBoundary(caretPos)) {
                            startKeyCombinationSubstitutionService(caretPos);
                        }
                    });
                })
        ));
    }

    /**
     * The caret and its style are captured before the selection is deleted, so the break uses the
     * formatting found at the original caret. Plain Enter adds an end-of-line timestamp before the
     * break when configured, then may add a second break (an empty line), a beginning-of-line
     * timestamp and a speaker. Shift+Enter only deletes the selection and inserts one break.
     * Example: caret 10, no selection, end timestamps and extra line both on: timestamp at 10,
     * "\n" after it, then another "\n". The returned value is the caret from before any edit.
     */
    private int handleNewParagraph(KeyEvent e) {
        int caretPos = transcriptTextArea.getCaretPosition();
        TextStyle oldTextStyle = transcriptTextArea.getStyleAtPosition(caretPos);
        ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> doc =
                getLineBreakDoc(oldTextStyle);

        if (transcriptTextArea.getSelection().getLength() > 0) {
            transcriptTextArea.deleteText(transcriptTextArea.getSelection());
        }

        if (!e.isShiftDown() && configurationService.getConfiguration().isTimestampsOnEnd()) {
            timestampService.insertTimestamp();
        }

        // The caret is read again here because deleting the selection or inserting a timestamp can
        // move it. The immutable doc is reused for the second break.
        transcriptTextArea.insert(transcriptTextArea.getCaretPosition(), doc);
        if (!e.isShiftDown()) {
            if (configurationService.getConfiguration().isAdditionalLineAfterEnter()) {
                transcriptTextArea.insert(transcriptTextArea.getCaretPosition(), doc);
            }

            if (configurationService.getConfiguration().isTimestampsOnBeginning()) {  //Timestamp at the beginning of line
                timestampService.insertTimestamp();
            }
            if (transcriptService.getCurrentTranscript().getChangeOfSpeaker()) {
                textAreaService.insertSpeaker();
            }
        }

        // Scrolls so the caret stays visible after the inserted lines.
        transcriptTextArea.requestFollowCaret();
        return caretPos;
    }

    private void addKeyTypedInputMap() {
        Nodes.addInputMap(transcriptTextArea, consume(typedPrintableCharacter(), keyEvent -> {
            if (!transcriptTextArea.isEditable()) {  //don't insert anything if read-only mode
                return;
            }
            // This runs before the character is inserted, so the text left of the caret still ends
            // with the word the separator finishes.
            addWordToAutocompletionWordList(keyEvent);
            // With Shortcut held the character is not inserted, but scrolling, substitution and
            // the popup check still run.
            if (!keyEvent.isShortcutDown()) {
                insertTypedCharacter(keyEvent);
            }
            transcriptTextArea.requestFollowCaret();
            startKeyCombinationSubstitutionIfApplicable(keyEvent);
            showAutocompletePopup(keyEvent);
        }));
    }

    /**
     * Any separator hides the popup. A word is recorded only if the character left of the caret is
     * a letter or digit and at least two characters precede it. Its length must also reach the
     * configured threshold, and it must be neither an abbreviation key nor, lowercased, a
     * misspelling key. Example: "hello" with caret 5 and a space typed gives start 4 ('o'),
     * findLastWord(5) gives "hello", and it is added if it meets the threshold.
     */
    private void addWordToAutocompletionWordList(KeyEvent keyEvent) {
        if (!configurationService.getConfiguration().isAutocompletionActive()) {
            return;
        }
        if (Transcript.wordSeparator.matcher(keyEvent.getCharacter()).matches()) {
            autocompletePopup.hide();
            int start = transcriptTextArea.getCaretPosition() - 1;

            //only recognize word if not one or two characters left of text beginning
            if (start < 2 || !Character.isLetterOrDigit(
                    transcriptTextArea.getText(start, start + 1).charAt(0))) {
                return;
            }

            Triple<String, Integer, Integer> lastWord = textAreaLocationService.findLastWord(
                    transcriptTextArea.getCaretPosition());

            String word = lastWord.getLeft();
            if (word.length() >= configurationService.getConfiguration().getAutocompletionThreshold()) {

                //not in abbreviation replacements
                if (!keyCombinationSubstitutionService.getCharacterCombinations().containsKey(word) &&

                        //not in misspelling replacements
                        !keyCombinationSubstitutionService.getMisspellingCorrections().containsKey(
                                word.toLowerCase(Locale.ROOT))) {

                    transcriptService.getCurrentTranscript().getAutocompletionWords().add(word);
                }
            }
        }
    }

    /**
     * Builds a one-segment document from the typed text. It uses the current paragraph's style,
     * the resolved font family and size, and the drawer's bold, italic and underline toggles. With
     * no selection it is inserted at the caret; otherwise it replaces the selection.
     */
    private void insertTypedCharacter(KeyEvent keyEvent) {
        Pair<String, Integer> familyAndSize = getFamilyAndSizeForInsertion();
        ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document =
                ReadOnlyStyledDocument.fromSegment(
                        new StyledTextSegment(keyEvent.getCharacter()),
                        transcriptTextArea.getParagraph(transcriptTextArea.getCurrentParagraph()).getParagraphStyle(),
                        TextStyle.EMPTY.updateFontFamily(familyAndSize.getLeft())
                                .updateFontSize(familyAndSize.getRight())
                                .updateBold(drawerService.getBoldProperty().getValue())
                                .updateItalic(drawerService.getItalicProperty().getValue())
                                .updateUnderline(drawerService.getUnderlineProperty().getValue()),
                        TranscriptTextArea.STYLED_TEXT_OPS);
        if (transcriptTextArea.getSelection().getLength() == 0) {
            //insert character
            try {
                // The position is clamped to the document length. An exception is logged and
                // swallowed, so that keystroke is lost rather than propagated.
                transcriptTextArea.insert(
                        Math.min(transcriptTextArea.getCaretPosition(),
                                transcriptTextArea.getDocument().length()),
                        document);
            } catch (Exception e) {
                log.error("", e);
            }
        } else {
            //overwrite selection
            transcriptTextArea.replaceSelection(document);
        }
    }

    /**
     * With a selection, the family and size come from the style at the selection start, which is
     * the text being overwritten. Otherwise they come from the drawer's font and size properties.
     * A null family or a size of 0 or less, including a null drawer size mapped to 0, falls back
     * to the configured formatting font and size.
     */
    @NotNull
    private Pair<String, Integer> getFamilyAndSizeForInsertion() {
        String fontFamily = null;
        int fontSize = 0;
        if (transcriptTextArea.getSelection().getLength() > 0) {
            //use style at begin of selection
            int atStart = transcriptTextArea.getSelection().getStart();
            Optional<String> selectionFontFamily = transcriptTextArea.getStyleAtPosition(atStart).fontFamilyOptional;
            Optional<Integer> selectionFontSize = transcriptTextArea.getStyleAtPosition(atStart).fontSizeOptional;
            if (selectionFontFamily.isPresent()) {
                fontFamily = selectionFontFamily.get();
            }
            if (selectionFontSize.isPresent()) {
                fontSize = selectionFontSize.get();
            }
        } else {
            fontFamily = drawerService.getFontProperty().getValue();
            final Integer drawerFontSize = drawerService.getFontSizeProperty().getValue();
            fontSize = drawerFontSize != null ? drawerFontSize : 0;
        }
        if (fontFamily == null) {
            fontFamily = configurationService.getConfiguration().getFormattingFont();
        }
        if (fontSize <= 0) {
            fontSize = configurationService.getConfiguration().getFormattingSize();
        }
        return new ImmutablePair<>(fontFamily, fontSize);
    }

    /**
     * Java precedence groups this as (boundary && tab) || space, so a space always triggers
     * substitution and a tab only does so at a word boundary. The position passed is one left of
     * the caret, where the typed character was inserted.
     */
    private void startKeyCombinationSubstitutionIfApplicable(KeyEvent keyEvent) {
        if (textAreaLocationService.isCursorAtWordBoundary(Math.max(0, transcriptTextArea.getCaretPosition() - 1)) && keyEvent.getCharacter().equals("\t")
                // Also do key combination replacement if previous character is a space
                || keyEvent.getCharacter().equals(" ")) {
            startKeyCombinationSubstitutionService(transcriptTextArea.getCaretPosition() - 1);
        }
    }

    private void startKeyCombinationSubstitutionService(int caretPosition) {
        // The caret is set before restart so the run uses this position.
        keyCombinationSubstitutionService.setCaret(caretPosition);
        keyCombinationSubstitutionService.restart();
    }
}
