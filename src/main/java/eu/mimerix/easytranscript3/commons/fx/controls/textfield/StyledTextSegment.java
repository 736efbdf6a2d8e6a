package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import java.util.Optional;

import javafx.geometry.VPos;
import javafx.scene.Node;

import org.fxmisc.richtext.TextExt;

/**
 * Plain text of the document; its look comes from the style of its range.
 */
public class StyledTextSegment extends AbstractSegment<String> {

    /**
     * Takes any object so that {@link SegmentCodec} finds this constructor for every data class;
     * the segment holds the object's string form.
     */
    public StyledTextSegment(Object text) {
        super(text == null ? "" : text.toString());
    }

    @Override
    public Node createNode(TextStyle style) {
        TextExt text = new TextExt(getData());
        // TOP makes the node's y its top edge instead of its baseline.
        text.setTextOrigin(VPos.TOP);
        text.getStyleClass().add("text");
        text.setStyle(style.toCss());
        return text;
    }

    @Override
    public String getText() {
        return getData();
    }

    @Override
    public String getRealText() {
        return getData();
    }

    @Override
    public AbstractSegment<?> subSequence(int start, int end) {
        // Asking for the whole range or more returns this same instance instead of a copy.
        if (start <= 0 && end >= length()) {
            return this;
        }
        // Bounds are clamped to the text, so "hello" cut from 3 to 99 gives "lo" without an
        // exception.
        return new StyledTextSegment(getData().substring(Math.max(0, start), Math.min(end, length())));
    }

    @Override
    public Optional<AbstractSegment<?>> join(AbstractSegment<?> next) {
        // Only plain text merges with plain text; empty tells the caller to keep the two segments
        // apart.
        if (next instanceof StyledTextSegment text) {
            return Optional.of(new StyledTextSegment(getData() + text.getData()));
        }
        return Optional.empty();
    }
}
