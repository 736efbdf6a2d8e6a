package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import java.util.Objects;
import java.util.Optional;

import javafx.scene.Node;

/**
 * A piece of a paragraph of the transcript document. Every segment that is not a
 * {@link StyledTextSegment} is drawn by a node of its own and takes exactly one character of the
 * text area, the {@link #OBJECT_REPLACEMENT_CHARACTER}; its {@link #getRealText() real text} is what
 * exporters and the clipboard write in its place.
 *
 * @param <T> the type of the data the segment is built from
 */
public abstract class AbstractSegment<T> {

    /**
     * The character that stands for a non-text segment in the plain text of the area.
     */
    public static final String OBJECT_REPLACEMENT_CHARACTER = "\ufffc";

    private final T data;

    protected AbstractSegment(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * Creates the node that shows this segment in the text area.
     *
     * @param style the style of the segment's range, with the configured defaults filled in
     */
    public abstract Node createNode(TextStyle style);

    /**
     * The text of the segment as the area sees it.
     */
    public String getText() {
        // Non-text segments keep this, so length() is 1 and charAt accepts only index 0.
        return OBJECT_REPLACEMENT_CHARACTER;
    }

    /**
     * The text the segment stands for, e.g. the formatted time of a timestamp.
     */
    public abstract String getRealText();

    public int length() {
        return getText().length();
    }

    public char charAt(int index) {
        return getText().charAt(index);
    }

    /**
     * A non-text segment cannot be split: a range covering its character returns the segment
     * itself, any other range an empty text segment.
     */
    public AbstractSegment<?> subSequence(int start, int end) {
        // For example, 0..1 returns this segment, while 0..0 or 1..1 returns an empty text
        // segment.
        if (start <= 0 && end >= length()) {
            return this;
        }
        return new StyledTextSegment("");
    }

    /**
     * Joins this segment with the following one, if the two can be one segment.
     */
    public Optional<AbstractSegment<?>> join(AbstractSegment<?> next) {
        // By default nothing joins, so neighbouring non-text segments stay separate.
        return Optional.empty();
    }

    /**
     * Two segments are equal when they are of the same kind, hold equal data and stand for the same
     * text.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractSegment<?> that = (AbstractSegment<?>) o;
        // The class check means segments of different subclasses are never equal, even with equal
        // data.
        return Objects.equals(data, that.data) && Objects.equals(getRealText(), that.getRealText());
    }

    @Override
    public int hashCode() {
        // The real text is left out of the hash. Equal segments share class and data, so their
        // hashes still agree.
        return Objects.hash(getClass(), data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getRealText() + "]";
    }
}
