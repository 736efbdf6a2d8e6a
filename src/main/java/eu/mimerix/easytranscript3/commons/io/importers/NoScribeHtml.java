package eu.mimerix.easytranscript3.commons.io.importers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

/**
 * Reads transcripts written by noScribe: html paragraphs whose segments are anchors named
 * {@code ts_<start ms>_<end ms>_<speaker>}.
 */
final class NoScribeHtml {

    /**
     * The name of a segment anchor; the speaker part is optional.
     */
    private static final Pattern SEGMENT = Pattern.compile("ts_(\\d+)_(\\d+)(?:_.*)?");

    private NoScribeHtml() {
    }

    /**
     * @param html the parsed html.
     * @return whether the html holds noScribe segment anchors.
     */
    static boolean isNoScribe(Document html) {
        // One matching anchor is enough to treat the whole document as noScribe. Anchors with
        // other names are ignored here.
        return html.select("a[name]").stream().anyMatch(anchor -> SEGMENT.matcher(anchor.attr("name")).matches());
    }

    /**
     * The non-blank paragraphs of the transcript, each timed from the start of its first segment to
     * the end of its last; a paragraph without segments has no timing.
     *
     * @param html the parsed html.
     * @return the paragraphs, or empty when the body holds text outside of paragraphs, which this
     * reading would lose.
     */
    static Optional<List<TimedText>> paragraphs(Document html) {
        // Text counts as outside when its parent is not an element or has no enclosing p. Blank
        // text, such as white space between tags, is ignored, so only real text makes the reading
        // give up.
        boolean textOutside = html.body().nodeStream(TextNode.class)
                .anyMatch(text -> !text.isBlank() && (!(text.parent() instanceof Element parent) || parent.closest("p") == null));
        if (textOutside) {
            return Optional.empty();
        }
        List<TimedText> paragraphs = new ArrayList<>();
        for (Element paragraph : html.body().select("p")) {
            String text = paragraph.text().strip();
            if (text.isEmpty()) {
                continue;
            }
            // Both stay null for a paragraph without a segment anchor, which TimedText takes as
            // unknown timing.
            Long start = null;
            Long end = null;
            for (Element anchor : paragraph.select("a[name]")) {
                Matcher segment = SEGMENT.matcher(anchor.attr("name"));
                if (segment.matches()) {
                    // The start comes from the first segment and the end from the last. So
                    // ts_1000_2000 followed by ts_2000_3500 gives a paragraph from 1000 to 3500
                    // ms.
                    if (start == null) {
                        start = Long.parseLong(segment.group(1));
                    }
                    end = Long.parseLong(segment.group(2));
                }
            }
            paragraphs.add(new TimedText(text, start, end));
        }
        return Optional.of(paragraphs);
    }
}
