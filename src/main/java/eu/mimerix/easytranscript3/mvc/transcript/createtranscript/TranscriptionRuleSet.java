package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Enumeration of available transcription rule sets.
 *
 * <p>Each constant holds its own {@link #translationKey} (a localization key) and an
 * identifier used as its serialized value.</p>
 */
@RequiredArgsConstructor
public enum TranscriptionRuleSet {
    /**
     * The identifier is what Jackson writes and reads via toValue; renaming an identifier breaks
     * stored data that uses the old value.
     */
    NONE("createTranscriptScreen.noRules", "none"),
    DRESING_PEHL("createTranscriptScreen.dresingpehl", "dresing_pehl"),
    JEFFERSON("createTranscriptScreen.jefferson", "jefferson"),
    GAT_MINIMAL("createTranscriptScreen.gatMinimal", "gat_minimal"),
    GAT_BASIS("createTranscriptScreen.gatBasis", "gat_basis"),
    GAT_FINE("createTranscriptScreen.gatFine", "gat_fine");

    /**
     * The localization key for the human-readable display name.
     */
    @Getter
    private final String translationKey;

    /**
     * Serialized identifier, separate from the constant name so that constants can be renamed
     * safely.
     */
    private final String identifier;

    @JsonValue
    public String toValue() {
        return identifier;
    }
}
