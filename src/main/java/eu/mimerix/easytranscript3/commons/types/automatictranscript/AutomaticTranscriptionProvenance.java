package eu.mimerix.easytranscript3.commons.types.automatictranscript;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;

/**
 * Stored in a transcript that was created by automatic transcription: records which engine
 * produced the text.
 *
 * @param asrEngine the key of the engine (see {@link AsrEngine#getKey()}); kept as plain text so
 *                  a transcript made with an engine this version does not know still opens
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AutomaticTranscriptionProvenance(String asrEngine) {

    /**
     * @return the engine, if this version knows its key
     */
    public Optional<AsrEngine> knownEngine() {
        // Empty for a null key or an unknown one, so the transcript still opens.
        return AsrEngine.fromKey(asrEngine);
    }
}
