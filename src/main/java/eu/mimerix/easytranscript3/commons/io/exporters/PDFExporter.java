/*
 * Renders the current transcript to a PDF file and can mark it as automatically generated. export
 * gets HTML from TranscriptService for its current transcript and the injected text area's
 * document, and openhtmltopdf lays that HTML out. It then clears the Producer entry, optionally
 * calls addLabel, and saves the document to the target file. addLabel writes the label into the
 * Info dictionary and then calls xmpOf, which reads that same dictionary back. Because the
 * Producer entry is cleared first, no pdf:Producer property reaches the XMP packet.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import javax.xml.transform.TransformerException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.xml.XmpSerializer;
import org.fxmisc.richtext.model.StyledDocument;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Exports documents to pdf files.
 *
 * @see DocumentExporter
 */
@Component
@Order(3)
@Lazy
@Slf4j
public class PDFExporter implements DocumentExporter {

    /**
     * extension filter of this exporter.
     */
    @Getter
    private final FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf");

    /**
     * Supplies the styled document that export renders, in place of the document parameter.
     */
    private final TranscriptTextArea transcriptTextArea;
    private final TranscriptService transcriptService;

    public PDFExporter(TranscriptTextArea transcriptTextArea, TranscriptService transcriptService) {
        this.transcriptTextArea = transcriptTextArea;
        this.transcriptService = transcriptService;
    }

    @Override
    public void export(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document, Path out,
                       ExportOptions options)
            throws Exception {
        log.debug("Exporting document as a pdf file...");
        log.debug("Serialized content. Writing ...");
        // The file stream encloses the renderer and PDDocument scopes, so pdf.save writes into it
        // while it is still open.
        try (OutputStream os = new FileOutputStream(out.toFile())) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            String content = transcriptService.documentToHtml(transcriptService.getCurrentTranscript(),
                    transcriptTextArea.getDocument());
            builder.withHtmlContent(content, "");
            try (PdfBoxRenderer renderer = builder.buildPdfRenderer()) {
                renderer.layout();
                // Leaves the PDDocument open so its metadata can still be changed and saved to the
                // file stream below.
                renderer.createPDFWithoutClosing();
                // Closing this document ends its use before the renderer itself is closed.
                try (PDDocument pdf = renderer.getPdfDocument()) {
                    // clear the producer entry of the document information
                    pdf.getDocumentInformation().setProducer(null);
                    Optional<AutomaticTranscriptionLabel> label = options.automaticTranscriptionLabel();
                    if (label.isPresent()) {
                        addLabel(pdf, label.get());
                    }
                    // Saving only after the producer and label edits ensures those edits are
                    // written into the file.
                    pdf.save(os);
                }
            }
        } catch (Exception e) {
            // The exception is logged and rethrown, so the info log below is reached only after a
            // successful save.
            log.error("Failed to write file.", e);
            throw e;
        }
        log.info("Exported document as pdf file.");
    }

    /**
     * Marks the given pdf document as an automatically generated transcript.
     *
     * <p>The label is written to the {@code Info} dictionary together with the IPTC digital
     * source type, and an XMP packet mirroring that information is attached to the document
     * catalog.</p>
     *
     * @param pdf   the pdf document.
     * @param label the label.
     * @throws IOException if the xmp packet could not be written.
     */
    static void addLabel(PDDocument pdf, AutomaticTranscriptionLabel label) throws IOException {
        PDDocumentInformation information = pdf.getDocumentInformation();
        // This Info dictionary is the object xmpOf reads, so the subject set here also becomes
        // dc:description in the XMP packet.
        information.setSubject(label.description());
        information.setCustomMetadataValue("DigitalSourceType",
                "http://cv.iptc.org/newscodes/digitalsourcetype/trainedAlgorithmicMedia");
        // Replaces whatever metadata stream the catalog held with the packet built from the
        // updated Info fields.
        pdf.getDocumentCatalog().setMetadata(xmpOf(pdf, information));
    }

    /**
     * Builds the xmp packet for the given document information, mirroring its fields into
     * the xmp schemas.
     *
     * @param pdf         the pdf document.
     * @param information the document information.
     * @return the xmp metadata stream.
     * @throws IOException if the xmp packet could not be serialized.
     */
    private static PDMetadata xmpOf(PDDocument pdf, PDDocumentInformation information) throws IOException {
        XMPMetadata xmp = XMPMetadata.createXMPMetadata();

        DublinCoreSchema dublinCore = xmp.createAndAddDublinCoreSchema();
        // Null Info fields are skipped, so absent entries leave the matching XMP property unset
        // rather than empty.
        setIfPresent(information.getTitle(), dublinCore::setTitle);
        setIfPresent(information.getAuthor(), dublinCore::addCreator);
        setIfPresent(information.getSubject(), dublinCore::setDescription);

        AdobePDFSchema pdfSchema = xmp.createAndAddAdobePDFSchema();
        setIfPresent(information.getProducer(), pdfSchema::setProducer);
        setIfPresent(information.getKeywords(), pdfSchema::setKeywords);

        XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
        setIfPresent(information.getCreator(), basic::setCreatorTool);
        setIfPresent(information.getCreationDate(), basic::setCreateDate);
        setIfPresent(information.getModificationDate(), basic::setModifyDate);

        // A generic schema under the IPTC extension namespace and prefix carries the same
        // DigitalSourceType URI written to the Info dictionary.
        XMPSchema iptc = new XMPSchema(xmp, IPTC_EXTENSION_NAMESPACE, IPTC_EXTENSION_PREFIX);
        iptc.setTextPropertyValue("DigitalSourceType",
                "http://cv.iptc.org/newscodes/digitalsourcetype/trainedAlgorithmicMedia");
        xmp.addSchema(iptc);

        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        try {
            // The third argument asks for the xpacket wrapper around the serialized XMP.
            new XmpSerializer().serialize(xmp, serialized, true);
        } catch (TransformerException e) {
            // The TransformerException is wrapped so that callers only have to handle IOException.
            throw new IOException("Could not write the XMP metadata.", e);
        }
        PDMetadata metadata = new PDMetadata(pdf);
        // The serialized bytes become the content of a new metadata stream owned by this document.
        metadata.importXMPMetadata(serialized.toByteArray());
        return metadata;
    }

    /**
     * Calls the setter only for non-null values, so a null Info field never reaches an XMP schema
     * setter.
     */
    private static <T> void setIfPresent(T value, Consumer<T> setter) {
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * Namespace and prefix of the IPTC extension schema that xmpOf builds.
     */
    static final String IPTC_EXTENSION_NAMESPACE = "http://iptc.org/std/Iptc4xmpExt/2008-02-29/";
    static final String IPTC_EXTENSION_PREFIX = "Iptc4xmpExt";
}
