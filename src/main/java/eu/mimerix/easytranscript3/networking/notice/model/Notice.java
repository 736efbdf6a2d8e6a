package eu.mimerix.easytranscript3.networking.notice.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Wire contract of the published server notice file (schema version 1).
 *
 * @param schemaVersion     version of the file format; only 1 is understood
 * @param active            whether the notice is switched on at all
 * @param severity          "info" or "warning" (see {@link Severity#fromString(String)})
 * @param showFrom          instant from which the banner is shown; falls back to the window start
 * @param until             instant after which the banner is hidden; falls back to the window end
 * @param dismissible       whether the user may dismiss the banner; {@code null} counts as dismissible
 * @param maintenanceWindow the announced maintenance, if any
 * @param affected          backend service keys affected by the maintenance, e.g. "transcription"
 * @param message           localized texts keyed by language tag, e.g. "en" or "de-DE"
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Notice(
        int schemaVersion,
        boolean active,
        String severity,
        Instant showFrom,
        Instant until,
        Boolean dismissible,
        MaintenanceWindow maintenanceWindow,
        List<String> affected,
        Map<String, LocalizedMessage> message
) {

    /**
     * Start and end of a maintenance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record MaintenanceWindow(Instant start, Instant end) {
    }

    /**
     * Title and body of the notice in one language.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record LocalizedMessage(String title, String body) {
    }
}
