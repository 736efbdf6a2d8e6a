package eu.mimerix.easytranscript3.commons.io.importers;

import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Finds speaker labels written as text at the start of imported paragraphs ({@code I: Hello},
 * after any leading timestamp) and turns them into speakers.
 */
public final class SpeakerLabels {

    /**
     * A label of up to 30 characters and three words, starting with a letter or digit, followed by
     * a colon and white space (or the end of the text run).
     */
    private static final Pattern LABEL = Pattern.compile("^\\s*([\\p{L}\\p{N}][\\p{L}\\p{N}_.'-]*(?: [\\p{L}\\p{N}_.'-]+){0,2}):(?:\\s+|$)");

    /**
     * The pattern limits the number of words, not the length. This cap is applied in leadingLabel,
     * so a three-word label longer than 30 characters stays text.
     */
    private static final int MAX_LABEL_LENGTH = 30;

    /**
     * Numbered labels as transcription tools write them: SPEAKER_00, Speaker 1, Sprecher 2, S01, Person 1.
     */
    private static final Pattern TOOL_LABEL = Pattern.compile("(?i)(?:speaker|sprecher(?:in)?|spk|s|person)[ _-]?\\d{1,3}");

    /**
     * A label heads at least this many paragraphs, unless it is declared by the file, a tool label,
     * or labels head most of the document.
     */
    private static final int MIN_PARAGRAPHS = 2;

    private SpeakerLabels() {
    }

    /**
     * A detected label.
     *
     * @param text       the label as written, without the colon.
     * @param paragraphs the number of paragraphs it starts.
     */
    public record Label(String text, int paragraphs) {
    }

    /**
     * The document with labels turned into speakers.
     *
     * @param document the document.
     * @param speakers the speakers of the document, one per distinct name, in order of first use.
     */
    public record Result(String document, List<Speaker> speakers) {
    }

    /**
     * Whether the label is a numbered label of a transcription tool rather than a name or role.
     *
     * @param text the label.
     * @return true for labels like {@code SPEAKER_00}, {@code Speaker 1} or {@code S01}.
     */
    public static boolean isToolLabel(String text) {
        // Strips first and ignores case, so " SPEAKER_00 ", "spk3" and "Sprecherin 2" all match.
        return TOOL_LABEL.matcher(text.strip()).matches();
    }

    /**
     * Finds the speaker labels of a document: label texts that start at least two paragraphs, tool
     * labels and declared labels; when labels start at least two and at least half of the non-empty
     * paragraphs, every label found.
     *
     * @param document       the imported document.
     * @param declaredLabels labels the imported file marks as speakers.
     * @return the labels in order of first appearance; empty when there are none.
     */
    public static List<Label> detect(String document, Set<String> declaredLabels) {
        // Insertion order is kept so the result lists labels in order of first appearance.
        Map<String, Integer> counts = new LinkedHashMap<>();
        int paragraphsWithText = 0;
        int labelled = 0;
        for (Element paragraph : parse(document).getElementsByTag("Paragraph")) {
            // Blank paragraphs count for neither side of the ratio below.
            if (!paragraph.text().isBlank()) {
                paragraphsWithText++;
            }
            Optional<Matcher> label = leadingLabel(paragraph);
            if (label.isPresent()) {
                labelled++;
                counts.merge(label.get().group(1), 1, Integer::sum);
            }
        }
        // Worked example: 3 labelled of 6 non-empty paragraphs gives 3 * 2 >= 6, so every label
        // counts. A single labelled paragraph never qualifies, whatever the ratio.
        boolean mostlyLabelled = labelled >= MIN_PARAGRAPHS && labelled * 2 >= paragraphsWithText;
        List<Label> labels = new ArrayList<>();
        counts.forEach((text, paragraphs) -> {
            if (mostlyLabelled || paragraphs >= MIN_PARAGRAPHS || isToolLabel(text) || declaredLabels.contains(text)) {
                labels.add(new Label(text, paragraphs));
            }
        });
        return labels;
    }

    /**
     * Replaces each label that has a name in the mapping by a speaker of that name; labels mapped to
     * the same name become the same speaker. Other labels stay text.
     *
     * @param document the imported document.
     * @param names    label → speaker name.
     * @return the new document and its speakers.
     */
    public static Result apply(String document, Map<String, String> names) {
        Document parsed = parse(document);
        Map<String, Speaker> speakers = new LinkedHashMap<>();
        for (Element paragraph : parsed.getElementsByTag("Paragraph")) {
            Optional<Matcher> label = leadingLabel(paragraph);
            // Labels without a mapping are left as text.
            if (label.isEmpty() || !names.containsKey(label.get().group(1))) {
                continue;
            }
            // Keyed by speaker name, so labels mapped to the same name share one Speaker and one
            // uuid.
            Speaker speaker = speakers.computeIfAbsent(names.get(label.get().group(1)), Speaker::new);
            // Cannot be empty here: leadingLabel only matches when firstRun found a StyledText.
            Element text = firstRun(paragraph).orElseThrow();
            // The match end includes the colon and the following white space, so "I: Hello" leaves
            // "Hello".
            String rest = text.wholeText().substring(label.get().end());
            text.before(new Element("Speaker").attr("uuid", speaker.getUuid().toString()));
            // A run that held only the label is removed, so no empty StyledText remains.
            if (rest.isEmpty()) {
                text.remove();
            } else {
                text.text(rest);
            }
        }
        return new Result(parsed.html(), new ArrayList<>(speakers.values()));
    }

    private static Document parse(String document) {
        // The xml parser keeps the case of tag names such as StyledText and adds no html or body
        // wrapper.
        Document parsed = Jsoup.parse(document, "", Parser.xmlParser());
        // Without this the output would gain newlines and indentation between elements, which
        // would read back as text.
        parsed.outputSettings().prettyPrint(false);
        return parsed;
    }

    /**
     * The first element of the paragraph after its leading timestamps.
     */
    private static Optional<Element> firstRun(Element paragraph) {
        return paragraph.children().stream().filter(child -> !child.tagName().equals("Timestamp")).findFirst();
    }

    /**
     * The label match at the start of the paragraph's first text, if its first element after the
     * leading timestamps is text starting with a label.
     */
    private static Optional<Matcher> leadingLabel(Element paragraph) {
        // Only the first run after the leading timestamps is looked at. A label inside later text,
        // or after a Speaker element, is not found.
        return firstRun(paragraph)
                .filter(run -> run.tagName().equals("StyledText"))
                .map(run -> LABEL.matcher(run.wholeText()))
                .filter(Matcher::find)
                .filter(matcher -> matcher.group(1).length() <= MAX_LABEL_LENGTH
                        && !matcher.group(1).chars().allMatch(Character::isDigit));
    }
}
