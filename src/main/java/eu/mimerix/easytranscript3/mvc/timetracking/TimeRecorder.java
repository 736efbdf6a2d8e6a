/*
 * Records one work session at a time. start() stamps the current local time. stop() turns that
 * stamp into an entry ending now and clears it, so hasStarted() tells whether a session is open.
 */
package eu.mimerix.easytranscript3.mvc.timetracking;

import eu.mimerix.easytranscript3.commons.types.TimeTrackingEntry;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@Getter
public class TimeRecorder {
    /**
     * Null whenever no session is open. Volatile, so a start set on one thread is seen by
     * hasStarted or stop on another.
     */
    private volatile LocalDateTime start = null;

    public TimeRecorder() {
    }


    public void start() {
        this.start = LocalDateTime.now(ZoneId.systemDefault());
        log.debug("Started recording.");
    }

    public boolean hasStarted() {
        return this.start != null;
    }

    public TimeTrackingEntry stop() {
        if (this.start == null) {
            log.debug("Time tracking not started.");
            return null;
        }

        var timeTrackingEntry = new TimeTrackingEntry(this.start, LocalDateTime.now(ZoneId.systemDefault()));
        // Cleared before the length check, so even a discarded short session ends the recording.
        this.start = null;
        // A session under one whole minute, such as 59 seconds, yields null, the same result as
        // stopping without a start.
        if (timeTrackingEntry.getDateDiff(ChronoUnit.MINUTES) >= 1) {
            return timeTrackingEntry;
        }
        log.debug("Time tracked is less than a minute. Returning null.");
        return null;
    }
}
