/*
 * Turns the editor's styled document into the transcript's XML string. It builds a DOM tree with
 * one Paragraph element per paragraph, in document order, and one child per styled segment. The
 * paragraph-level toElement writes the alignment and each segment's style and onset. The
 * segment-level toElement picks the element and its own attributes by segment type. toString then
 * prints the tree. Each call creates its own DocumentBuilder and Transformer, so calls share no
 * state.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceData;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the document of the text area as the XML text a {@link eu.mimerix.easytranscript3.commons.types.Transcript}
 * stores, the format the importers produce too:
 * <pre>
 * &lt;StyledDocument&gt;
 *   &lt;Paragraph style="-fx-text-alignment: center;"&gt;
 *     &lt;Speaker uuid="…" style="…"/&gt;
 *     &lt;Timestamp ms="61000" style="…"/&gt;
 *     &lt;StyledText style="-fx-font-weight: bold;…" onset="61200"&gt;text&lt;/StyledText&gt;
 *     &lt;lct style="…" confidence="0.31" onset="61800" corrected="true"&gt;word&lt;alternative&gt;other&lt;/alternative&gt;&lt;/lct&gt;
 *   &lt;/Paragraph&gt;
 * &lt;/StyledDocument&gt;
 * </pre>
 * A paragraph style attribute is only written for a set alignment, onset only for timed words and
 * corrected only when true. {@link eu.mimerix.easytranscript3.commons.io.DocumentDeserializer} reads it back.
 * Safe to use on any thread.
 */
@Slf4j
@Component
public class DocumentSerializer {

    /**
     * Element and attribute names; the public ones can be used by other classes that read or write
     * the same format.
     */
    static final String ROOT = "StyledDocument";
    public static final String PARAGRAPH = "Paragraph";
    public static final String STYLED_TEXT = "StyledText";
    public static final String SPEAKER = "Speaker";
    public static final String LOW_CONFIDENCE = "lct";
    public static final String ALTERNATIVE = "alternative";
    public static final String STYLE = "style";
    public static final String UUID = "uuid";
    public static final String ONSET = "onset";
    public static final String CONFIDENCE = "confidence";
    public static final String CORRECTED = "corrected";

    /**
     * A document without paragraphs gives just an empty StyledDocument root element.
     */
    public String serializeContent(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document) {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = xml.createElement(ROOT);
            xml.appendChild(root);
            for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph : document.getParagraphs()) {
                root.appendChild(toElement(xml, paragraph));
            }
            return toString(xml);
        } catch (ParserConfigurationException | TransformerException e) {
            // The JDK's own XML implementation is always configured, so this does not happen.
            throw new IllegalStateException("Could not serialize the document.", e);
        }
    }

    private Element toElement(Document xml, Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph) {
        Element element = xml.createElement(PARAGRAPH);
        // A null style or an unset alignment writes no style attribute at all, rather than an
        // empty one.
        if (paragraph.getParagraphStyle() != null && paragraph.getParagraphStyle().alignment.isPresent()) {
            element.setAttribute(STYLE, paragraph.getParagraphStyle().toCss());
        }
        // Example: segments [empty text, Timestamp] write only the Timestamp element. A paragraph
        // whose only segment is empty text writes one StyledText element with no text.
        List<StyledSegment<AbstractSegment<?>, TextStyle>> segments = paragraph.getStyledSegments();
        for (StyledSegment<AbstractSegment<?>, TextStyle> styledSegment : segments) {
            AbstractSegment<?> segment = styledSegment.getSegment();
            // Empty text is only kept for an empty paragraph, as it carries that paragraph's style.
            if (segment instanceof StyledTextSegment && segment.length() == 0 && segments.size() > 1) {
                continue;
            }
            Element child = toElement(xml, segment);
            // A null segment style counts as EMPTY, so every child, including speakers and
            // timestamps, gets a style attribute, possibly "".
            TextStyle style = styledSegment.getStyle() == null ? TextStyle.EMPTY : styledSegment.getStyle();
            child.setAttribute(STYLE, style.toCss());
            // Only plain text takes its onset from the text style. A low-confidence word writes
            // its onset from its own data instead, so any onset in its TextStyle is not written.
            if (segment instanceof StyledTextSegment) {
                style.wordOnsetMsOptional.ifPresent(onset -> child.setAttribute(ONSET, Long.toString(onset)));
            }
            element.appendChild(child);
        }
        return element;
    }

    private Element toElement(Document xml, AbstractSegment<?> segment) {
        // Cases are tried top to bottom. Any segment that is not a timestamp, speaker or
        // low-confidence word, StyledTextSegment included, falls to default and is written as
        // StyledText.
        return switch (segment) {
            case TimestampSegment timestamp -> {
                Element element = xml.createElement(TimestampSegment.TAG);
                element.setAttribute(TimestampSegment.MS_ATTRIBUTE, Long.toString(timestamp.getMillis()));
                yield element;
            }
            case SpeakerSegment speaker -> {
                Element element = xml.createElement(SPEAKER);
                element.setAttribute(UUID, speaker.getUuid());
                yield element;
            }
            case LowConfidenceSegment lowConfidence -> {
                LowConfidenceData data = lowConfidence.getData();
                Element element = xml.createElement(LOW_CONFIDENCE);
                // Double.toString keeps the full value, e.g. 0.31 becomes "0.31".
                element.setAttribute(CONFIDENCE, Double.toString(data.getConfidence()));
                if (data.getWordOnsetMs() != null) {
                    element.setAttribute(ONSET, Long.toString(data.getWordOnsetMs()));
                }
                if (lowConfidence.isCorrected()) {
                    element.setAttribute(CORRECTED, "true");
                }
                // The word is the element's own text node, placed before the alternative children.
                // Reading the element with getTextContent would therefore join the word and all
                // alternatives.
                element.appendChild(xml.createTextNode(data.getWord()));
                for (String alternative : data.getAlternatives()) {
                    Element alternativeElement = xml.createElement(ALTERNATIVE);
                    alternativeElement.setTextContent(alternative);
                    element.appendChild(alternativeElement);
                }
                yield element;
            }
            default -> {
                Element element = xml.createElement(STYLED_TEXT);
                // Characters such as < and & are escaped by the transformer when the tree is
                // printed.
                element.setTextContent(segment.getRealText());
                yield element;
            }
        };
    }

    /**
     * Without an XML declaration and without indentation, the output is just the root element.
     * Indenting would add whitespace text between the elements.
     */
    private static String toString(Document xml) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(xml), new StreamResult(writer));
        return writer.toString();
    }
}
