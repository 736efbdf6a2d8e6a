package eu.mimerix.easytranscript3.commons.io.importers;

import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TextStyleService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Parser;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Lazy
public class HTMLImporter extends DocumentImporter {

    private static final String STYLE_ATTRIBUTE = "style";

    /**
     * Matches the heading tags h1 to h6.
     */
    private static final Pattern HEADING = Pattern.compile("h[1-6]");

    /**
     * Matches one line break of the html source.
     */
    private static final Pattern SOURCE_LINE_BREAK = Pattern.compile("\\r\\n|\\r|\\n");

    /**
     * And h1 to h6 are styled as emphasized text by browsers. So we can handle them as styled text.
     */
    private final List<String> styledElements = List.of("h1", "h2", "h3", "h4", "h5", "h6", "b", "u", "i", "em", "strong", "small");

    /**
     * The message service.
     */
    private final MessageService messageService;

    /**
     * The inline elements that are handled as text.
     */
    private final List<String> textElements = List.of(
            /* Embedded */
            "a", "em", "strong", "small", "s", "cite", "q", "dfn", "abbr", "data",
            "time", "code", "var", "samp", "kbd", "sub", "sup", "mark", "ruby",
            "rt", "rp", "bdi", "bdo", "span", "br", "wbr",
            /* Custom */
            "StyledText", "Speaker", "Timestamp", "lct"

    );
    /**
     * The transcript service.
     */
    private final TranscriptService transcriptService;
    /**
     * The configuration service.
     */
    private final ConfigurationService configurationService;
    /**
     * The extension filter.
     */
    @Getter
    private FileChooser.ExtensionFilter filter;

    /**
     * Default constructor.
     *
     * @param textStyleService   the text style service
     * @param messageService     the message service
     * @param transcriptService  the transcript service
     * @param configurationService the configuration service
     */
    public HTMLImporter(TextStyleService textStyleService, MessageService messageService, TranscriptService transcriptService,
                        ConfigurationService configurationService) {

        super(textStyleService);
        this.messageService = messageService;
        this.transcriptService = transcriptService;
        this.configurationService = configurationService;
    }

    /**
     * Setup the importer.
     */
    @PostConstruct
    public void setup() {
        filter = new FileChooser.ExtensionFilter(messageService.getLocaleBundle().getString("formats.html") + " (*.htm, *.html)", "*.html", "*.htm");
    }

    /**
     * Read the content of an HTML file, decoded with the given charset.
     *
     * @param file    the path to the html file
     * @param charset the charset used to decode the file
     * @return the textual content of the file
     * @throws IOException when the file could not be read
     */
    private static String read(Path file, Charset charset) throws IOException {
        return Files.readString(file, charset);
    }

    /**
     * Imports the content of an HTML file into the transcript of the currently selected tab.
     *
     * @param file            the path to the html file
     * @param timestampFormat the format of the timestamps inside the text
     * @throws Exception when the file could not be read or converted
     */
    @Override
    public void importTranscript(Path file, String timestampFormat) throws Exception {
        log.debug("Importing html file as a transcript document...");
        String html;
        try {
            // A file that is not valid UTF-8 raises CharacterCodingException, which starts the ISO
            // 8859-1 fallback. Other IO errors propagate to the caller.
            html = read(file, StandardCharsets.UTF_8);
        } catch (CharacterCodingException e) {
            // Fallback for html files that are not utf-8 encoded.
            log.warn("Could not read html file with UTF 8. Trying ISO 8859-1.");
            // ISO 8859-1 maps every byte to a character, so this second read does not fail on
            // decoding.
            html = read(file, StandardCharsets.ISO_8859_1);
        }

        var content = "";
        var noScribe = readNoScribe(html);
        if (noScribe.isPresent()) {
            // A noScribe transcript carries its timing on the segments, so it is converted from the timed text
            // instead of the paragraph flattening.
            log.info("noScribe transcript detected; reading the timing from its segment anchors.");
            var configuration = configurationService.getConfiguration();
            // The timestamp placement comes from the user configuration. The timestampFormat
            // argument is not used on this path.
            content = timedTextToDocument(noScribe.get(), configuration.isTimestampsOnBeginning(), configuration.isTimestampsOnEnd());
        } else {
            content = htmlToTranscript(html, timestampFormat);
        }
        transcriptService.getCurrentTranscript().setDocument(content);
        log.info("Imported html file as a transcript document.");
    }

    /**
     * Detects a noScribe transcript and returns it as timed segments.
     *
     * @param html the HTML source
     * @return the timed segments, or empty for any file that is not a noScribe transcript
     */
    private static Optional<List<TimedText>> readNoScribe(String html) {
        // Cheap filter: skip the parse entirely for the typical non-noScribe file.
        if (!html.contains("audio_source") && !html.contains("ts_")) {
            // A file with neither marker is never a noScribe transcript here, so the full Jsoup
            // parse is skipped.
            return Optional.empty();
        }
        var parsed = Jsoup.parse(html);
        if (!NoScribeHtml.isNoScribe(parsed)) {
            return Optional.empty();
        }
        var paragraphs = NoScribeHtml.paragraphs(parsed);
        // An empty result falls back to htmlToTranscript in importTranscript, which keeps the text
        // but drops the segment timing.
        if (paragraphs.isEmpty()) {
            log.warn("noScribe transcript with text outside its paragraphs; importing it without the segment timing.");
        }
        return paragraphs;
    }

    /**
     * Builds the transcript from timed paragraphs, one paragraph each in the default style, with
     * its start as a timestamp in front and its end behind, where the configuration places them.
     *
     * @param paragraphs            the timed paragraphs
     * @param timestampsOnBeginning whether paragraphs begin with their start
     * @param timestampsOnEnd       whether paragraphs end with their end
     * @return the resulting transcript string
     */
    String timedTextToDocument(List<TimedText> paragraphs, boolean timestampsOnBeginning, boolean timestampsOnEnd) {
        var document = createDocument();
        Element body = createCaseSensitiveElement("StyledDocument");
        document.appendChild(body);
        var noTimestamps = new TimestampProcessor("");
        for (TimedText paragraph : paragraphs) {
            Element para = createCaseSensitiveElement("Paragraph");
            body.appendChild(para);
            if (timestampsOnBeginning && paragraph.start() != null) {
                para.appendChild(createCaseSensitiveElement("Timestamp").attr("ms", paragraph.start().toString()));
            }
            processText(para, paragraph.text(), new ETStyle(), noTimestamps);
            if (timestampsOnEnd && paragraph.end() != null) {
                para.appendChild(createCaseSensitiveElement("Timestamp").attr("ms", paragraph.end().toString()));
            }
        }
        optimize(document);
        return documentToString(document);
    }

    /**
     * This method converts an HTML string to a transcript string using the Jsoup library. It performs the following steps:
     * - Parses the input HTML string into a JSoup Document object, preserving the original structure of the HTML document.
     * - Iterates through the elements in the body of the JSoup Document and filters out any elements that are not special blocks or styled texts.
     * - Renames the remaining elements to the generic paragraph tag.
     * - Renames the HTML tags to custom tags for StyledText, Speaker and Timestamp.
     * - Splits the text of each StyledText tag into text and timestamp parts.
     * - Runs the optimizer on the new document.
     * - Returns the resulting transcript HTML string.
     *
     * @param html            the HTML string to convert to a transcript string.
     * @param timestampFormat the format of the timestamps inside the text
     * @return the resulting transcript string.
     */
    String htmlToTranscript(String html, String timestampFormat) {
        log.debug("Initializing importer...");
        var timestampProcessor = new TimestampProcessor(timestampFormat);
        // Creates a custom parser that will preserve the case of the tags.
        var customParser = Parser.htmlParser();
        // Creates the parse settings so the attributes and tags are case-sensitive
        customParser = customParser.settings(new ParseSettings(true, true));
        // Parses the transcript.
        var doc = customParser.parseInput(html, "");
        var body = doc.body();
        // Renames the body element to the root tag StyledDocument.
        log.debug("Parsing...");
        // The body is renamed before the passes below, so "StyledDocument" is the root that
        // splitParagraphsAtLineBreaks and the wrapper checks stop at.
        body = body.tagName("StyledDocument");
        // Removes active content from the untrusted input.
        sanitizeAgainstScriptInjection(body);
        // This must run before splitParagraphsAtLineBreaks, because it creates the <br> elements
        // that pass consumes.
        keepLineBreaksInPreformattedText(body);
        keepSpacesBetweenInlineElements(body);
        splitParagraphsAtLineBreaks(body);
        // The snapshot is taken once, so the passes below see the original elements even after
        // renaming. Elements created later are not in this list.
        var elements = body.getAllElements();
        removeComments(body);
        log.debug("Removed comments.");
        // Every element that is not a special block is renamed to the generic paragraph tag.
        elements.stream().filter(element -> !textElements.contains(element.tagName()) && !styledElements.contains(element.tagName())).forEach(f -> {
            f.tagName("Paragraph");
            f.clearAttributes();
        });
        log.debug("Renamed all non special blocks to generic paragraphs.");
        // Renames all remaining styledTexts to StyledText.
        elements.stream().filter(f -> styledElements.contains(f.tagName())).forEach(element -> {
            element.clearAttributes();
            ETStyle etStyle = convertStyledTextToETStyle(element);
            element.attr(STYLE_ATTRIBUTE, etStyle.toString());
            element.tagName("StyledText");

        });
        log.debug("Renamed all styled elements to StyledText.");
        // Every element with direct text inside like "jsoup rocks" <div>jsoup rocks</div> will be wrapped in a StyledText Element
        elements.stream().filter(element -> !element.ownText().isEmpty() && !textElements.contains(element.tagName())).forEach(element -> {
            element.textNodes().forEach(node -> {
                var wrapper = new Element("StyledText");
                wrapper.text(node.getWholeText());
                node.replaceWith(wrapper);
            });
        });

        log.debug("Wrapped all non tagged text in StyledText Tags.");
        elements.stream().filter(f -> textElements.contains(f.tagName())).forEach(f -> {
            f.tagName("StyledText");
            // Keys are collected into a list first, so removing attributes does not disturb the
            // iteration. Only the style attribute survives.
            f.attributes().asList().stream().filter(attribute -> !attribute.getKey().equals(STYLE_ATTRIBUTE)).forEach(attribute -> f.removeAttr(attribute.getKey()));
            if (f.hasAttr(STYLE_ATTRIBUTE)) {
                ETStyle etStyle = convertStyledTextToETStyle(f);
                f.attr(STYLE_ATTRIBUTE, etStyle.toString());
            }
        });
        log.debug("Renamed all text Elements to StyledText.");

        // This is needed for nested transcripts.
        body.getElementsByTag("StyledText").forEach(styledText -> styledText.children().forEach(child -> {
            if (!child.tagName().equals("StyledText")) {
                child.remove();
            }
        }));
        log.debug("Removed all children (except StyledTexts) of StyledText.");

        // Docs now have the structure:
        // <StyledDocument>
        //      <Paragraph>
        //          <StyledText> (optional styles like font-family, font-size, font-style, color, ...)
        //              <StyledText> (optional styles like font-weight: bold, font-style: italic, text-decoration: underline, font-family, font-size, color, ...)
        //                  <Speaker ms=1000></Speaker> (optional speaker)
        //                  <Timestamp ms=1000></Timestamp> (optional timestamp)
        // with basic tags like h1 to h6, b, u, i, em, strong, small, div, span, p

        flattenTexts(body);
        // Docs now have the structure:
        // <StyledDocument>
        //      <Paragraph>
        //          <StyledText style={style1}></StyledText> (optional styles like font-weight: bold, font-style: italic, text-decoration: underline, font-family, font-size, color, ...)
        //          <Speaker ms=1000></Speaker> (optional speaker ms - lowest priority)
        //          <Timestamp ms=1000></Timestamp> (optional timestamp ms)
        //          <StyledText style={style2}></StyledText> (optional styles like font-weight: bold, font-style: italic, text-decoration: underline, font-family, font-size, color, ...)
        //          <Speaker ms=1000></Speaker> (optional speaker ms - lowest priority)

        // Every element with direct text inside like "jsoup rocks" <div>jsoup rocks</div> will be wrapped in a StyledText Element
        elements.stream().filter(f -> !f.ownText().isEmpty() && !f.tagName().equals("StyledText")).forEach(f -> {
            f.textNodes().forEach(node -> {
                var wrapper = new Element("StyledText");
                wrapper.text(node.getWholeText());
                node.replaceWith(wrapper);
            });
        });
        log.debug("Wrapped all text not owned by a StyledText in StyledText Tags.");

        body.getElementsByTag("StyledText").forEach(element -> {
            var style = element.attr(STYLE_ATTRIBUTE);
            var etStyle = parseStyle(style);
            List<TimestampProcessor.Content> contentParts = timestampProcessor.getContentParts(element.wholeText());
            // With several parts, each one is appended as a new child. The original text of the
            // element stays, and flattenTexts later turns it into its own run.
            if (contentParts.size() > 1) {
                contentParts.forEach(part -> {
                    var styledText = element.appendElement("StyledText");
                    applyContentPartStyle(etStyle, part, styledText);
                    styledText.text(part.getValue());
                });
            } else if (contentParts.size() == 1) {
                applyContentPartStyle(etStyle, contentParts.getFirst(), element);
                element.text(contentParts.getFirst().getValue());
            }
        });
        log.debug("Split text up in content parts.");

        log.debug("Document fully prepared. Transfer elements into a new document for finalization.");
        // Build a brand-new document so Jsoup emits only the plain data structure.
        var newDocument = createDocument();
        Element newBody = createCaseSensitiveElement("StyledDocument");
        newDocument.appendChild(newBody);

        // Flatten the nested paragraphs recursively.
        log.debug("Flattening paragraphs...");
        // Only StyledText and Paragraph children are carried over. Any other element at this level
        // is dropped.
        flattenParagraphs(body).forEach(newBody::appendChild);
        log.debug("Flattened paragraphs.");
        // Organize the document in a Paragraph -> StyledText -> (optional nested) StyledText -> (optional) Speaker -> (optional) Timestamp structure.

        flattenTexts(newBody);

        // This must run after the flattening, because it trims only the outermost runs of each
        // paragraph.
        trimParagraphs(newBody);

        // The newBody is now better formatted than the original: Use this document for further processing.
        optimize(newDocument);
        // The resulting document has the following structure:
        // <StyledDocument>
        //      <Paragraph>
        //          <StyledText style={style1}></StyledText> (optional styles like font-weight: bold, font-style: italic, text-decoration: underline, font-family, font-size, color, ...)
        //          <Speaker ms=1000></Speaker> (optional speaker ms - lowest priority)
        //          <Timestamp ms=1000></Timestamp> (optional timestamp ms)
        //          <StyledText style={style2}></StyledText> (optional styles like font-weight: bold, font-style: italic, text-decoration: underline, font-family, font-size, color, ...)
        //          <Speaker ms=1000></Speaker> (optional speaker ms - lowest priority)

        return documentToString(newDocument);
    }

    @NotNull
    private ETStyle convertStyledTextToETStyle(Element element) {
        var etStyle = parseStyle(element.attr(STYLE_ATTRIBUTE));
        // Tag defaults overwrite any size or weight parsed from the inline style. An h1 becomes
        // bold at 32px.
        switch (element.tagName()) {
            case "h1" -> {
                etStyle.setBold(true);
                etStyle.setFontSize(32);
            }
            case "h2" -> {
                etStyle.setBold(true);
                etStyle.setFontSize(24);
            }
            case "h3" -> {
                etStyle.setBold(true);
                etStyle.setFontSize(18);
            }
            case "h4" -> {
                etStyle.setBold(true);
                etStyle.setFontSize(16);
            }
            case "h5" -> {
                etStyle.setBold(true);
                etStyle.setFontSize(13);
            }
            case "h6" -> {
                etStyle.setBold(true);
                etStyle.setFontSize(10);
            }
            case "strong", "b" -> etStyle.setBold(true);
            case "em", "i" -> etStyle.setItalic(true);
            case "u" -> etStyle.setUnderlined(true);
            // Small uses 13px, the same size as h5 but without bold.
            case "small" -> etStyle.setFontSize(13);
            default -> log.warn("Unknown tag {}", element.tagName());
        }
        return etStyle;
    }

    private void applyContentPartStyle(ETStyle etStyle, TimestampProcessor.Content part, Element styledText) {
        var tag = "StyledText";
        if (part instanceof TimestampProcessor.TextContent) {
            styledText.attr(STYLE_ATTRIBUTE, etStyle.toString());
        } else if (part instanceof TimestampProcessor.TimestampContent timestamp) {
            tag = "Timestamp";
            // Only text parts get a style. A timestamp part keeps its ms value as an attribute
            // instead.
            styledText.attr("ms", timestamp.getValue());
        }
        styledText.tagName(tag);
    }

    /**
     * Flatten the nested paragraphs recursively.
     * So:
     * <StyledDocument>
     * <Paragraph>
     * <StyledText style={style1}>
     * (<Timestamp ms=1000></Timestamp>)
     * <span>span 1</span>
     * <Paragraph>
     * <StyledText style={style2}>span 1.1</StyledText>
     * </Paragraph>
     * <StyledText style={style3}>span 2</StyledText>
     * </StyledText>
     * </Paragraph>
     * </StyledDocument>
     *
     * would be flattened to
     *
     * * <StyledDocument>
     * * <Paragraph>
     * * <StyledText style={style1}>
     * * (<Timestamp ms=1000></Timestamp>)
     * * <span>span 1</span>
     * * </Paragraph>
     * * <Paragraph>
     * * <StyledText style={style2}>span 1.1</StyledText>
     * * </Paragraph>
     * * <Paragraph>
     * * <StyledText style={style3}>span 2</StyledText>
     * * </Paragraph>
     * * </StyledDocument>
     */
    private List<Element> flattenParagraphs(Element paragraph) {
        return flattenParagraphs(paragraph, 0);
    }

    /**
     * Flatten the nested paragraphs recursively.
     * Copy of {@link #flattenParagraphs(Element)} but with a depth parameter.
     *
     * @param paragraph the paragraph to flatten
     * @param depth     the depth of the recursion
     * @return the flattened paragraphs
     */
    private List<Element> flattenParagraphs(Element paragraph, int depth) {
        // The depth is counted but never read. The recursion ends because each call descends into
        // a child.
        depth = depth + 1;
        var elements = new ArrayList<Element>();
        List<Element> pendingTexts = new ArrayList<>();
        int finalDepth = depth;
        Runnable flushPendingTexts = () -> {
            if (!pendingTexts.isEmpty()) {
                Element newParagraph = new Element("Paragraph");
                pendingTexts.forEach(newParagraph::appendChild);
                elements.add(newParagraph);
                pendingTexts.clear();
            }
        };
        paragraph.children().forEach(f -> {
            // The text is cloned, so the source tree stays intact while it is walked.
            if (f.tagName().equals("StyledText")) {
                pendingTexts.add(f.clone());
            }
            if (f.tagName().equals("Paragraph")) {
                // Pending text is flushed before a nested paragraph, so text before and after it
                // becomes separate paragraphs in document order.
                flushPendingTexts.run();
                elements.addAll(flattenParagraphs(f, finalDepth));
            }
        });
        flushPendingTexts.run();
        return elements;
    }

    /**
     * Move the styles from the parent spans onto the children spans or merge them if the parent span is empty.
     *
     * @param paragraph the parent <Paragraph> element
     */
    private void flattenTexts(Element paragraph) {
        log.debug("Flattening text elements ...");
        // Search for elementary text elements.
        List<Element> elementaryTexts = paragraph.getElementsByTag("StyledText").stream().filter(f -> f.children().isEmpty()).toList();
        // Move the parent styles onto the children.
        // <StyledDocument>
        //     <Paragraph>
        //         <StyledText style={style1}>
        //             <StyledText style={style2}>text</StyledText>
        //         </StyledText>
        //     </Paragraph>
        // </StyledDocument>
        // =>
        // <StyledDocument>
        //     <Paragraph>
        //          <StyledText style={style2}>text</StyledText>
        //     </Paragraph>
        // </StyledDocument>
        // Empty attributes of style2 are filled from style1, unless style2 equals the default style.
        var defaultStyle = textStyleService.getETStyleWithDefaults(new ETStyle());
        elementaryTexts.forEach(f -> {
            Element parent = f.parent();
            while (parent != null && parent.tagName().equals("StyledText")) {
                Element grandParent = parent.parent();
                var parentStyle = parseStyle(parent.attr(STYLE_ATTRIBUTE));
                parent.children().forEach(child -> {
                    var childStyle = parseStyle(child.attr(STYLE_ATTRIBUTE));
                    if (!childStyle.equals(defaultStyle)) {
                        childStyle.overwriteWith(parentStyle);
                    }
                    child.attr(STYLE_ATTRIBUTE, childStyle.toString());
                });
                // Loose text of the parent is wrapped in its own StyledText carrying the parent's style.
                final Element finalParent = parent;
                // Loose text gets the parent's style before the unwrap, otherwise it would lose
                // that style when it moves up.
                parent.childNodes().forEach(c -> {
                    if (c instanceof TextNode) {
                        c.wrap("<StyledText></StyledText>").parent().attr(STYLE_ATTRIBUTE, parseStyle(finalParent.attr(STYLE_ATTRIBUTE)).toString());
                    }
                });
                // The unwrap moves the children up one level. The loop then continues with the
                // grandparent until it reaches a non-StyledText ancestor.
                parent.unwrap();
                parent = grandParent;
            }
        });


        log.debug("Flattened text elements.");
    }

    /**
     * Splits a block at every {@code <br>}. The run itself is preserved, only cut in two at the break.
     *
     * @param root the document body
     */
    private void splitParagraphsAtLineBreaks(Element root) {
        for (Element br : root.getElementsByTag("br")) {
            Element parent = br.parent();
            // Lift the break out of every inline wrapper around it.
            while (parent != null && parent != root && isInlineWrapper(parent)) {
                splitAround(br);
                parent = br.parent();
            }
            // One final split cuts the enclosing block. At the root, nothing is split and the br
            // is only removed.
            if (parent != null && parent != root) {
                splitAround(br);
            }
            br.remove();
        }
    }

    /**
     * Replaces the source line breaks inside the text of a {@code <pre>} block with {@code <br>} elements, so the
     * lines are kept apart.
     *
     * @param root the document body
     */
    private static void keepLineBreaksInPreformattedText(Element root) {
        for (Element pre : root.getElementsByTag("pre")) {
            for (TextNode text : pre.nodeStream(TextNode.class).toList()) {
                // The limit of -1 keeps trailing empty strings. "a\n" gives ["a", ""], which adds
                // a br and no text node.
                String[] lines = SOURCE_LINE_BREAK.split(text.getWholeText(), -1);
                if (lines.length < 2) {
                    continue;
                }
                Node last = text;
                for (int i = 1; i < lines.length; i++) {
                    Element br = new Element("br");
                    last.after(br);
                    last = br;
                    if (!lines[i].isEmpty()) {
                        TextNode line = new TextNode(lines[i]);
                        last.after(line);
                        last = line;
                    }
                }
                if (lines[0].isEmpty()) {
                    // An empty first line removes the node, so "\nb" becomes <br>b.
                    text.remove();
                } else {
                    text.text(lines[0]);
                }
            }
        }
    }

    /**
     * Keeps the white space between two inline elements, so styled runs are not glued together. The space is
     * re-wrapped in a plain element so no style ends or starts on it.
     *
     * @param root the document body
     */
    private void keepSpacesBetweenInlineElements(Element root) {
        // Collect first, then replace, so the tree is not modified while it is walked.
        root.nodeStream(TextNode.class)
            .filter(TextNode::isBlank)
            .filter(space -> isInlineElement(space.previousSibling())
                && isInlineElement(space.nextSibling()))
            .toList()
            .forEach(space -> space.replaceWith(new Element("span").text(" ")));
    }

    private boolean isInlineElement(Node node) {
        return (node instanceof Element element)
            && isInlineWrapper(element)
            // A line break and headings do not count as inline neighbours.
            && !element.tagName().equals("br")
            && !HEADING.matcher(element.tagName()).matches();
    }

    /**
     * Strips surrounding white space from the paragraphs and removes the now empty elements.
     *
     * @param body the document body
     */
    private static void trimParagraphs(Element body) {
        // Only the edges of a paragraph's runs are trimmed; a run that becomes blank is removed.
        for (Element paragraph : body.getElementsByTag("Paragraph")) {
            Element run = paragraph.firstElementChild();
            while (isTextRun(run)) {
                // After trimming, a run that is all space is removed and the next run is tried,
                // until one with visible text is found.
                String text = run.wholeText().stripLeading();
                if (text.isEmpty()) {
                    run.remove();
                    run = paragraph.firstElementChild();
                } else {
                    run.text(text);
                    break;
                }
            }
            run = paragraph.lastElementChild();
            while (isTextRun(run)) {
                String text = run.wholeText().stripTrailing();
                if (text.isEmpty()) {
                    run.remove();
                    run = paragraph.lastElementChild();
                } else {
                    run.text(text);
                    break;
                }
            }
        }
    }

    private static boolean isTextRun(Element element) {
        return (element != null) && element.tagName().equals("StyledText");
    }

    private boolean isInlineWrapper(Element element) {
        String tag = element.tagName();
        return this.textElements.contains(tag) || this.styledElements.contains(tag);
    }

    /**
     * Moves the element out of its parent and everything behind it into a copy of the parent, cutting the parent
     * in two.
     *
     * @param child the separator inside the parent
     */
    private void splitAround(Element child) {
        Element parent = child.parent();
        if (parent == null) {
            return;
        }
        // The shallow clone copies the tag and attributes, so both halves keep the parent's style.
        Element tail = parent.shallowClone();
        while (child.nextSibling() != null) {
            // Appending a node also detaches it from its old parent.
            tail.appendChild(child.nextSibling());
        }
        parent.after(child);
        child.after(tail);
        // Empty halves are removed, so a break at the edge of a wrapper leaves no empty element
        // behind.
        if (parent.childNodeSize() == 0) {
            parent.remove();
        }
        if (tail.childNodeSize() == 0) {
            tail.remove();
        }
    }

    /**
     * Removes all {@code <!-- -->} comments from the document.
     *
     * @param node the node to start from
     */
    private void removeComments(Node node) {
        // The index is not advanced after a removal, because the next sibling shifts into the same
        // slot.
        for (int i = 0; i < node.childNodeSize(); ) {
            Node child = node.childNode(i);
            if (child.nodeName().equals("#comment")) {
                child.remove();
            } else {
                removeComments(child);
                i++;
            }
        }
    }

    /**
     * Removes active content that would survive importing a hostile transcript: script-bearing elements, event
     * handler attributes and URLs that execute code.
     *
     * @param root the body of the parsed transcript
     */
    private void sanitizeAgainstScriptInjection(Element root) {
        // These elements are removed along with all of their content.
        root.select("script, iframe, object, embed, frame, frameset, link[rel=import], meta[http-equiv]").remove();
        for (Element element : root.getAllElements()) {
            List<String> attributeKeys = element.attributes().asList().stream()
                .map(Attribute::getKey)
                .toList();
            for (String key : attributeKeys) {
                // Matching is case-insensitive, so onClick and ONLOAD are removed as well.
                if (key.toLowerCase(Locale.ROOT).startsWith("on")) {
                    element.removeAttr(key);
                }
            }
            for (String urlAttr : List.of("href", "src", "action", "formaction", "background")) {
                if (!element.hasAttr(urlAttr)) {
                    continue;
                }
                // The value is trimmed and lower-cased before the check, so " JavaScript:" is also
                // caught.
                String value = element.attr(urlAttr).trim().toLowerCase(Locale.ROOT);
                if (value.startsWith("javascript:") || value.startsWith("data:text/html")
                    || value.startsWith("vbscript:")) {
                    element.removeAttr(urlAttr);
                }
            }
        }
    }

}
