package eu.mimerix.easytranscript3.commons.io.importers;

import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TextStyleService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;

import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.EmptyFileException;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Importer for docx files, turns docx into transcriptTextArea documents via {@link DocumentImporter}.
 *
 */
@Component
@Lazy
@Slf4j
public class DOCXImporter extends DocumentImporter {
    private final MessageService messageService;
    private final TranscriptService transcriptService;
    @Getter
    private FileChooser.ExtensionFilter filter;

    /**
     * The text style service goes to the base class, which keeps it for building styles.
     */
    public DOCXImporter(MessageService messageService, TextStyleService textStyleService, TranscriptService transcriptService) {
        super(textStyleService);
        this.messageService = messageService;
        this.transcriptService = transcriptService;
    }

    @PostConstruct
    public void setup() {
        // Built after injection because the label comes from the locale bundle of the message
        // service.
        filter = new FileChooser.ExtensionFilter(
                messageService.getLocaleBundle().getString("formats.docx") + " (*.docx)",
                "*.docx"
        );
    }

    /**
     * Imports a docx document - transcript.
     * @param file Input document
     * @param timestampFormat specified in the file type settings, to give type declaration to timestamps
     * @throws Exception If anything goes wrong during the import.
     */
    @Override
    public void importTranscript(Path file, String timestampFormat) throws Exception {
        log.debug("Importing docx file as a transcript document...");
        TimestampProcessor timestampProcessor = new TimestampProcessor(timestampFormat);
        Document document = createDocument();
        Element body = createCaseSensitiveElement("StyledDocument");

        document.appendChild(body);

        // Closing the POI document at the end of the block also releases the input stream it
        // holds.
        try (XWPFDocument xwpfDocument = new XWPFDocument(new FileInputStream(file.toFile()))) {
            for (XWPFParagraph paragraph : xwpfDocument.getParagraphs()) {
                Element para = createCaseSensitiveElement("Paragraph");
                body.appendChild(para);
                for (XWPFRun run : paragraph.getRuns()) {
                    // Defaults fill in whatever neither the run nor its style chain set.
                    ETStyle etStyle = textStyleService.getETStyleWithDefaults(getStyle(xwpfDocument, run));
                    String content = run.text();
                    if (content.isEmpty()) {
                        // Text is probably an emoji
                        log.debug("Run appears to be empty. Searching for emoji.");
                        // Such runs keep their character only in a w16se:symEx element, so the raw
                        // run XML is parsed to find it.
                        Document runXml = Jsoup.parse(run.getCTR().xmlText(), "", Parser.xmlParser());
                        Elements elements = runXml.getElementsByTag("w16se:symEx");
                        if (!elements.isEmpty()) {
                            log.debug("Found tag for emoji.");
                            Element symEx = elements.getFirst();
                            String font = symEx.attr("w16se:font");
                            if (!font.isEmpty()) {
                                etStyle.setFontFamily(font);
                            }
                            String codePointHex = symEx.attr("w16se:char");
                            try {
                                // The attribute holds a hexadecimal code point; for example
                                // "1F600" gives a surrogate pair as a two-char string.
                                content = new String(Character.toChars(Integer.parseInt(codePointHex, 16)));
                            } catch (NumberFormatException e) {
                                // The run is then imported with empty content.
                                log.warn("Apparently this run doesn't include emoji after all. " +
                                        "An invalid string was found for the assumed Unicode attribute.", e);
                            }
                        }
                    }
                    // Timestamps are recognised in the plain text by the processor built from the
                    // timestamp format set for the file type.
                    processText(para, content, etStyle, timestampProcessor);
                }
            }

            // Runs have been split by formatting only, so neighbouring runs with the same style
            // are merged here.
            optimize(document);

            // Save transcriptTextArea text
            log.debug("Creating transcriptTextArea document.");
            transcriptService.getCurrentTranscript().setDocument(documentToString(document));
        } catch (EmptyFileException e) {
            log.error("File seems to be empty.");
            // Low-level POI errors are turned into localized messages that can be shown to the
            // user.
            throw new IOException(messageService.getLocaleBundle().getString("problems.poiEmptyFile"));
        } catch (NotOfficeXmlFileException e) {
            log.error("File is not a valid docx document.");
            throw new IOException(messageService.getLocaleBundle().getString("problems.invalidPoiFile"));
        } catch (Exception e){
            log.error("Could not import docx document.");
            throw e;
        }

        log.info("Imported docx file as a transcript document.");
    }

    /**
     * <p>Creates a style based on the run given.</p>
     * @param doc The document containing the run
     * @param run The run to inspect
     * @return A finished style object
     */
    private ETStyle getStyle(XWPFDocument doc, XWPFRun run) {
        ETStyle etStyle = new ETStyle();
        etStyle.setBold(run.isBold());
        etStyle.setItalic(run.isItalic());
        etStyle.setUnderlined(run.getUnderline() != UnderlinePatterns.NONE);
        etStyle.setFontFamily(run.getFontFamily());

        Double fontSize = run.getFontSizeAsDouble();

        if (fontSize != null) {
            etStyle.setFontSize(fontSize.intValue());
        }

        // Missing font size or family is looked up along the chain of base styles.
        CTRPr rPr = run.getCTR().getRPr();
        // Only the first character style reference is followed.
        if (rPr != null && rPr.getRStyleArray().length > 0 && rPr.getRStyleArray(0) != null) {
            XWPFStyle style = doc.getStyles().getStyle(rPr.getRStyleArray(0).getVal());
            String styleId = style != null ? style.getStyleId() : null;
            while (styleId != null) {
                style = doc.getStyles().getStyle(styleId);
                if (style != null) {
                    // Values set directly on the run win; the style chain only fills in what is
                    // still empty.
                    if (etStyle.getFontSize().isEmpty()) {
                        int size = getFontSize(style.getCTStyle().getRPr());
                        if (size > -1) {
                            etStyle.setFontSize(size);
                        }
                    }
                    if (etStyle.getFontFamily().isEmpty()) {
                        String family = getFontFamily(style.getCTStyle().getRPr());
                        if (family != null) {
                            etStyle.setFontFamily(family);
                        }
                    }
                    // The search stops as soon as both values are known.
                    if (etStyle.getFontFamily().isPresent() && etStyle.getFontSize().isPresent()) {
                        return etStyle;
                    }
                    // Walks up to the base style; the chain ends when there is no base or when an
                    // id cannot be resolved.
                    styleId = style.getBasisStyleID();
                } else {
                    styleId = null;
                }
            }
        }

        return etStyle;
    }

    /**
     * <p>Fetches the font size from a run properties property container as integer.</p>
     * @param pr The run properties property container to use
     * @return The font size as integer or -1 for nothing found
     */
    private int getFontSize(CTRPr pr) {
        // Sizes are stored in half points, so they are divided by 2.
        if (pr != null && pr.getSzArray().length != 0) {
            // For example, a value of 24 half points gives 12 points; an odd value such as 23 is
            // rounded down to 11.
            return ((Number) pr.getSzArray(0).getVal()).intValue() / 2;
        }
        return -1;
    }

    /**
     * <p>Fetches the font family from a run properties property container as string.</p>
     * @param pr The run properties property container to use
     * @return The font family or {@code null} for nothing found
     */
    private String getFontFamily(CTRPr pr) {
        if (pr != null && pr.getRFontsArray().length != 0) {
            CTFonts fonts = pr.getRFontsArray(0);
            // Only the ASCII font slot is read, so fonts set only for other scripts are ignored.
            return fonts.getAscii();
        }
        return null;
    }

}
