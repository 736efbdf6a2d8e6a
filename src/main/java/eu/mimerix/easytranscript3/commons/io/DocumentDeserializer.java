/*
 * Turns the XML text a transcript stores into the read-only styled document of the transcript text
 * area. deserialize parses the text, walks the root's child elements and passes each paragraph
 * element to addParagraph, which turns every child into a styled segment through toSegment;
 * low-confidence words go on to toLowConfidenceSegment. Text styles come from TextStyleService,
 * timestamp segments from TimestampService and speaker segments from SpeakerService. Beyond these
 * injected services the class holds no state, so calls do not depend on one another.
 */
package eu.mimerix.easytranscript3.commons.io;

import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.TimestampService;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceData;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.TextStyleService;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.ReadOnlyStyledDocumentBuilder;
import org.fxmisc.richtext.model.StyledSegment;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.ALTERNATIVE;
import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.CONFIDENCE;
import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.CORRECTED;
import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.LOW_CONFIDENCE;
import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.ONSET;
import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.PARAGRAPH;
import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.SPEAKER;
import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.STYLE;
import static eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer.STYLED_TEXT;

/**
 * Builds the document of the text area from the XML text a transcript stores (see
 * {@link DocumentSerializer} for the format). Speakers get the name and style the current
 * transcript gives them, timestamps the configured format. Builds no nodes, so it may run off the FX
 * thread.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DocumentDeserializer {

    /**
     * The only fields, all set by the constructor; they supply the style of each element and the
     * segments for timestamps and speakers.
     */
    private final TextStyleService textStyleService;
    private final TimestampService timestampService;
    private final SpeakerService speakerService;

    /**
     * An empty text gives a document with one empty paragraph. Elements of unknown kinds are
     * skipped.
     *
     * @throws SAXException when the text is no well-formed XML
     */
    public ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> deserialize(String document)
            throws IOException, ParserConfigurationException, SAXException {
        // Whitespace-only text is caught here as well, so it gives one empty paragraph instead of
        // reaching the parser.
        if (document == null || document.isBlank()) {
            return ReadOnlyStyledDocument.fromString("", ParStyle.EMPTY, TextStyle.EMPTY, TranscriptTextArea.STYLED_TEXT_OPS);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Any DOCTYPE in the text makes parsing fail with a SAXException, so no DTD is read and no
        // declared entities are expanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document xml = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(document)));
        ReadOnlyStyledDocumentBuilder<ParStyle, AbstractSegment<?>, TextStyle> builder =
                new ReadOnlyStyledDocumentBuilder<>(TranscriptTextArea.STYLED_TEXT_OPS, ParStyle.EMPTY);
        // Stays true when the root has no paragraph element, so the result still holds one
        // paragraph, just as for blank input.
        boolean empty = true;
        for (Element paragraph : childElements(xml.getDocumentElement())) {
            // Other children of the root are dropped without a log entry, unlike unknown elements
            // inside a paragraph.
            if (paragraph.getTagName().equals(PARAGRAPH)) {
                addParagraph(builder, paragraph);
                empty = false;
            }
        }
        if (empty) {
            builder.addParagraph(new StyledTextSegment(""), TextStyle.EMPTY);
        }
        return builder.build();
    }

    private void addParagraph(ReadOnlyStyledDocumentBuilder<ParStyle, AbstractSegment<?>, TextStyle> builder, Element paragraph)
            throws IOException {
        // Without a style attribute, getAttribute returns the empty string rather than null, so
        // fromCss always gets a string.
        ParStyle parStyle = ParStyle.fromCss(paragraph.getAttribute(STYLE));
        List<StyledSegment<AbstractSegment<?>, TextStyle>> segments = new ArrayList<>();
        StyledSegment<AbstractSegment<?>, TextStyle> emptyText = null;
        for (Element element : childElements(paragraph)) {
            StyledSegment<AbstractSegment<?>, TextStyle> segment = toSegment(element);
            if (segment == null) {
                continue;
            }
            // Zero-length segments are left out of the paragraph, and only the first of them is
            // kept in reserve. For example, an empty bold text followed by "abc" gives just "abc",
            // while two empty texts give the first one with its style.
            if (segment.getSegment().length() > 0) {
                segments.add(segment);
            } else if (emptyText == null) {
                emptyText = segment;
            }
        }
        // A paragraph needs one segment; an empty paragraph keeps the style of its empty text.
        if (segments.isEmpty()) {
            segments.add(emptyText != null ? emptyText : new StyledSegment<>(new StyledTextSegment(""), TextStyle.EMPTY));
        }
        // segments is never empty at this point, so each paragraph element adds exactly one
        // paragraph.
        builder.addParagraph(segments, parStyle);
    }

    private StyledSegment<AbstractSegment<?>, TextStyle> toSegment(Element element) throws IOException {
        // The style is read from the element for every kind, so speakers, timestamps and
        // low-confidence words keep their own formatting too.
        TextStyle style = textStyleService.fromNode(element);
        switch (element.getTagName()) {
            case STYLED_TEXT -> {
                if (element.hasAttribute(ONSET)) {
                    // A non-numeric onset throws NumberFormatException, which is unchecked and
                    // leaves deserialize without being wrapped.
                    style = style.updateWordOnsetMs(Long.parseLong(element.getAttribute(ONSET)));
                }
                return new StyledSegment<>(new StyledTextSegment(element.getTextContent()), style);
            }
            case TimestampSegment.TAG -> {
                // Surrounding spaces are trimmed, so " 1500 " gives 1500 ms; a missing attribute
                // still fails to parse.
                long millis = Long.parseLong(element.getAttribute(TimestampSegment.MS_ATTRIBUTE).trim());
                try {
                    return new StyledSegment<>(timestampService.createSegment(millis), style);
                } catch (URISyntaxException e) {
                    // Wrapped so that callers deal only with the checked exceptions that
                    // deserialize declares.
                    throw new IOException("Could not read the timestamp style.", e);
                }
            }
            case SPEAKER -> {
                // A missing or malformed uuid throws IllegalArgumentException.
                UUID uuid = UUID.fromString(element.getAttribute(DocumentSerializer.UUID));
                return new StyledSegment<>(speakerService.createSegment(uuid), style);
            }
            case LOW_CONFIDENCE -> {
                return new StyledSegment<>(toLowConfidenceSegment(element), style);
            }
            default -> {
                log.warn("Skipping unknown element <{}> in the document.", element.getTagName());
                // addParagraph skips null, so the rest of the paragraph is still read.
                return null;
            }
        }
    }

    private LowConfidenceSegment toLowConfidenceSegment(Element element) {
        LowConfidenceData data = new LowConfidenceData();
        StringBuilder word = new StringBuilder();
        List<String> alternatives = new ArrayList<>();
        NodeList children = element.getChildNodes();
        // Text and CDATA children are joined into the word, and each alternative element adds its
        // whole text content. For example, text "wor", an alternative "world" and text "d" give
        // the word "word" with alternatives ["world"]. Other child elements are ignored.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                word.append(child.getNodeValue());
            } else if (child instanceof Element alternative && alternative.getTagName().equals(ALTERNATIVE)) {
                alternatives.add(alternative.getTextContent());
            }
        }
        data.setWord(word.toString());
        data.setAlternatives(alternatives);
        // Confidence and onset stay at the data's defaults when their attributes are missing.
        if (element.hasAttribute(CONFIDENCE)) {
            data.setConfidence(Double.parseDouble(element.getAttribute(CONFIDENCE)));
        }
        if (element.hasAttribute(ONSET)) {
            data.setWordOnsetMs(Long.parseLong(element.getAttribute(ONSET)));
        }
        // Only a value equal to "true", ignoring case, marks the word as corrected; a missing
        // attribute reads as not corrected.
        return new LowConfidenceSegment(data, Boolean.parseBoolean(element.getAttribute(CORRECTED)));
    }

    /**
     * The element children of an element of the document, in order.
     */
    public static List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Only element nodes are kept, so whitespace text and comments between tags never
            // reach the callers.
            if (children.item(i) instanceof Element element) {
                elements.add(element);
            }
        }
        return elements;
    }
}
