package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import java.nio.file.Path;
import java.util.Optional;

import javafx.stage.FileChooser;

import org.fxmisc.richtext.model.StyledDocument;

/**
 * Writes a transcript document to a file of one format; the {@link ExportService} picks the
 * exporter by its extension filter.
 */
public interface DocumentExporter {

    /**
     * @return the extension filter of the format this exporter writes.
     */
    FileChooser.ExtensionFilter getFilter();

    /**
     * @return whether the exporter honours {@link ExportOptions#numbering()}; the others are only
     * ever given {@link ExportNumbering#NONE}.
     */
    default boolean supportsNumbering() {
        // With false, ExportService passes NONE even when a numbering was chosen.
        return false;
    }

    /**
     * Writes the document to the file without numbering or label, e.g. for printing.
     *
     * @param document the document to export.
     * @param out      the file to write.
     * @throws Exception if the document could not be exported.
     */
    default void export(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document, Path out) throws Exception {
        // This gives no automatic-transcription label either.
        export(document, out, new ExportOptions(ExportNumbering.NONE, Optional.empty()));
    }

    /**
     * Writes the document to the file, replacing it if it exists.
     *
     * @param document the document to export.
     * @param out      the file to write.
     * @param options  the export options.
     * @throws Exception if the document could not be exported.
     */
    void export(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document, Path out, ExportOptions options)
            throws Exception;
}
