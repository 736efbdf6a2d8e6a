package eu.mimerix.easytranscript3.commons.types.automatictranscript;

/**
 * State of a transcription job on the server, as reported in {@link AutomaticTranscriptStatus}.
 */
public enum GenerationState {
    /** The job exists but was not started yet (e.g. files are still being uploaded). */
    NOT_RUNNING,
    /** The job was started and waits in the server's queue. */
    READY,
    /** The server is transcribing. */
    RUNNING,
    /** The transcript is ready to be downloaded. */
    FINISHED,
    /** The transcription failed. */
    ERROR;

    /**
     * A job counts as in progress from its creation until it is gone or failed: a finished job
     * still waits for its download, so it counts too. Only {@link #ERROR} and a missing state do
     * not.
     */
    public static boolean isTranscriptGenerationInProgress(GenerationState state) {
        // A missing state counts as not in progress. Any constant added later counts as in
        // progress unless it is excluded here.
        return state != null && state != ERROR;
    }
}
