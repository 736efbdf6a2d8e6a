/*
 * Sets the alignment of every paragraph the selection touches. The four public setters each pass
 * an alignment mixin that is merged through ParStyle.updateWith into each paragraph's existing
 * style, which is then written back one paragraph at a time.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;

import java.util.function.UnaryOperator;

import javafx.scene.control.IndexRange;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.Paragraph;

import static org.fxmisc.richtext.model.TwoDimensional.Bias.Backward;
import static org.fxmisc.richtext.model.TwoDimensional.Bias.Forward;

/**
 * responsible for setting paragraph styles to TranscriptTextArea
 */
@Slf4j
@RequiredArgsConstructor
public class ParagraphStyleManager {
    private final TranscriptTextArea textArea;

    public void setRightToLeft() {
        updateParagraphStyleInSelection(ParStyle.alignRight());
    }

    public void setCenter() {
        updateParagraphStyleInSelection(ParStyle.alignCenter());
    }

    public void setJustify() {
        updateParagraphStyleInSelection(ParStyle.alignJustify());
    }

    public void setLeftToRight() {
        updateParagraphStyleInSelection(ParStyle.alignLeft());
    }

    private void updateParagraphStyleInSelection(ParStyle mixin) {
        updateParagraphStyleInSelection(style -> style.updateWith(mixin));
    }

    /**
     * Forward bias resolves a boundary offset to the later paragraph and Backward to the earlier
     * one. A selection that ends exactly where a paragraph begins therefore leaves that paragraph
     * alone. Math.max stops an empty selection at such a boundary from giving endPar below
     * startPar, so one paragraph is still styled.
     */
    private void updateParagraphStyleInSelection(UnaryOperator<ParStyle> updater) {
        IndexRange selection = textArea.getSelection();

        int startPar = textArea.offsetToPosition(selection.getStart(), Forward).getMajor();
        int endPar = Math.max(startPar,
                textArea.offsetToPosition(selection.getEnd(), Backward).getMajor());
        for (int i = startPar; i <= endPar; ++i) {
            Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph = textArea.getParagraph(
                    i);
            textArea.setParagraphStyle(i, updater.apply(paragraph.getParagraphStyle()));
        }
    }
}
