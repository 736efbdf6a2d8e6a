/*
 * Writes a transcript as plain UTF-8 text with one line per paragraph, built by joining the real
 * text of each segment in order without separators or formatting.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.StyledDocument;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Order(6)
@Lazy
public class TXTExporter implements DocumentExporter {

    @Getter
    private final FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Text (*.txt)", "*.txt");

    /**
     * Every segment type contributes its real text, including timestamps and speakers. Files.write
     * creates or truncates the target and ends every line, including the last, with the platform
     * line separator, so an empty document yields an empty file.
     */
    @Override
    public void export(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> doc, Path file, ExportOptions options) throws IOException {
        log.debug("Exporting document as a txt file...");
        ArrayList<String> lines = new ArrayList<>();
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> p : doc.getParagraphs()) {
            StringBuilder s = new StringBuilder();
            for (AbstractSegment<?> seg : p.getSegments()) {
                s.append(seg.getRealText());
            }
            lines.add(s.toString());
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
        log.info("Exported document as txt file.");
    }
}
