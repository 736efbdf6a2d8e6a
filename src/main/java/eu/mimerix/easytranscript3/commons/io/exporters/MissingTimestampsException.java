package eu.mimerix.easytranscript3.commons.io.exporters;

/**
 * Thrown by the subtitle exporters when a document holds text but not a single timestamp, so no
 * cue could be given a time.
 */
public class MissingTimestampsException extends Exception {

    /**
     * Carries a fixed message, so the exporters throw it without arguments.
     */
    public MissingTimestampsException() {
        super("The document has text but no timestamps.");
    }
}
