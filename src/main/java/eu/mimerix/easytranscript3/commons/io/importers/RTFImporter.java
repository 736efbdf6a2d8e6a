package eu.mimerix.easytranscript3.commons.io.importers;

import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TextStyleService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Importer for rtf documents, as kept by etp transcripts: each rtf paragraph becomes a paragraph
 * and each run of equal formatting a styled text, split at the timestamps.
 */
@Component
@Lazy
@Slf4j
@RequiredArgsConstructor
public class RTFImporter {

    private final TextStyleService textStyleService;
    private final MessageService messageService;

    /**
     * Reads the rtf document into the document of the given transcript.
     *
     * @param file            the rtf document.
     * @param timestampFormat the pattern of the timestamps in the text; empty to import none.
     * @param transcript      the transcript that receives the document.
     * @throws NothingToImportException          if the rtf holds no text.
     * @throws IOException                       if the rtf could not be read or the document not written.
     * @throws TransformerConfigurationException if no xml serializer is available.
     */
    public void importTranscript(Path file, String timestampFormat, Transcript transcript)
            throws IOException, TransformerConfigurationException {
        log.debug("Importing rtf file as a transcript document...");
        DefaultStyledDocument rtf = new DefaultStyledDocument();
        // The stream is closed when the try ends, also when the blank check below throws.
        try (InputStream in = Files.newInputStream(file)) {
            new RTFEditorKit().read(in, rtf, 0);
            // White space and paragraph ends alone count as nothing to import, not as an empty
            // transcript.
            if (rtf.getText(0, rtf.getLength()).isBlank()) {
                throw new NothingToImportException(messageService.getLocaleBundle().getString("importScreen.nothingToImport"));
            }
            // One processor serves every run. With an empty format every run stays plain text.
            transcript.setDocument(serialize(toDocument(rtf, new TimestampProcessor(timestampFormat))));
        } catch (BadLocationException e) {
            throw new IOException("Could not read rtf document.", e);
        }
        log.info("Imported rtf file as a transcript document.");
    }

    /**
     * Builds a StyledDocument element holding one Paragraph per rtf paragraph, each with
     * StyledText and Timestamp children in text order.
     */
    private Document toDocument(DefaultStyledDocument rtf, TimestampProcessor timestampProcessor)
            throws BadLocationException, IOException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException("Could not create transcript document.", e);
        }
        Element body = document.createElement("StyledDocument");
        document.appendChild(body);
        javax.swing.text.Element root = rtf.getDefaultRootElement();
        // Every rtf paragraph becomes a Paragraph element, even an empty one, so blank lines
        // survive the import.
        for (int p = 0; p < root.getElementCount(); p++) {
            javax.swing.text.Element paragraph = root.getElement(p);
            Element para = document.createElement("Paragraph");
            body.appendChild(para);
            // Each run is split at timestamps on its own, so a timestamp whose characters span two
            // differently formatted runs is not recognised.
            for (int r = 0; r < paragraph.getElementCount(); r++) {
                javax.swing.text.Element run = paragraph.getElement(r);
                // The paragraph end is part of the last run; it is the paragraph boundary, not text.
                String text = rtf.getText(run.getStartOffset(), run.getEndOffset() - run.getStartOffset())
                        .replace("\n", "");
                // The style is resolved once per run and shared by all text parts of that run.
                String style = textStyleService.resolveETStyle(getStyle(run.getAttributes())).toCss();
                for (TimestampProcessor.Content part : timestampProcessor.getContentParts(text)) {
                    if (part instanceof TimestampProcessor.TimestampContent) {
                        Element timestamp = document.createElement("Timestamp");
                        // The value of a timestamp part is already the time in milliseconds.
                        timestamp.setAttribute("ms", part.getValue());
                        para.appendChild(timestamp);
                    } else {
                        Element styledText = document.createElement("StyledText");
                        styledText.setAttribute("style", style);
                        styledText.setTextContent(part.getValue());
                        para.appendChild(styledText);
                    }
                }
            }
        }
        return document;
    }

    /**
     * The formatting of a run; what the rtf does not set is left to the defaults.
     */
    private ETStyle getStyle(AttributeSet attributes) {
        // Bold, italic and underline are always set, false when the rtf leaves them out. Family
        // and size are set only when present, so the ETStyle defaults remain otherwise.
        ETStyle etStyle = new ETStyle();
        etStyle.setBold(StyleConstants.isBold(attributes));
        etStyle.setItalic(StyleConstants.isItalic(attributes));
        etStyle.setUnderlined(StyleConstants.isUnderline(attributes));
        if (attributes.getAttribute(StyleConstants.FontFamily) != null) {
            etStyle.setFontFamily(StyleConstants.getFontFamily(attributes));
        }
        if (attributes.getAttribute(StyleConstants.FontSize) != null) {
            etStyle.setFontSize(StyleConstants.getFontSize(attributes));
        }
        return etStyle;
    }

    private String serialize(Document document) throws TransformerConfigurationException, IOException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without the declaration the stored document starts directly with the StyledDocument
        // element.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        try {
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException("Could not write transcript document.", e);
        }
        return out.toString();
    }
}
