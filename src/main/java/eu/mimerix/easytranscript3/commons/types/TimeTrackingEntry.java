package eu.mimerix.easytranscript3.commons.types;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A span of work on a transcript; stored in the transcript.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TimeTrackingEntry {

    private LocalDateTime start;

    /**
     * Null while the span is still running.
     */
    private LocalDateTime end;

    /**
     * Length of the span in whole units; a running span counts up to now.
     */
    public long getDateDiff(ChronoUnit unit) {
        // Whole units are truncated, e.g. 90 seconds in MINUTES gives 1. A running span is
        // measured against the current time in the system's default zone.
        return unit.between(start, end != null ? end : LocalDateTime.now(ZoneId.systemDefault()));
    }
}
