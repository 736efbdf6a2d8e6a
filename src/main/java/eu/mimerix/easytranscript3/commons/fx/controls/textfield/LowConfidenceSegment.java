package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;

import lombok.Getter;

import org.fxmisc.richtext.TextExt;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;

/**
 * A word of an automatic transcription with a low confidence. It is shown marked until the user
 * has chosen a word for it; a click offers its alternatives.
 */
public class LowConfidenceSegment extends AbstractSegment<LowConfidenceData> {

    /**
     * Whether the user has chosen the word, which removes the mark.
     */
    @Getter
    private final boolean corrected;

    // UI
    @Getter
    private TextExt textNode;

    /**
     * The corrected flag is final, so choosing a word means replacing the segment with a new one.
     */
    public LowConfidenceSegment(LowConfidenceData data, boolean corrected) {
        super(data);
        this.corrected = corrected;
    }

    @Override
    public Node createNode(TextStyle style) {
        // Each call makes a new node that replaces the stored one, as with timestamps.
        textNode = new TextExt(getData().getWord());
        textNode.setTextOrigin(VPos.TOP);
        textNode.getStyleClass().add("text");
        if (!corrected) {
            // Only an uncorrected word gets the mark style.
            textNode.getStyleClass().add("low-confidence");
        }
        textNode.setStyle(style.toCss());
        // The primary click is consumed here and fired again as a SegmentEvent with its click
        // count, which bubbles up to the text area.
        Nodes.addInputMap(textNode, InputMap.consume(
                EventPattern.mouseClicked(MouseButton.PRIMARY),
                event -> textNode.fireEvent(new SegmentEvent(SegmentEvent.CLICKED, this, event.getClickCount()))));
        return textNode;
    }

    @Override
    public String getRealText() {
        return getData().getWord();
    }

    public List<String> getAlternatives() {
        return getData().getAlternatives();
    }

    public Long getWordOnsetMs() {
        return getData().getWordOnsetMs();
    }

    @Override
    public boolean equals(Object o) {
        // super.equals has checked the class, so o is a LowConfidenceSegment here.
        return super.equals(o) && corrected == ((LowConfidenceSegment) o).corrected;
    }

    @Override
    public int hashCode() {
        // The corrected flag is left out of the hash; equal segments still hash alike.
        return super.hashCode();
    }
}
