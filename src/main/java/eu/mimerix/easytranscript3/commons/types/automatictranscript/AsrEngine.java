package eu.mimerix.easytranscript3.commons.types.automatictranscript;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Speech recognition engines the server can transcribe with. The display name of each constant
 * is the bundle entry {@code asrEngine.<NAME>}.
 */
@RequiredArgsConstructor
public enum AsrEngine {
    /**
     * The key, not the constant name, is stored and sent, so changing the key breaks reading
     * stored jobs.
     */
    AZURE_SPEECH_TO_TEXT("azure");

    /**
     * Key the server knows the engine by; it is what Jackson writes and reads, so constants can be
     * renamed without breaking stored data.
     */
    @Getter
    @JsonValue
    private final String key;

    /**
     * @return the engine with the given key, or empty for a missing or unknown key (e.g. one
     * written by a newer version)
     */
    public static Optional<AsrEngine> fromKey(String key) {
        // A null key matches no constant and gives empty, because equals is called on the
        // constant's key.
        return Arrays.stream(values())
                .filter(engine -> engine.key.equals(key))
                .findFirst();
    }
}
