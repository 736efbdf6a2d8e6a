package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;

import java.util.ArrayList;
import java.util.List;

import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;

/**
 * Maps a player time (in ms) to the word whose onset it represents.
 *
 * <p>Built by walking the paragraphs and segments of the document and reading each segment's word onset, either from a
 * low confidence segment or from the {@link StyledSegment#getStyle() style} of a styled text segment. The list is kept
 * sorted by {@link Word#onsetMs()} so {@link #wordAt(long)} can binary search it.
 */
public final class WordOnsetIndex {

    /**
     * A word placed in the flat document coordinate space (paragraph starts
     * and newlines included in its offsets).
     */
    public record Word(long onsetMs, int from, int to) {
    }

    /**
     * Sorted ascending by onsetMs; wordAt relies on this order.
     */
    private final List<Word> words;

    private WordOnsetIndex(List<Word> words) {
        this.words = words;
    }

    public boolean isEmpty() {
        return words.isEmpty();
    }

    /**
     * Returns the word whose onset is the greatest {@code onsetMs} that is
     * {@code <= ms}, i.e. the word currently being spoken at {@code ms}, or
     * {@code null} if {@code ms} precedes the first word. A word "stays"
     * active for the gap until the next word's onset.
     */
    public Word wordAt(long ms) {
        // Binary search for the last entry with onsetMs <= ms.
        int lo = 0;
        int hi = words.size() - 1;
        // Stays -1 when every onset is greater than ms, or the list is empty, giving null.
        int answer = -1;
        while (lo <= hi) {
            // Unsigned shift keeps the midpoint non-negative even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (words.get(mid).onsetMs() <= ms) {
                answer = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return answer < 0 ? null : words.get(answer);
    }

    public static WordOnsetIndex build(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document) {
        List<Word> words = new ArrayList<>();
        int paragraphStart = 0;
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph : document.getParagraphs()) {
            int col = 0;
            for (StyledSegment<AbstractSegment<?>, TextStyle> styledSegment : paragraph.getStyledSegments()) {
                AbstractSegment<?> segment = styledSegment.getSegment();
                int length = segment.length();
                Long onset = onsetOf(segment, styledSegment.getStyle());
                // Segments without an onset or with zero length are skipped but still advance the
                // column.
                if (onset != null && length > 0) {
                    int from = paragraphStart + col;
                    words.add(new Word(onset, from, from + length));
                }
                col += length;
            }
            // Example: paragraphs of length 4 and 6 start at offsets 0 and 5.
            paragraphStart += paragraph.length() + 1; // +1 for the newline separator
        }
        // List.sort is stable, so words with equal onsets keep document order and wordAt returns
        // the later one.
        words.sort((a, b) -> Long.compare(a.onsetMs(), b.onsetMs()));
        return new WordOnsetIndex(words);
    }

    private static Long onsetOf(AbstractSegment<?> segment, TextStyle style) {
        if (segment instanceof LowConfidenceSegment lowConfidenceSegment) {
            return lowConfidenceSegment.getWordOnsetMs();
        }
        if (segment instanceof StyledTextSegment) {
            return style.wordOnsetMsOptional.orElse(null);
        }
        return null;
    }
}
