package eu.mimerix.easytranscript3.commons.io.importers;

import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TextStyleService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Importer for plain text files, one paragraph per line, in the default style. It is also the
 * fallback for files no other importer reads.
 */
@Component
@Lazy
@Slf4j
public class TXTImporter extends DocumentImporter {
    private final MessageService messageService;
    private final TranscriptService transcriptService;
    @Getter
    private FileChooser.ExtensionFilter filter;

    /**
     * The text style service goes to DocumentImporter, which builds the paragraphs in processText.
     */
    public TXTImporter(MessageService messageService, TextStyleService textStyleService, TranscriptService transcriptService) {
        super(textStyleService);
        this.messageService = messageService;
        this.transcriptService = transcriptService;
    }

    /**
     * Built after injection because the description comes from the locale bundle.
     */
    @PostConstruct
    public void setup() {
        filter = new FileChooser.ExtensionFilter(
                messageService.getLocaleBundle().getString("formats.txt") + " (*.txt)",
                "*.txt"
        );
    }

    /**
     * Imports a text file as a transcript document, read as UTF-8 or, failing that, ISO 8859-1.
     *
     * @param file            the text file.
     * @param timestampFormat the pattern of the timestamps in the text; empty to import none.
     * @throws NothingToImportException if the file holds nothing but white space.
     * @throws IOException              if the file could not be read.
     */
    @Override
    public void importTranscript(Path file, String timestampFormat) throws IOException {
        log.debug("Importing txt file as a transcript document...");
        String text;
        try {
            // readString throws CharacterCodingException on malformed UTF-8. ISO 8859-1 maps every
            // byte, so the retry cannot fail on encoding.
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (CharacterCodingException e) {
            log.warn("Could not read txt file with UTF 8. Trying ISO 8859-1.");
            text = Files.readString(file, StandardCharsets.ISO_8859_1);
        }
        // Checked before building, so a blank file gives the localized message instead of a
        // document of empty paragraphs.
        if (text.isBlank()) {
            throw new NothingToImportException(messageService.getLocaleBundle().getString("importScreen.nothingToImport"));
        }
        TimestampProcessor timestampProcessor = new TimestampProcessor(timestampFormat);
        Document document = createDocument();
        Element body = createCaseSensitiveElement("StyledDocument");
        document.appendChild(body);
        // Plain text carries no formatting, so every line shares one default style.
        ETStyle etStyle = new ETStyle();
        // \R splits on \n, \r\n and \r alike. The limit -1 keeps trailing empty strings, so a
        // final line break yields one last empty paragraph.
        for (String line : text.split("\\R", -1)) {
            Element para = createCaseSensitiveElement("Paragraph");
            body.appendChild(para);
            processText(para, line, etStyle, timestampProcessor);
        }
        optimize(document);
        transcriptService.getCurrentTranscript().setDocument(documentToString(document));
        log.info("Imported txt file as a transcript document.");
    }
}
