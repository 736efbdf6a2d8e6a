package eu.mimerix.easytranscript3.commons.io.importers;

import java.nio.file.Path;
import java.util.Set;

import javafx.stage.FileChooser;

/**
 * Imports a document of one format into the current transcript.
 */
public interface Importer {

    /**
     * @return the extension filter of the files this importer reads.
     */
    FileChooser.ExtensionFilter getFilter();

    /**
     * Replaces the document of the current transcript with the content of the file.
     *
     * @param file            the file to import.
     * @param timestampFormat the pattern of the timestamps in the text; empty to import none.
     * @throws NothingToImportException if the file holds nothing to import.
     * @throws Exception                if the file could not be read or converted.
     */
    void importTranscript(Path file, String timestampFormat) throws Exception;

    /**
     * Speaker labels the file itself marks as such, which {@link SpeakerLabels#detect} takes as
     * speakers even where they would not be recognised from the text alone. The formats read so
     * far mark none.
     *
     * @param file the imported file.
     * @return the declared labels.
     */
    default Set<String> declaredSpeakerLabels(Path file) {
        // An empty set leaves detection to the text alone. A label then counts only if it heads at
        // least two paragraphs, is a tool label, or labels head most of the document.
        return Set.of();
    }
}
