/*
 * Jackson reads the version-support JSON into these records, skipping unknown fields; version
 * texts stay unparsed strings, so a malformed one is treated as absent rather than failing the
 * read.
 */
package eu.mimerix.easytranscript3.networking.versionsupport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;

/** Wire contract of the published version-support file. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VersionSupport(
        int schemaVersion,
        String minimumVersion,
        Upcoming upcoming
) {
    /**
     * Either field may be missing or null; evaluation then treats the announcement as incomplete
     * and ignores it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Upcoming(
            String minimumVersion,
            Instant effectiveFrom
    ) {
    }
}
