package eu.mimerix.easytranscript3.commons.io.importers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Splits imported text into text and timestamps written in a given pattern.
 *
 * <p>The pattern uses the letters H (hours), m (minutes), s (seconds) and S (fraction of a second),
 * each standing for one digit; text in single quotes and all other characters are literal. So
 * {@code #HH:mm:ss-SSS#} recognises {@code #00:01:23-400#} and {@code #HH:mm:ss-S#} recognises
 * {@code #00:01:23-4#}; the digits of S are decimal places of the second, so both are 83,400 ms.</p>
 */
@Slf4j
public class TimestampProcessor {

    /**
     * The timestamp pattern, or null when no timestamps are recognised.
     */
    private final String timestampFormat;

    /**
     * Matches one timestamp, or null when no timestamps are recognised.
     */
    private final Pattern timestampPattern;

    /**
     * @param timestampFormat the pattern of the timestamps; null or empty recognises none.
     */
    public TimestampProcessor(String timestampFormat) {
        String regex = DocumentImporter.getRegexForTimestamp(timestampFormat);
        // Both fields are null together. toMillis runs only after a match, so timestampFormat is
        // always set there.
        this.timestampFormat = regex.isEmpty() ? null : timestampFormat;
        this.timestampPattern = regex.isEmpty() ? null : Pattern.compile(regex);
    }

    /**
     * Splits the text at the timestamps, keeping the order. Empty text gives no parts; text between
     * two timestamps is kept as it is, white space included.
     *
     * @param text the text.
     * @return the text and timestamp parts.
     */
    public List<Content> getContentParts(String text) {
        List<Content> parts = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return parts;
        }
        if (timestampPattern == null) {
            parts.add(new TextContent(text));
            return parts;
        }
        Matcher matcher = timestampPattern.matcher(text);
        int last = 0;
        while (matcher.find()) {
            // Adjacent timestamps produce no empty text part between them.
            if (matcher.start() > last) {
                parts.add(new TextContent(text.substring(last, matcher.start())));
            }
            parts.add(new TimestampContent(Long.toString(toMillis(matcher.group()))));
            last = matcher.end();
        }
        if (last < text.length()) {
            parts.add(new TextContent(text.substring(last)));
        }
        return parts;
    }

    /**
     * Reads a matched timestamp by walking the pattern and the text side by side: every pattern
     * letter takes one digit, every literal one character (two quotes stand for one quote).
     */
    private long toMillis(String timestamp) {
        StringBuilder hours = new StringBuilder();
        StringBuilder minutes = new StringBuilder();
        StringBuilder seconds = new StringBuilder();
        StringBuilder fraction = new StringBuilder();
        boolean inQuote = false;
        int position = 0;
        // Stops at the end of the pattern or of the matched text, whichever comes first, so it
        // never reads past the text.
        for (int i = 0; i < timestampFormat.length() && position < timestamp.length(); i++) {
            char c = timestampFormat.charAt(i);
            if (c == '\'') {
                // Two quotes in the pattern stand for one quote character in the text, so the text
                // position moves by one.
                if (i + 1 < timestampFormat.length() && timestampFormat.charAt(i + 1) == '\'') {
                    i++;
                    position++;
                } else {
                    inQuote = !inQuote;
                }
                continue;
            }
            char digit = timestamp.charAt(position++);
            // Quoted characters are literal even when they are pattern letters such as H or s.
            if (inQuote) {
                continue;
            }
            switch (c) {
                case 'H' -> hours.append(digit);
                case 'm' -> minutes.append(digit);
                case 's' -> seconds.append(digit);
                case 'S' -> fraction.append(digit);
                default -> {
                }
            }
        }
        // Only the first three decimal places count: "4" gives 400, "45" 450, "4567" 456.
        String millis = (fraction + "000").substring(0, 3);
        // Worked example: #00:01:23-4# gives hours 0, minutes 1, seconds 23 and fraction "400".
        // That is (0 * 60 + 1) * 60 + 23 = 83 s, so 83,000 + 400 = 83,400 ms.
        return ((number(hours) * 60 + number(minutes)) * 60 + number(seconds)) * 1000 + Long.parseLong(millis);
    }

    private static long number(StringBuilder digits) {
        // A field the pattern lacks counts as zero, so mm:ss gives times from minutes and seconds
        // alone.
        return digits.isEmpty() ? 0 : Long.parseLong(digits.toString());
    }

    /**
     * A part of the imported text.
     */
    @Getter
    public abstract static sealed class Content permits TextContent, TimestampContent {

        /**
         * The text of a text part, or the milliseconds of a timestamp part.
         */
        private final String value;

        Content(String value) {
            this.value = value;
        }
    }

    /**
     * Text between timestamps.
     */
    public static final class TextContent extends Content {

        TextContent(String text) {
            super(text);
        }
    }

    /**
     * A timestamp; its value is the time in milliseconds.
     */
    public static final class TimestampContent extends Content {

        TimestampContent(String millis) {
            super(millis);
        }
    }
}
