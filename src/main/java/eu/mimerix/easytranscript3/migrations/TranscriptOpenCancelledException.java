package eu.mimerix.easytranscript3.migrations;

/**
 * The user cancelled opening a transcript, e.g. declined a migration it needs. No error: the open
 * just ends.
 */
public class TranscriptOpenCancelledException extends RuntimeException {

    /**
     * Unchecked, so it needs no throws clause on the way out of the opening code.
     */
    public TranscriptOpenCancelledException(String message) {
        super(message);
    }
}
