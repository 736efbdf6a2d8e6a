/*
 * Builds and inserts timestamp segments into the transcript text area. The media player's current
 * time is shifted by the configured offset, formatted with the configured pattern in GMT and
 * wrapped in a single-segment document. That document replaces the selection without moving the
 * caret. Existing segments can be re-rendered from their stored milliseconds when the format
 * changes.
 */
package eu.mimerix.easytranscript3.commons.fx;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.ThemeService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.net.URISyntaxException;
import java.util.TimeZone;

import javafx.scene.control.IndexRange;
import javafx.scene.paint.Color;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TimestampService {

    private final TranscriptTextArea textArea;
    private final ConfigurationService configurationService;
    private final ThemeService themeService;
    private final TranscriptService transcriptService;

    /**
     * Does nothing unless the transcript has a media location and the player exists, has media
     * loaded and is ready.
     */
    public void insertTimestamp() {
        if (transcriptService.getCurrentTranscript().getMediaLocation() != null
                && Main.getPlayer() != null
                && Main.getPlayer().isMediaLoaded()
                && Main.getPlayer().isPlayerReady()) {
            long currentMillis = Main.getPlayer().getTime();
            insertTimestamp(currentMillis);
            textArea.requestFollowCaret();
        }
    }

    public void insertTimestamp(long currentMillis) {
        // Adds the configured offset and clamps at zero, e.g. player time 1500 with offset -2000
        // gives -500, stored as 0.
        currentMillis = Math.max(0, currentMillis + configurationService.getConfiguration().getTimestampOffset());

        IndexRange selection = textArea.getSelection();
        log.debug("Inserting timestamp at pos {} and time {}", selection.getEnd(), currentMillis);

        TextStyle surroundingStyle = textArea.getStyleAtPosition(selection.getStart());
        ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> timestampDoc =
                getTimestampDoc(currentMillis, surroundingStyle);

        // The caret stays where it was; the no-argument insertTimestamp then scrolls so the caret
        // is visible.
        textArea.replaceWithoutMovingCaret(selection.getStart(), selection.getEnd(), timestampDoc);
        textArea.deselect();
    }

    public ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> getTimestampDoc(long currentMillis) {
        return getTimestampDoc(currentMillis, TextStyle.EMPTY);
    }

    public ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> getTimestampDoc(
            long currentMillis,
            TextStyle initialStyle) {
        // The checked URISyntaxException from style lookup is rethrown unchecked so callers need
        // no throws clause.
        try {
            return ReadOnlyStyledDocument.fromSegment(
                    createSegment(currentMillis),
                    ParStyle.EMPTY,
                    initialStyle,
                    TranscriptTextArea.STYLED_TEXT_OPS);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public TimestampSegment createSegment(long millis) throws URISyntaxException {
        String format = configurationService.getConfiguration().getTimestampsFormat();
        String text = formatMillis(millis, format);

        // The segment keeps the raw milliseconds next to the formatted text, which lets
        // updateSegmentFormat re-render it later.
        return new TimestampSegment(millis, text, getTimestampStyle());
    }

    /**
     * Only the displayed text changes; the stored milliseconds and the style stay as they were.
     */
    public void updateSegmentFormat(TimestampSegment segment) {
        String format = configurationService.getConfiguration().getTimestampsFormat();
        String text = formatMillis(segment.getMillis(), format);
        segment.getItem().setText(text);
    }

    /**
     * Formatting in GMT treats the value as elapsed time with no local offset, e.g. 3723000 ms
     * with "HH:mm:ss" gives "01:02:03".
     */
    public String formatMillis(long millis, String format) {
        return DateFormatUtils.format(millis, format, TimeZone.getTimeZone("GMT"));
    }

    /**
     * Colour comes from the theme's -fx-highlight-timestamp CSS variable, combined with a
     * monospaced family at size 10.
     */
    public TextStyle getTimestampStyle() throws URISyntaxException {
        Color color = (Color) themeService.getCssVariable("-fx-highlight-timestamp");
        return new TextStyle()
                .updateTextColor(color)
                .updateFontFamily("Monospaced")
                .updateFontSize(10);
    }
}
