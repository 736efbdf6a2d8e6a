package eu.mimerix.easytranscript3.mvc.main.editor;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Service;

/**
 * responsible for getting and storing TranscriptTextArea cursor location
 */
@Service
@AllArgsConstructor
@Slf4j
public class TextAreaLocationService {
    private final TranscriptTextArea transcriptTextArea;

    public boolean isCursorAtWordBoundary() {
        return isCursorAtWordBoundary(transcriptTextArea.getCaretPosition());
    }

    public boolean isCursorAtWordBoundary(int index) {
        // Any index at or after length-1 counts as a boundary, including the last character and
        // the end of the text; a negative index reads the first character.
        if (index < transcriptTextArea.getLength() - 1) {
            char c = transcriptTextArea.getText(
                    Math.max(0, index), Math.max(0, index) + 1).charAt(0);
            return !Character.isLetterOrDigit(c);
        }
        return true;
    }

    /**
     * Looks at most 68 characters back; normalizeSpace collapses and trims whitespace, so the
     * word's start is looked up in the text itself, where it is the last place the word stands.
     * The result is the word, its start, and pos. Example: text "ab  cd" with pos 6 gives
     * ("cd", 4, 6).
     */
    public Triple<String, Integer, Integer> findLastWord(int pos) {
        int beginning = Math.max(0, pos - 68);
        String text = transcriptTextArea.getText(beginning, pos);
        String normalized = StringUtils.normalizeSpace(text);
        int spaceIndex = normalized.lastIndexOf(" ");
        if (spaceIndex >= 0) {
            String word = normalized.substring(spaceIndex + 1);
            return new ImmutableTriple<>(word, beginning + text.lastIndexOf(word), pos);
        } else {
            return new ImmutableTriple<>(normalized, beginning, pos);
        }
    }
}
