package eu.mimerix.easytranscript3.commons.io.importers;

import eu.mimerix.easytranscript3.commons.io.importers.TimestampProcessor.Content;
import eu.mimerix.easytranscript3.commons.io.importers.TimestampProcessor.TextContent;
import eu.mimerix.easytranscript3.commons.io.importers.TimestampProcessor.TimestampContent;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.service.TextStyleService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Document.OutputSettings;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Superclass with common logic for importers converting to Easytranscript documents.
 */
@Slf4j
public abstract class DocumentImporter implements Importer {

    /**
     * Settings for parsing Easytranscript documents.
     */
    private final ParseSettings parseSettings = new ParseSettings(true, true);

    /**
     * Settings for output documents.
     */
    private final OutputSettings outputSettings = new OutputSettings().prettyPrint(true).indentAmount(0);

    /**
     * Service for text style operations.
     */
    protected final TextStyleService textStyleService;

    /**
     * Constructs a document importer.
     *
     * @param textStyleService the service to use for text style operations.
     */
    protected DocumentImporter(TextStyleService textStyleService) {
        this.textStyleService = textStyleService;
    }

    /**
     * Builds a regex from a timestamp pattern where each H, m, s or S outside quotes matches
     * exactly one digit and all other characters match literally. For example "#HH:mm:ss-S#" gives
     * a quoted "#", two digits, a quoted ":" and so on, ending with one digit for S and a quoted
     * "#". A null or empty pattern gives an empty regex.
     */
    static String getRegexForTimestamp(String timestampFormat) {
        if (timestampFormat == null || timestampFormat.isEmpty()) {
            return "";
        } else {
            StringBuilder out = new StringBuilder();
            boolean inQuote = false;
            int index = 0;
            StringBuilder literal = new StringBuilder();

            while (index < timestampFormat.length()) {
                char c = timestampFormat.charAt(index);
                if (c == '\'') {
                    // Two single quotes in a row stand for one literal quote and do not toggle
                    // quoting, so the extra index step skips the second quote.
                    if (index + 1 < timestampFormat.length() && timestampFormat.charAt(index + 1) == '\'') {
                        literal.append('\'');
                        ++index;
                    } else {
                        inQuote = !inQuote;
                    }
                } else if (!inQuote && (c == 'H' || c == 'm' || c == 's' || c == 'S')) {
                    // Pending literal text is quoted before the digit class so that regex
                    // metacharacters in separators such as "." or "-" match literally.
                    flushLiteral(out, literal);
                    out.append("[0-9]");
                } else {
                    literal.append(c);
                }

                ++index;
            }

            // Literal text after the last pattern letter, such as a closing "#", would otherwise
            // be dropped.
            flushLiteral(out, literal);
            return out.toString();
        }
    }

    /**
     * Does nothing when no literal text is pending, so no empty quote block is emitted between
     * adjacent digit classes.
     */
    private static void flushLiteral(StringBuilder out, StringBuilder literal) {
        if (literal.length() > 0) {
            out.append(Pattern.quote(literal.toString()));
            literal.setLength(0);
        }
    }

    /**
     * Optimizes the document.
     *
     * @param document the document to optimize.
     */
    void optimize(Element document) {
        log.debug("Optimizing document...");
        double childCountInitial = document.getAllElements().size();
        log.debug("Removing all illegal tags missed in previous steps...");
        // Every tag outside the allowed set is removed along with its subtree. Elements without a
        // parent, such as the root passed in, are kept, because removing them has no target.
        document.getAllElements().stream().filter(f -> !f.tagName().equals("StyledDocument") && !f.tagName().equals("StyledText") && !f.tagName().equals("Timestamp") && !f.tagName().equals("Paragraph") && !f.tagName().equals("lct") && !f.tagName().equals("Speaker")).forEach(node -> {
            log.debug("Illegal node with tag \"{}\"", node.tag());
            if (node.parent() != null) {
                node.remove();
            }
        });
        log.debug("Removed all illegal tags missed in previous steps.");
        // Styles are expanded to full strings first so that equal styles compare equal as strings
        // in the merge below, even when the source wrote them differently.
        expandStylesToAllAttributes(document);
        document.getElementsByTag("Paragraph").forEach(f -> {
            Elements children = f.children();
            String currentStyle = null;
            Element currentChild = null;
            List<Element> elementsOfEqualStyle = new ArrayList<>();

            for (Element child : children) {
                String style;
                if (child.hasAttr("style")) {
                    style = child.attr("style");
                    } else {
                        // A child without a style gets the default style written onto it, so it
                        // can merge with neighbouring defaults.
                        style = child.attr("style", textStyleService.getETStyleWithDefaults(new ETStyle()).toString()).attr("style");
                    }

                // Timestamps, lct and Speaker elements always start a new run and never absorb the
                // following text. Merging stops at any change of style.
                if (currentChild == null || !currentChild.tagName().equals("StyledText") || child.tagName().equals("Timestamp") || child.tagName().equals("lct") || child.tagName().equals("Speaker") || !style.equals(currentStyle) ) {
                    if (currentChild != null) {
                        String toAdd = elementsOfEqualStyle.stream().map(Element::wholeText).collect(Collectors.joining(""));
                        elementsOfEqualStyle.forEach(Node::remove);
                        // Text is appended to the first element of the run and the later elements
                        // are removed, so runs of one style collapse into a single StyledText.
                        // Setting the text replaces any children the first element had.
                        currentChild.text(currentChild.wholeText() + toAdd);
                        elementsOfEqualStyle.clear();
                    }

                    currentStyle = style;
                    currentChild = child;
                } else {
                    elementsOfEqualStyle.add(child);
                }
            }

            // Flushes the final run, because the loop only flushes when the next run starts.
            if (!elementsOfEqualStyle.isEmpty()) {
                String toAdd = elementsOfEqualStyle.stream().map(Element::wholeText).collect(Collectors.joining(""));
                elementsOfEqualStyle.forEach(Node::remove);
                currentChild.text(currentChild.wholeText() + toAdd);
                elementsOfEqualStyle.clear();
            }
        });
        log.debug("All sequences of StyledTexts with the identical style summarized within a paragraph.");
        // StyledText and Paragraph elements that are left with no child nodes are dropped after
        // merging.
        document.getAllElements().stream().filter(f -> (f.tagName().equals("StyledText") || f.tagName().equals("Paragraph")) && f.childNodeSize() == 0).forEach(Node::remove);
        double newCount = document.getAllElements().size();
        // The reduction is 100 minus newCount/initial·100. For example, 200 elements reduced to
        // 150 gives "25.00". An empty count gives a division by zero, which shows as NaN rather
        // than throwing.
        log.debug("Optimization completed. Reduced element count from {} to {} ({}% reduction).", (int) childCountInitial, (int) newCount, String.format("%.2f", (100.0 - newCount / childCountInitial * 100.0)));
    }

    /**
     * Parses the specified style string into an ETStyle object.
     *
     * @param style the style string to parse.
     * @return the parsed ETStyle object.
     */
    ETStyle parseStyle(String style) {
        ETStyle etStyle = new ETStyle();
        if (style.trim().isEmpty()) {
            return etStyle;
        }
        // A limit of -1 keeps trailing empty parts. Pairs without a colon, including those empty
        // parts, are skipped below.
        String[] pairs = style.split(";", -1);
        for (String pair : pairs) {
            // A limit of 2 keeps colons that appear inside the value, for example in font names.
            String[] split = pair.split(":", 2);
            if (split.length >= 2) {
                String value = split[1].trim();
                // Keys are trimmed before matching, so spaces around a property name are ignored.
                switch (split[0].trim()) {
                    case "font-family", "-fx-font-family" -> etStyle.setFontFamily(value);
                    case "-fx-font-style", "font-style" -> etStyle.setItalic(value.equals("italic"));
                    case "-fx-font-weight" -> etStyle.setBold(value.equals("bold"));
                    // For plain CSS, any font weight other than "normal", including numeric
                    // weights, counts as bold.
                    case "font-weight" -> etStyle.setBold(!value.equals("normal"));
                    case "-fx-font-size", "font-size" -> {
                        String number = value.replaceFirst("[a-zA-Z]+$", "").trim();
                        if (number.matches("\\d*\\.?\\d+")) {
                            etStyle.setFontSize((int) Double.parseDouble(number));
                        }
                    }
                    case "-fx-underline" -> etStyle.setUnderlined(value.equals("true"));
                    case "text-decoration" -> etStyle.setUnderlined(value.equals("underline"));
                    case "-fx-fill" -> etStyle.setColor(value);
                    default -> {
                    }
                }
            }
        }
        // Unset fields are filled with the service defaults. An empty or blank style returns early
        // without those defaults.
        return textStyleService.getETStyleWithDefaults(etStyle);
    }

    /**
     * Expands the styles in the specified document to all necessary attributes.
     *
     * @param newBody the document to expand the styles in.
     */
    void expandStylesToAllAttributes(Element newBody) {
        newBody.getElementsByTag("StyledText").forEach(f -> f.attr("style", parseStyle(f.attr("style")).toFullString()));
        log.debug("Expanded all style specifications to full style specifications with all necessary value pairs.");
    }

    /**
     * Converts a document to a string without line breaks and unwanted special characters.
     *
     * @param document the document to convert.
     * @return the string without line breaks and unwanted special characters.
     */
    String documentToString(Document document) {
        // Non-breaking-space entities become plain spaces and line breaks are dropped, so the
        // pretty-printed output comes out as a single line.
        return document.toString().replace("&nbsp;", " ").replace("\r", "").replace("\n", "");
    }

    /**
     * Creates empty document with output settings.
     *
     * @return the created document.
     */
    Document createDocument() {
        Document document = new Document("");
        document.outputSettings(outputSettings);
        return document;
    }

    /**
     * Creates an element that's case-sensitive with the specified tag.
     *
     * @param tag the tag of the element to create.
     * @return the created element.
     */
    Element createCaseSensitiveElement(String tag) {
        // These parse settings keep the tag's case, so names such as "StyledText" survive instead
        // of being lower-cased.
        return new Element(Tag.valueOf(tag, parseSettings), "");
    }

    /**
     * Processes the specified text by extracting timestamps and creating corresponding elements in the
     * specified paragraph.
     * @param paragraph The paragraph element to append the processed text to.
     * @param content The content of the text to process.
     * @param etStyle The style to apply to the text.
     * @param timestampProcessor The processor responsible for extracting timestamps from the text.
     */
    protected void processText(Element paragraph, String content, ETStyle etStyle, TimestampProcessor timestampProcessor) {
        List<Content> contentParts = timestampProcessor.getContentParts(content);
        log.debug("Found {} content parts. {} of them timestamps.", contentParts.size(), contentParts.stream().filter(TimestampContent.class::isInstance).toList().size());

        TextStyle textStyle = textStyleService.resolveETStyle(etStyle);
        String styleString = textStyle.toCss();

        for (Content contentPart : contentParts) {
            if (contentPart instanceof TextContent) {
                Element styledText = createCaseSensitiveElement("StyledText");
                // The element is attached before style and text are set, which keeps the parts in
                // the paragraph in their original order.
                paragraph.appendChild(styledText);
                styledText.attr("style", styleString);
                styledText.text(contentPart.getValue());
            } else if (contentPart instanceof TimestampContent timestampContent) {
                Element timestamp = createCaseSensitiveElement("Timestamp");
                // The timestamp value is stored as given in the ms attribute, without any
                // conversion here.
                timestamp.attr("ms", timestampContent.getValue());
                paragraph.appendChild(timestamp);
            }
        }
    }
}
