package eu.mimerix.easytranscript3.commons.types.automatictranscript;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status of the user's transcription job, sent by the server over REST and over the STOMP topic
 * of the job.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutomaticTranscriptStatus {
    /** Uuid of the job. */
    private String uuid;
    /**
     * Null when the server omits it. isTranscriptGenerationInProgress treats that as not in
     * progress.
     */
    private GenerationState status;
    /** Estimated remaining seconds; negative when the server has no estimate. */
    private long eta = -1;
    /** Index of the first person whose media the server has not processed yet. */
    private int currentPerson;
}
