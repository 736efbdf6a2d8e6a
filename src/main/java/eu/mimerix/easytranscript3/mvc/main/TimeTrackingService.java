/*
 * Records tracked editing time into the current transcript and formats dates, times and durations
 * for display. addTimeTracked stops the time recorder and, when the recorder yields an entry,
 * appends it to the current transcript's tracked-time list and marks the transcript unsaved.
 * getLastTimestamp reads the editor's paragraphs to find the last timestamp segment in the
 * document. formatDateTime localizes to the configured program language, and formatDuration
 * renders an entry's length as hours, minutes and seconds.
 */
package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.commons.i18n.UiLanguage;
import eu.mimerix.easytranscript3.commons.types.TimeTrackingEntry;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.timetracking.TimeRecorder;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.Paragraph;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TimeTrackingService {

    private final TimeRecorder timeRecorder;
    private final StatusService statusService;
    private final TranscriptTextArea transcriptTextArea;
    private final ConfigurationService configurationService;
    private final TranscriptService transcriptService;

    /**
     * Returns true only when the recorder produced an entry; a null entry leaves the transcript
     * and the saved flag untouched.
     */
    boolean addTimeTracked() {
        TimeTrackingEntry timeTrackingEntry = this.timeRecorder.stop();
        if (timeTrackingEntry != null) {
            transcriptService.getCurrentTranscript().getTrackedTime().add(timeTrackingEntry);
            // Marks the transcript unsaved so a later save persists the added entry.
            statusService.setSaved(false);
            log.debug("Added tracked time: {}", timeTrackingEntry);
            return true;
        }
        return false;
    }

    /**
     * Looks for the last timestamp in the document and returns it (in milliseconds).
     *
     * @return last timestamp in the document (milliseconds) or -1 if no timestamp was found
     */
    public long getLastTimestamp() {
        // Walks paragraphs from last to first, so the first paragraph holding a timestamp is the
        // one nearest the document's end.
        for (int i = transcriptTextArea.getDocument().getParagraphs().size() - 1; i >= 0; i--) {
            Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph =
                    transcriptTextArea.getDocument().getParagraphs().get(i);

            // The reduce keeps the later of each pair, leaving the paragraph's last timestamp
            // segment; the filter guarantees the cast holds.
            TimestampSegment timestampSegment = (TimestampSegment) paragraph.getSegments().stream()
                    .filter(TimestampSegment.class::isInstance)
                    .reduce((first, second) -> second)
                    .orElse(null);
            if (timestampSegment != null) {
                return timestampSegment.getMillis();
            }
        }
        // Reached for an empty document or one with no timestamp segment.
        return -1;
    }

    public String formatDateTime(LocalDateTime dateTime) {
        // A null date yields an empty string instead of failing in the formatter.
        if (dateTime == null) return "";
        String langTag = configurationService.getConfiguration().getProgramLanguage();
        // The stored language tag is normalized before it becomes a Locale for the MEDIUM-style
        // formatter.
        Locale locale = Locale.forLanguageTag(UiLanguage.normalize(langTag));
        DateTimeFormatter df = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
        return df.format(dateTime);
    }

    public String formatDuration(TimeTrackingEntry entry) {
        // An entry with no end is still open, so it has no duration to show.
        if (entry.getEnd() == null) return "";
        Duration duration = Duration.ofSeconds(entry.getDateDiff(ChronoUnit.SECONDS));
        // toHours is the total hours, not a part, so hours do not wrap: 90061 seconds gives
        // 25:01:01.
        return String.format(
                "%02d:%02d:%02d",
                duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart());
    }
}
