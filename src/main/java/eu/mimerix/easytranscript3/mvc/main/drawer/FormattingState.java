package eu.mimerix.easytranscript3.mvc.main.drawer;

import javafx.scene.text.TextAlignment;

/**
 * <p>Represents the display state of the formatting drawer (toolbar toggles, dropdowns,
 * alignment) either for a single caret position or aggregated over a selection.</p>
 *
 * @param bold            is toggled button "bold" selected (= all selected styles bold)?
 * @param italic          is toggled button "italic" selected (= all selected styles italic)?
 * @param underline       is toggled button "underlined" selected (= all selected styles underlined)?
 * @param boldAnyMatch    is <b>any</b> selected style bold?
 * @param italicAnyMatch  is <b>any</b> selected style italic?
 * @param underlineAnyMatch is <b>any</b> selected style underlined?
 * @param fontSize        font size shared by all selected styles, or -1 if mixed or none
 * @param fontFamily      font family shared by all selected styles, or empty
 * @param alignment       paragraph alignment shared by all paragraphs, or null if mixed or none
 */
public record FormattingState(
        boolean bold,
        boolean italic,
        boolean underline,
        boolean boldAnyMatch,
        boolean italicAnyMatch,
        boolean underlineAnyMatch,
        int fontSize,
        String fontFamily,
        TextAlignment alignment) {
}
