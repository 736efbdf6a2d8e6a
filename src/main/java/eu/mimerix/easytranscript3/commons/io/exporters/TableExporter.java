package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.commons.types.TimeTrackingEntry;

import java.nio.file.Path;
import java.util.ArrayList;

import javafx.stage.FileChooser;

/**
 * Writes the time tracking entries of a transcript as a table; the {@link ExportService} picks the
 * exporter by its extension filter.
 */
public interface TableExporter {

    /**
     * @return the extension filter of the format this exporter writes.
     */
    FileChooser.ExtensionFilter getFilter();

    /**
     * Writes the entries to the file, one row each, replacing the file if it exists.
     *
     * @param entries the time tracking entries.
     * @param file    the file to write.
     * @param options the export options.
     * @throws Exception if the entries could not be exported.
     */
    void export(ArrayList<TimeTrackingEntry> entries, Path file, ExportOptions options) throws Exception;
}
