/*
 * Converts a timestamped transcript into a WebVTT file. extractCuesFromDocument threads one
 * mutable VTTCue through processSegment for every segment. Timestamps open and close cues, while
 * text, low-confidence and speaker segments append escaped text, first giving a cue that has no
 * start the previous kept cue's end. Closed cues with visible text are collected, and finalizeCue
 * closes a trailing open cue using the player's duration. writeCuesToFile then numbers the cues
 * from 1 and writes them under the WEBVTT header.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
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
@Order(5)
@Lazy
public class VTTExporter implements DocumentExporter {

    @Getter
    private final FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("VTT (*.vtt)", "*.vtt");

    /**
     * Formats elapsed media time held as an Instant since the epoch; 5000 ms prints as
     * 00:00:05.000, with a dot before the milliseconds.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    /**
     * Shortest span given to a final cue whose computed end would not fall after its start.
     */
    private static final long MIN_CUE_DURATION_MS = 1000;

    // Escape WebVTT special characters
    private static String escapeWebVtt(String text) {
        // The & must be replaced first; otherwise the &lt; and &gt; produced here would become
        // &amp;lt; and &amp;gt;.
        return text
                .replace("&", "&amp;")    // First escape & to prevent double-escaping
                .replace("<", "&lt;")     // Escape <
                .replace(">", "&gt;");    // Escape >
    }

    @Override
    public void export(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document, Path out, ExportOptions options) throws Exception {
        log.debug("Starting export of document to VTT format...");
        SubtitleExportSupport.requireTimestamps(document);
        List<VTTCue> cues = extractCuesFromDocument(document);
        writeCuesToFile(cues, out);
        log.info("Document exported successfully to VTT format.");
    }

    private List<VTTCue> extractCuesFromDocument(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document) {
        List<VTTCue> cues = new ArrayList<>();
        VTTCue cue = new VTTCue();
        log.debug("Processing document paragraphs...");

        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph : document.getParagraphs()) {
            // Paragraph breaks become line breaks inside the current cue. One is added only after
            // visible text, and never twice in a row.
            appendNewlineIfNotEmpty(cue);

            for (StyledSegment<AbstractSegment<?>, TextStyle> styledSegment : paragraph.getStyledSegments()) {
                // The returned cue must replace the local one, because a closing timestamp hands
                // back a fresh cue.
                cue = processSegment(styledSegment, cue, cues);
            }
        }
        // Text after the last timestamp would otherwise be lost, since inside the loop only a
        // closing timestamp adds a cue.
        if (cueHasContent(cue)) {
            finalizeCue(cue, cues);
        }

        log.debug("Completed processing document paragraphs.");
        return cues;
    }

    /**
     * Returns the cue to carry forward: a new one after a closing timestamp, otherwise the same
     * object. Segments of any type other than the four handled add nothing.
     */
    private VTTCue processSegment(StyledSegment<AbstractSegment<?>, TextStyle> segment, VTTCue cue, List<VTTCue> cues) {
        if (segment.getSegment() instanceof TimestampSegment timestampSegment) {
            return processTimestampSegment(timestampSegment, cue, cues);
        } else if (segment.getSegment() instanceof StyledTextSegment styledTextSegment) {
            handleTextSegment(cues, cue, styledTextSegment);
        } else if (segment.getSegment() instanceof SpeakerSegment speakerSegment) {
            handleSpeakerSegment(cues, cue, speakerSegment);
        } else if (segment.getSegment() instanceof LowConfidenceSegment lowConfidenceSegment) {
            handleLowConfidenceSegment(cues, cue, lowConfidenceSegment);
        }
        return cue;
    }

    private void handleTextSegment(List<VTTCue> cues, VTTCue cue, StyledTextSegment styledTextSegment) {
        ensureCueHasStart(cues, cue);
        cue.getText().append(escapeWebVtt(styledTextSegment.getRealText()));
    }

    private void handleLowConfidenceSegment(List<VTTCue> cues, VTTCue cue, LowConfidenceSegment lowConfidenceSegment) {
        ensureCueHasStart(cues, cue);
        cue.getText().append(escapeWebVtt(lowConfidenceSegment.getRealText()));
    }

    private void handleSpeakerSegment(List<VTTCue> cues, VTTCue cue, SpeakerSegment speakerSegment) {
        ensureCueHasStart(cues, cue);
        // Opens a WebVTT voice span such as <v Host>; no closing tag is written.
        cue.getText().append("<v ").append(escapeWebVtt(speakerSegment.getRealText().trim())).append(">");
    }

    /**
     * The first timestamp of a cue sets its start and the next sets its end, closing it. A
     * whitespace-only cue is dropped but still replaced by a fresh one.
     */
    private VTTCue processTimestampSegment(TimestampSegment segment, VTTCue current, List<VTTCue> cues) {
        if (current.getStart() == null) {
            current.setStart(Instant.ofEpochMilli(segment.getMillis()));
        } else if (current.getEnd() == null) {
            current.setEnd(Instant.ofEpochMilli(segment.getMillis()));
            if (cueHasContent(current)) {
                cues.add(current);
            }

            current = new VTTCue();
        }
        return current;
    }

    /**
     * Text arriving before any timestamp in its cue inherits the previous kept cue's end, e.g.
     * 8000 ms after a cue closed at 8000 ms; the first cue starts at zero.
     */
    private void ensureCueHasStart(List<VTTCue> cues, VTTCue cue) {
        if (cue.getStart() == null) {
            log.debug("No start time found for cue. Setting to previous cue's end or beginning.");
            cue.setStart(getPreviousCueEndTime(cues));
        }
    }

    private Instant getPreviousCueEndTime(List<VTTCue> cues) {
        return cues.isEmpty() ? Instant.EPOCH : cues.getLast().getEnd();
    }

    private void appendNewlineIfNotEmpty(VTTCue cue) {
        if (cueHasContent(cue) && !cue.getText().toString().endsWith("\n")) {
            cue.getText().append("\n");
        }
    }

    private boolean cueHasContent(VTTCue cue) {
        return !cue.getText().toString().trim().isEmpty();
    }

    /**
     * Closes the trailing cue at the player's duration, or at 0 when there is no player. If that
     * end is not after the start, e.g. a start of 12000 ms with a duration of 0, the end becomes
     * 13000 ms so the cue keeps a positive length.
     */
    private void finalizeCue(VTTCue cue, List<VTTCue> cues) {
        if (cue.getEnd() == null) {
            Player player = this.getPlayer();
            long duration = player != null ? player.getDuration() : 0;
            Instant end = Instant.ofEpochMilli(duration);
            if (cue.getStart() != null && !end.isAfter(cue.getStart())) {
                end = cue.getStart().plusMillis(MIN_CUE_DURATION_MS);
            }
            cue.setEnd(end);
        }
        cues.add(cue);
    }

    /**
     * Looks the player up through Main on each call; subclasses can override it to supply another
     * player.
     */
    protected Player getPlayer() {
        return Main.getPlayer();
    }

    /**
     * IDs are assigned here, so cues dropped during extraction leave no gaps. The header is
     * followed by a blank line, and cues are separated by one blank line with none after the last.
     * The file is created or truncated and written as UTF-8.
     */
    private void writeCuesToFile(List<VTTCue> cues, Path out) throws Exception {
        log.debug("Writing cues to VTT file...");
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out.toFile()), StandardCharsets.UTF_8))) {
            writer.write("WEBVTT\n\n");
            for (int i = 0; i < cues.size(); i++) {
                VTTCue cue = cues.get(i);
                cue.setId(i + 1);
                writer.write(cue.toString());
                if (i < cues.size() - 1) {
                    writer.write("\n\n");
                }
            }
        }
    }

    @Data
    private static class VTTCue {
        private int id;

        private Instant start;

        private Instant end;

        private StringBuilder text = new StringBuilder();

        @Override
        public String toString() {
            // Writes the identifier as cue-1, cue-2 and so on, then the timing line, then the text
            // trimmed so trailing paragraph breaks add no blank lines.
            return "cue-" + this.id + "\n" +
                    FORMATTER.format(this.start) + " --> " + FORMATTER.format(this.end) + "\n" +
                    this.text.toString().trim();
        }
    }
}
