package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.commons.io.DocumentDeserializer;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Places timestamps into transcripts whose words carry their onsets (automatic transcriptions), once
 * per transcript: each paragraph with timed words gets a timestamp at its beginning, at its end, or
 * both, as the timestamp settings say (the beginning when neither is set). A beginning timestamp
 * holds the onset of the paragraph's first word and goes behind a leading speaker; an end timestamp
 * holds the onset of the next paragraph's first word, or of the last word for the last paragraph. A
 * side that already has a timestamp is left as it is. Works on the stored text, before it is loaded
 * into the editor.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AutoTimestampPlacementService {

    private static final String PARAGRAPH = "Paragraph";
    private static final String SPEAKER = "Speaker";
    private static final String ONSET = "onset";

    private final ConfigurationService configurationService;

    /**
     * Places the timestamps unless the transcript was normalized before, and marks it normalized.
     *
     * @return whether timestamps were placed, i.e. the document changed
     */
    public boolean normalizeIfNeeded(Transcript transcript) {
        if (transcript.isTimestampsNormalized()) {
            return false;
        }
        String document = transcript.getDocument();
        // A blank document is marked normalized as well, so it is not checked again on the next
        // load.
        if (document.isBlank()) {
            transcript.setTimestampsNormalized(true);
            return false;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE declaration fails to parse, which takes the catch path
            // below and leaves it unchanged.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document xml = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(document)));
            boolean placed = placeTimestamps(xml);
            if (placed) {
                transcript.setDocument(toString(xml));
                log.info("Placed timestamps from the word timing of transcript {}.", transcript.getUuid());
            }
            // Reached only after parsing and writing succeeded; on any failure the flag stays
            // unset and the next call tries again.
            transcript.setTimestampsNormalized(true);
            return placed;
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            // The document is left untouched; loading it reports the problem.
            log.warn("Could not place timestamps, the document is not readable.", e);
            return false;
        }
    }

    private boolean placeTimestamps(Document xml) {
        Configuration configuration = configurationService.getConfiguration();
        boolean atEnd = configuration.isTimestampsOnEnd();
        // Neither setting counts as beginning only: (off, off) gives beginning, (off, on) end
        // only, (on, on) both sides.
        boolean atBeginning = configuration.isTimestampsOnBeginning() || !atEnd;

        List<Element> paragraphs = new ArrayList<>();
        // Only direct Paragraph children of the root element are visited; nested paragraphs are
        // never timestamped.
        for (Element element : DocumentDeserializer.childElements(xml.getDocumentElement())) {
            if (element.getTagName().equals(PARAGRAPH)) {
                paragraphs.add(element);
            }
        }
        boolean placed = false;
        for (int i = 0; i < paragraphs.size(); i++) {
            Element paragraph = paragraphs.get(i);
            List<Element> children = DocumentDeserializer.childElements(paragraph);
            // A paragraph without a parseable onset gets no timestamp, so it always has at least
            // one element child below.
            List<Long> onsets = onsets(children);
            if (onsets.isEmpty()) {
                continue;
            }
            if (atBeginning && !hasTimestampAtBeginning(children)) {
                Element timestamp = timestamp(xml, onsets.getFirst());
                // A speaker opens the turn, so the timestamp follows it.
                Element first = children.getFirst();
                // The next sibling may be a text node or null; insertBefore with null appends, so
                // the timestamp still lands right after the speaker.
                Node before = first.getTagName().equals(SPEAKER) ? first.getNextSibling() : first;
                paragraph.insertBefore(timestamp, before);
                placed = true;
            }
            // Only the last element child counts as an existing end timestamp; trailing text nodes
            // are not looked at.
            if (atEnd && !children.getLast().getTagName().equals(TimestampSegment.TAG)) {
                // Example: if the first words of two paragraphs start at 1000 and 5000 ms, the
                // first paragraph ends with 5000; the last paragraph ends with its own last word's
                // onset.
                long end = onsets.getLast();
                // Paragraphs without onsets are passed over when looking for the next start.
                for (int next = i + 1; next < paragraphs.size(); next++) {
                    List<Long> nextOnsets = onsets(DocumentDeserializer.childElements(paragraphs.get(next)));
                    if (!nextOnsets.isEmpty()) {
                        end = nextOnsets.getFirst();
                        break;
                    }
                }
                paragraph.appendChild(timestamp(xml, end));
                placed = true;
            }
        }
        return placed;
    }

    private static boolean hasTimestampAtBeginning(List<Element> children) {
        Element first = children.getFirst();
        // A speaker with nothing after it is checked itself, which is never a timestamp.
        if (first.getTagName().equals(SPEAKER) && children.size() > 1) {
            first = children.get(1);
        }
        return first.getTagName().equals(TimestampSegment.TAG);
    }

    private static List<Long> onsets(List<Element> children) {
        List<Long> onsets = new ArrayList<>();
        for (Element child : children) {
            if (child.hasAttribute(ONSET)) {
                try {
                    // Surrounding blanks are allowed; values that are not whole numbers are
                    // dropped with a debug line instead of failing the paragraph.
                    onsets.add(Long.parseLong(child.getAttribute(ONSET).trim()));
                } catch (NumberFormatException e) {
                    log.debug("Ignoring the onset '{}'.", child.getAttribute(ONSET));
                }
            }
        }
        return onsets;
    }

    private static Element timestamp(Document xml, long millis) {
        Element timestamp = xml.createElement(TimestampSegment.TAG);
        timestamp.setAttribute(TimestampSegment.MS_ATTRIBUTE, Long.toString(millis));
        return timestamp;
    }

    private static String toString(Document xml) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // No XML declaration is put in front of the text written back into the transcript.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(xml), new StreamResult(writer));
        return writer.toString();
    }
}
