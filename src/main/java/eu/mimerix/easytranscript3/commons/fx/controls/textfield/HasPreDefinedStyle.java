package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

/**
 * A segment that is drawn with a style of its own (a timestamp or a speaker) instead of the style
 * the document stores for its range.
 */
public interface HasPreDefinedStyle {

    /**
     * The style this segment is drawn with, in place of the stored style of its range.
     */
    TextStyle getTextStyle();
}
