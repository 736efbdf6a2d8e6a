/*
 * Turns a timestamped transcript into a SubRip subtitle file. export walks every segment of every
 * paragraph and feeds one mutable SRTSubtitle, which opens at one timestamp, collects speaker
 * names and text, and closes at the next timestamp. Closed subtitles with visible text go into a
 * list. A trailing open subtitle is closed at the player's duration. The list is then numbered
 * from 1 and written as UTF-8. fixStart gives a subtitle that has text but no opening timestamp
 * the previous subtitle's end as its start.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.player.Player;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import lombok.Data;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Order(4)
@Lazy
public class SRTExporter implements DocumentExporter {

    @Getter
    private final FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("SRT (*.srt)", "*.srt");

    /**
     * Instants here hold elapsed media time since the epoch, so formatting in UTC prints it as a
     * clock reading; 1066762 ms becomes 00:17:46,762.
     */
    private final DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm:ss,SSS").withZone(ZoneOffset.UTC);

    /**
     * Used when text arrives before any timestamp in the current subtitle: the start becomes the
     * end of the last kept subtitle, or time zero when none has been kept yet.
     */
    private static void fixStart(SRTSubtitle current, List<SRTSubtitle> subtitles) {
        if (current.getStart() == null) {
            log.debug("No start found. Setting to previous.");
            if (!subtitles.isEmpty()) {
                current.setStart(subtitles.getLast().getEnd());
            } else {
                current.setStart(Instant.EPOCH);
            }
        }
    }

    @Override
    public void export(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document, Path out, ExportOptions options) throws Exception {
        log.debug("Exporting document as a srt file...");
        // Rejects text without any timestamp before anything is written to disk.
        SubtitleExportSupport.requireTimestamps(document);
        log.debug("Processing paragraphs of document...");
        List<SRTSubtitle> subtitles = new ArrayList<>();
        SRTSubtitle current = new SRTSubtitle();
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> documentParagraph : document.getParagraphs()) {
            // Turns a paragraph break into a line break inside the same subtitle, but only after
            // visible text, so leading empty paragraphs add nothing and breaks are not stacked.
            if (!current.getText().toString().trim().isEmpty()
                    && current.getText().charAt(current.getText().length() - 1) != '\n') {
                current.getText().append("\n");
            }
            for (StyledSegment<AbstractSegment<?>, TextStyle> styledSegment : documentParagraph.getStyledSegments()) {
                if (styledSegment.getSegment() instanceof TimestampSegment segment) {
                    // The first timestamp of a subtitle sets its start and the next one sets its
                    // end; that end is not reused as the next start, so text arriving first takes
                    // its start from fixStart instead.
                    if (current.getStart() == null) {
                        current.setStart(Instant.ofEpochMilli(segment.getMillis()));
                    } else if (current.getEnd() == null) {
                        current.setEnd(Instant.ofEpochMilli(segment.getMillis()));
                        // A subtitle holding only whitespace is dropped, yet its two timestamps
                        // are still consumed.
                        if (!current.getText().toString().trim().isEmpty()) {
                            subtitles.add(current);
                        }
                        // After this reset the next subtitle has neither start nor end.
                        current = new SRTSubtitle();
                    }
                } else if (styledSegment.getSegment() instanceof SpeakerSegment speakerSegment) {
                    fixStart(current, subtitles);
                    current.getText().append(speakerSegment.getRealText().trim()).append(": ");
                } else {
                    // Blank text segments neither add text nor trigger fixStart, so whitespace
                    // alone never opens a subtitle.
                    if (!styledSegment.getSegment().getRealText().trim().isEmpty()) {
                        fixStart(current, subtitles);
                        current.getText().append(styledSegment.getSegment().getRealText());
                    }
                }
            }
        }
        if (!current.getText().toString().trim().isEmpty()) {
            // Text after the last timestamp runs until the player's duration, read as
            // milliseconds.
            if (current.getEnd() == null) {
                current.setEnd(Instant.ofEpochMilli(this.getPlayer().getDuration()));
            }
            subtitles.add(current);
        }
        log.debug("Processed document. Writing to disk ...");
        // FileOutputStream creates or truncates the target, and UTF-8 is used whatever the
        // platform default is.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out.toFile()), StandardCharsets.UTF_8))) {
            for (int i = 0; i < subtitles.size(); i++) {
                // Numbers are assigned only here, so dropped subtitles leave no gaps; the
                // blank-line separator is left off after the last entry.
                subtitles.get(i).setId(i + 1);
                writer.write(subtitles.get(i).toString() + (i == subtitles.size() - 1 ? "" : "\n\n"));
            }
        }
        log.info("Exported document as srt file.");
    }

    /**
     * Looks the player up through Main on each call; subclasses can override it to supply another
     * player.
     */
    protected Player getPlayer() {
        return Main.getPlayer();
    }

    @Data
    class SRTSubtitle {
        private int id;

        private Instant start;

        private Instant end;

        private StringBuilder text = new StringBuilder();

        /**
         * Trimming the whole block removes trailing newlines left by paragraph breaks.
         */
        @Override
        public String toString() {
            // 1
            // 00:17:46,762 --> 00:18:20,358
            // Input Text
            return (this.id + "\n" + SRTExporter.this.format.format(this.start) + " --> " + SRTExporter.this.format.format(this.end) + "\n" + this.text).trim();
        }
    }

}
