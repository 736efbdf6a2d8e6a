package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;

import java.util.Optional;

import javafx.geometry.Bounds;

import org.apache.commons.lang3.tuple.Triple;

/**
 * A popup that is positioned based on some reference.
 * This reference is given as a triple of the word, the start index and the end index of the word in the text.
 */
public abstract class PositioningReferencePopup<Entry extends PopupEntry> extends AbstractPopup<Entry, Triple<String, Integer, Integer>> {
    private final GuiStateService guiStateService;

    protected PositioningReferencePopup(GuiStateService guiStateService, TranscriptTextArea transcriptTextArea) {
        super(transcriptTextArea);
        this.guiStateService = guiStateService;
    }

    @Override
    public void show(Triple<String, Integer, Integer> positioningReference) {
        // Stays at -1 only when neither caret bounds nor character bounds exist.
        double x = -1;
        double y = -1;

        // When nothing is on screen, scrolls down 100 pixels so the bounds can be computed below.
        if (getTranscriptTextArea().getCaretBounds().isEmpty() && getBoundsOfFirstCharacterOfLastWord(positioningReference).isEmpty()) {
            getTranscriptTextArea().getVsPane().scrollYBy(100);
        }

        Optional<Bounds> characterBoundsOnScreen = getBoundsOfFirstCharacterOfLastWord(positioningReference);
        Optional<Bounds> caretBounds = getTranscriptTextArea().getCaretBounds();

        if (caretBounds.isPresent()) {
            x = caretBounds.get().getMaxX();
            y = caretBounds.get().getMaxY();
        }

        // Character bounds win over caret bounds, so the popup lines up with the word's start.
        if (characterBoundsOnScreen.isPresent()) {
            x = characterBoundsOnScreen.get().getMinX();
            y = characterBoundsOnScreen.get().getMaxY();
        }

        showAt(guiStateService.getController(), x, y);
    }

    private Optional<Bounds> getBoundsOfFirstCharacterOfLastWord(Triple<String, Integer, Integer> lastWord) {
        if (lastWord == null || lastWord.getLeft() == null || lastWord.getLeft().isEmpty()) {
            return Optional.empty();
        }

        // Middle is the start index and Right the exclusive end; leading control and whitespace
        // characters are skipped.
        int charIndex = lastWord.getMiddle();
        // find first character of the word that is not a control character
        while (charIndex < lastWord.getRight()
                && (Character.isISOControl(getTranscriptTextArea().getText(charIndex, charIndex + 1).charAt(0)
                ) || Character.isWhitespace(getTranscriptTextArea().getText(charIndex, charIndex + 1).charAt(0))
        )) {
            charIndex++;
        }

        // check in case we don't find a word
        if (charIndex >= lastWord.getRight()) {
            return Optional.empty();
        }

        // Clamped so that a word at the end of the text still queries a valid one-character range.
        int startIndex = Math.min(charIndex, getTranscriptTextArea().getLength() - 1);
        int endIndex = Math.min(charIndex + 1, getTranscriptTextArea().getLength());
        return getTranscriptTextArea().getCharacterBoundsOnScreen(startIndex, endIndex);
    }
}
