/*
 * Parses a notice JSON into Notice with a default JsonMapper and passes it with fixed instants to
 * the static NoticeService.evaluate. It checks the resulting NoticeStatus before, during and after
 * the maintenance window. The JSON carries an unknown top-level field, so a successful read shows
 * that Notice accepts fields it does not know.
 */
package eu.mimerix.easytranscript3.networking.notice;

import static org.assertj.core.api.Assertions.assertThat;

import eu.mimerix.easytranscript3.networking.notice.model.MaintenancePhase;
import eu.mimerix.easytranscript3.networking.notice.model.Notice;
import eu.mimerix.easytranscript3.networking.notice.model.NoticeStatus;
import eu.mimerix.easytranscript3.networking.notice.model.Severity;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class NoticeModelTest {

    /**
     * The lowercase severity "info" must map to Severity.INFO; the window is two hours long, in
     * UTC.
     */
    private static final String NOTICE_JSON = """
            {
              "schemaVersion": 1,
              "active": true,
              "severity": "info",
              "dismissible": false,
              "showFrom": "2026-03-01T08:00:00Z",
              "maintenanceWindow": { "start": "2026-03-02T20:00:00Z", "end": "2026-03-02T22:00:00Z" },
              "affected": ["transcription", "license"],
              "message": { "de": { "title": "Wartung", "body": "Kurze Pause." },
                           "en": { "title": "Maintenance", "body": "Short break." } },
              "addedByANewerServer": { "x": 1 }
            }
            """;

    @Test
    void noticeIsShownBeforeAndEscalatedDuringItsMaintenanceWindow() throws Exception {
        Notice notice = JsonMapper.builder().build().readValue(NOTICE_JSON, Notice.class);

        // Ten hours before the window opens and after showFrom, the notice is visible, UPCOMING
        // and keeps its own severity and dismissible flag.
        NoticeStatus upcoming = NoticeService.evaluate(notice, Instant.parse("2026-03-02T10:00:00Z"));
        assertThat(upcoming.visible()).isTrue();
        assertThat(upcoming.phase()).isEqualTo(MaintenancePhase.UPCOMING);
        assertThat(upcoming.severity()).isEqualTo(Severity.INFO);
        assertThat(upcoming.dismissible()).isFalse();

        // While the maintenance runs, the banner is escalated to a warning.
        NoticeStatus ongoing = NoticeService.evaluate(notice, Instant.parse("2026-03-02T21:00:00Z"));
        assertThat(ongoing.phase()).isEqualTo(MaintenancePhase.ONGOING);
        assertThat(ongoing.severity()).isEqualTo(Severity.WARNING);

        // One second after the window ends, evaluate returns the shared HIDDEN status, so the end
        // bound is not extended.
        assertThat(NoticeService.evaluate(notice, Instant.parse("2026-03-02T22:00:01Z"))).isEqualTo(NoticeStatus.HIDDEN);
    }
}
