package eu.mimerix.easytranscript3.commons.io.exporters;

import java.util.Optional;

/**
 * Options an exporter receives with the content to export.
 *
 * @param numbering                   how the export numbers the transcript.
 * @param automaticTranscriptionLabel the label marking the content as automatically transcribed, if any.
 */
public record ExportOptions(ExportNumbering numbering,
                            Optional<AutomaticTranscriptionLabel> automaticTranscriptionLabel) {
}
