package eu.mimerix.easytranscript3.mvc.main.editor;

import java.util.function.Function;

import javafx.scene.control.IndexRange;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.StyleSpans;

/**
 * responsible for setting text styles in the selection of the TranscriptTextArea
 */
@Slf4j
@RequiredArgsConstructor
public class TextStyleManager {
    private final TranscriptTextArea textArea;

    /**
     * Bold is switched on for the whole selection unless all of it is bold already, in which case
     * it is switched off. An unset attribute counts as off.
     */
    public void toggleBold() {
        // A selection with no spans makes allMatch true, so bold would be switched off; the early
        // return on an empty selection keeps that from happening.
        updateStyleInSelection(spans -> TextStyle.EMPTY.updateBold(!spans.styleStream().allMatch(style -> style.boldOptional.orElse(false))));
    }

    /**
     * As with bold, italic is switched off only when every span of the selection is italic
     * already.
     */
    public void toggleItalic() {
        updateStyleInSelection(spans -> TextStyle.EMPTY.updateItalic(!spans.styleStream().allMatch(style -> style.italicOptional.orElse(false))));
    }

    public void toggleUnderline() {
        updateStyleInSelection(spans -> TextStyle.EMPTY.updateUnderline(!spans.styleStream().allMatch(style -> style.underlineOptional.orElse(false))));
    }

    /**
     * Merges the mixin into every style of the selection; an empty selection is left as it is.
     */
    public void updateStyleInSelection(TextStyle mixin) {
        updateStyleInSelection(spans -> mixin);
    }

    private void updateStyleInSelection(Function<StyleSpans<TextStyle>, TextStyle> mixinGetter) {
        IndexRange selection = textArea.getSelection();
        // An empty selection changes nothing, not even the style used for the next typed text.
        if (selection.getLength() == 0) {
            return;
        }
        StyleSpans<TextStyle> styles = textArea.getStyleSpans(selection);
        // The mixin is derived from the styles before any change, so a toggle decides on the state
        // as it was.
        TextStyle mixin = mixinGetter.apply(styles);
        // Span boundaries stay as they are; only the style of each span is merged with the mixin.
        StyleSpans<TextStyle> newStyles = styles.mapStyles(style -> style.updateWith(mixin));
        textArea.setStyleSpans(selection.getStart(), newStyles);
    }
}
