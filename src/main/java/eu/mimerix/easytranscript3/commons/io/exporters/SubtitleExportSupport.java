/*
 * Holds a check, shared by the subtitle exporters, that rejects a document with text but no
 * timestamp before any file is written.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;

final class SubtitleExportSupport {

    private SubtitleExportSupport() {
    }

    /**
     * Returns at the first timestamp segment, so a document with at least one passes whatever its
     * text. MissingTimestampsException is thrown only when no timestamp exists and some segment
     * has non-blank text. An empty or whitespace-only document passes silently.
     */
    static void requireTimestamps(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document) throws MissingTimestampsException {
        boolean hasText = false;
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph : document.getParagraphs()) {
            for (StyledSegment<AbstractSegment<?>, TextStyle> styledSegment : paragraph.getStyledSegments()) {
                AbstractSegment<?> segment = styledSegment.getSegment();
                if (segment instanceof TimestampSegment) {
                    return;
                }
                if (!segment.getRealText().trim().isEmpty()) {
                    hasText = true;
                }
            }
        }
        if (hasText) {
            throw new MissingTimestampsException();
        }
    }
}
