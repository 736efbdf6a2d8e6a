package eu.mimerix.easytranscript3.commons.io.exporters;

import com.tutego.jrtf.Rtf;
import com.tutego.jrtf.RtfDocfmt;
import com.tutego.jrtf.RtfHeader;
import com.tutego.jrtf.RtfPara;
import com.tutego.jrtf.RtfSectionFormatAndHeaderFooter;
import com.tutego.jrtf.RtfText;
import com.tutego.jrtf.RtfTextPara;
import com.tutego.jrtf.RtfUnit;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Exports documents to rtf files.
 *
 * @see DocumentExporter
 */
@Component
@Order(2)
@Lazy
@Slf4j
public class RTFExporter implements DocumentExporter {

    /**
     * extension filter of this exporter.
     */
    @Getter
    private final FileChooser.ExtensionFilter filter =
            new FileChooser.ExtensionFilter("Rich-Text-Format (*.rtf)", "*.rtf");

    /**
     * resets all section properties; the line numbering keywords are inserted after it.
     */
    private static final String SECTION_RESET = "\\sectd";

    /**
     * page width keyword; the style sheet and the label are inserted before it.
     */
    private static final String PAPER_WIDTH = "\\paperw";

    /**
     * Numbers every line, 360 twips away from the text, continuously across pages
     * (see {@link #withLineNumbering(String)}).
     */
    private static final String LINE_NUMBERING = "\\linemod1\\linex360\\linecont ";

    private final ConfigurationService configurationService;

    public RTFExporter(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean supportsNumbering() {
        // Both numbering modes are handled: PARAGRAPHS while building paragraphs, LINES by
        // patching the serialized output.
        return true;
    }

    @Override
    public void export(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document, Path out,
                       ExportOptions options)
            throws Exception {
        ExportNumbering numbering = options.numbering();
        log.debug("Exporting document as a rtf file (numbering: {})...", numbering);
        int i = 0;
        log.debug("Processing paragraphs of document...");
        Rtf rtf = Rtf.rtf();
        ArrayList<String> fontNames = new ArrayList<>();
        List<RtfTextPara> paragraphs = new ArrayList<>();
        // The column width depends on the paragraph count, so wider numbers get a wider hanging
        // indent; it is computed once for all paragraphs.
        int numberColumnTwips = ExportLayout.numberColumnTwips(document.getParagraphs().size(),
                configurationService.getConfiguration().getFormattingSize());
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> documentParagraph : document.getParagraphs()) {
            // i is zero-based here, while the printed paragraph number is i + 1.
            log.debug("Processing paragraph {} of {}", i, document.getParagraphs().size() - 1);
            List<RtfText> textSegments = processParagraph(fontNames, documentParagraph);
            // With PARAGRAPHS each paragraph gets its own number; otherwise it is written as plain
            // text segments.
            paragraphs.add(numbering == ExportNumbering.PARAGRAPHS
                    ? numberedParagraph(fontNames, textSegments, i + 1, numberColumnTwips)
                    : RtfPara.pard(textSegments.toArray(new RtfText[0])));
            i++;
        }
        String defaultFont = ExportLayout.defaultFontFamily(configurationService.getConfiguration());
        // Line numbers use the default font, so it has to be in the font table even if no segment
        // uses it; its index is what withLineNumberStyle receives.
        if (numbering == ExportNumbering.LINES && !fontNames.contains(defaultFont)) {
            fontNames.add(defaultFont);
        }
        List<RtfHeader> headerFonts = new ArrayList<>();
        // The font number is the list index, which matches the indexOf lookups in processSegment
        // and numberedParagraph; fonts are only ever appended, so indices stay stable.
        for (int fontNo = 0; fontNo < fontNames.size(); fontNo++) {
            headerFonts.add(RtfHeader.font(fontNames.get(fontNo)).at(fontNo));
        }
        // A4 in twips, 11906 by 16838, with 1417 twips (about 2.5 cm) on top, left and right and
        // 1134 (about 2 cm) at the bottom.
        rtf = rtf.header(headerFonts.toArray(new RtfHeader[0]))
                .documentFormatting(
                        RtfDocfmt.paper(11906.0, 16838.0, RtfUnit.TWIPS),
                        RtfDocfmt.topMargin(1417.0, RtfUnit.TWIPS),
                        RtfDocfmt.rightMargin(1417.0, RtfUnit.TWIPS),
                        RtfDocfmt.bottomMargin(1134.0, RtfUnit.TWIPS),
                        RtfDocfmt.leftMargin(1417.0, RtfUnit.TWIPS)
                ).section(numbering == ExportNumbering.LINES
                                ? RtfSectionFormatAndHeaderFooter.reset()
                                : null,
                        paragraphs.toArray(new RtfPara[0]));
        log.debug("Processed document. Writing to disk ...");
        Optional<AutomaticTranscriptionLabel> label = options.automaticTranscriptionLabel();
        try (FileWriter writer = new FileWriter(out.toFile(), StandardCharsets.UTF_8)) {
            // Without line numbering or a label the rtf is streamed straight to the file;
            // otherwise it is built as a string so keywords can be inserted.
            if (numbering != ExportNumbering.LINES && label.isEmpty()) {
                rtf.out(writer);
            } else {
                String output = rtf.out().toString();
                if (numbering == ExportNumbering.LINES) {
                    // Line numbering must be inserted before the style sheet and the label; each
                    // insertion searches the string again, so the order only changes where text
                    // lands.
                    output = withLineNumbering(output);
                    output = withLineNumberStyle(output, fontNames.indexOf(defaultFont),
                            configurationService.getConfiguration().getFormattingSize() * 2);
                }
                if (label.isPresent()) {
                    output = withLabel(output, label.get());
                }
                writer.write(output);
            }
        } catch (Exception e) {
            log.error("Failed to write rtf to disk.", e);
            throw e;
        }
        log.info("Exported document as rtf file.");
    }

    /**
     * Injects the automatic line numbering into the serialized rtf document,
     * right after the section reset.
     *
     * @param rtf the serialized rtf document.
     * @return the rtf document with line numbering.
     */
    static String withLineNumbering(String rtf) {
        // Only the first \sectd is used; with a single section it is the one created by reset().
        int reset = rtf.indexOf(SECTION_RESET);
        if (reset < 0) {
            throw new IllegalStateException("RTF output has no section reset to add line numbering to.");
        }
        int afterReset = reset + SECTION_RESET.length();
        // The trailing space in LINE_NUMBERING ends the last keyword so it does not run into the
        // following text.
        return rtf.substring(0, afterReset) + LINE_NUMBERING + rtf.substring(afterReset);
    }

    /**
     * Declares the character style of the line numbers (see
     * {@link #withLineNumbering(String)}).
     *
     * @param rtf       the serialized rtf document.
     * @param fontIndex the index of the document font in the font table.
     * @param halfPoints the font size in half points of rtf.
     * @return the rtf document with the character style.
     */
    static String withLineNumberStyle(String rtf, int fontIndex, int halfPoints) {
        // The style sheet is placed before the first \paperw, that is after the font table and
        // before document formatting.
        int pageFormat = rtf.indexOf(PAPER_WIDTH);
        if (pageFormat < 0) {
            throw new IllegalStateException("RTF output has no page format to add the style sheet before.");
        }
        // The style is numbered cs15 and named "line number"; fontIndex must be a valid font table
        // index, which it is only when the default font was added.
        String styleSheet = "{\\stylesheet{\\*\\cs15\\additive\\f" + fontIndex
                + "\\fs" + halfPoints + " line number;}}\n";
        return rtf.substring(0, pageFormat) + styleSheet + rtf.substring(pageFormat);
    }

    /**
     * Marks the given rtf document as an automatically generated transcript.
     *
     * <p>The label is added as the document comment of an RTF information group, and the
     * IPTC digital source type as a user property, both before the page format.</p>
     *
     * @param rtf   the serialized rtf document.
     * @param label the label.
     * @return the rtf document with the label.
     */
    static String withLabel(String rtf, AutomaticTranscriptionLabel label) {
        // When both are inserted, the label goes just before \paperw, after the style sheet
        // inserted earlier, because both use the same anchor.
        int pageFormat = rtf.indexOf(PAPER_WIDTH);
        if (pageFormat < 0) {
            throw new IllegalStateException("RTF output has no page format to add the label before.");
        }
        String info = "{\\info{\\doccomm " + escape(label.description()) + "}}"
                + "{\\*\\userprops{\\propname DigitalSourceType}\\proptype30"
                + "{\\staticval " + escape("http://cv.iptc.org/newscodes/digitalsourcetype/trainedAlgorithmicMedia")
                + "}}\n";
        return rtf.substring(0, pageFormat) + info + rtf.substring(pageFormat);
    }

    /**
     * Escapes the given text for use in RTF.
     *
     * @param text the text.
     * @return the escaped text.
     */
    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Backslash and braces are rtf control characters and have to be escaped to stay
            // literal text.
            if (c == '\\' || c == '{' || c == '}') {
                escaped.append('\\').append(c);
            } else if (c > 0x7F) {
                escaped.append("\\u").append((short) c).append('?');
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Creates a paragraph that starts with its number followed by a tab, with a hanging
     * indent of the number column (see
     * {@linkplain ExportLayout#numberColumnTwips(int, int) column size}).
     *
     * @param fontNames            the font names of the document.
     * @param textSegments         the text segments of the paragraph.
     * @param number               the paragraph number.
     * @param numberColumnTwips    the size of the number column.
     * @return the rtf paragraph.
     */
    private RtfTextPara numberedParagraph(ArrayList<String> fontNames, List<RtfText> textSegments, int number,
                                          int numberColumnTwips) {
        String fontFamily = ExportLayout.defaultFontFamily(configurationService.getConfiguration());
        if (!fontNames.contains(fontFamily)) {
            fontNames.add(fontFamily);
        }
        // Points are converted to half points, the unit rtf uses for font sizes.
        int fontSize = configurationService.getConfiguration().getFormattingSize() * 2;
        // Both are added at the front, the tab first, so the final order is number, tab, text;
        // this changes the list passed in by the caller.
        textSegments.addFirst(RtfText.tab());
        textSegments.addFirst(RtfText.font(fontNames.indexOf(fontFamily),
                RtfText.fontSize(fontSize, RtfText.text(Integer.toString(number)))));
        // The negative first line indent is equal to the left indent, so the number starts at the
        // margin and the tab stop at the column width puts the text in line with the wrapped
        // lines.
        return RtfPara.pard(textSegments.toArray(new RtfText[0]))
                .indentLeft(numberColumnTwips, RtfUnit.TWIPS)
                .indentFirstLine(-numberColumnTwips, RtfUnit.TWIPS)
                .tab(numberColumnTwips, RtfUnit.TWIPS);
    }

    /**
     * Processes a paragraph.
     *
     * @param fontNames           the font names of the document.
     * @param documentParagraph   the paragraph.
     * @return the text segments.
     */
    @NotNull
    private List<RtfText> processParagraph(ArrayList<String> fontNames, Paragraph<ParStyle,
            AbstractSegment<?>, TextStyle> documentParagraph) {
        int j = 0;
        List<RtfText> textSegments = new ArrayList<>();
        for (StyledSegment<AbstractSegment<?>, TextStyle> styledSegment : documentParagraph.getStyledSegments()) {
            log.debug("Processing text segment {} of {}", j, documentParagraph.getStyledSegments().size() - 1);
            RtfText rtfText = processSegment(fontNames, styledSegment);
            textSegments.add(rtfText);
            j++;
        }
        return textSegments;
    }

    /**
     * Processes a text segment.
     *
     * @param fontNames      the font names of the document.
     * @param styledSegment  the text segment.
     * @return the rtf text.
     */
    private RtfText processSegment(ArrayList<String> fontNames,
            StyledSegment<AbstractSegment<?>, TextStyle> styledSegment) {
        AbstractSegment<?> segment = styledSegment.getSegment();
        // Style attributes that are not set count as off, and a missing size or font falls back to
        // the configuration.
        boolean bold = styledSegment.getStyle().boldOptional.orElse(false);
        boolean italic = styledSegment.getStyle().italicOptional.orElse(false);
        boolean underlined = styledSegment.getStyle().underlineOptional.orElse(false);
        int fontSize = styledSegment.getStyle().fontSizeOptional.orElse(
                configurationService.getConfiguration().getFormattingSize()) * 2;
        String fontFamily = styledSegment.getStyle().fontFamilyOptional.orElse(
                configurationService.getConfiguration().getFormattingFont());
        // Quotes are removed from the family name, which may hold them in the style, so that the
        // font table gets a bare name and lookups by name match.
        fontFamily = fontFamily.replace("\"", "");
        if (!fontNames.contains(fontFamily)) {
            fontNames.add(fontFamily);
        }
        int fontIndex = fontNames.indexOf(fontFamily);
        RtfText rtfText = RtfText.text(segment.getRealText());
        if (bold) {
            rtfText = RtfText.bold(rtfText);
        }
        if (italic) {
            rtfText = RtfText.italic(rtfText);
        }
        if (underlined) {
            rtfText = RtfText.underline(rtfText);
        }
        // Size and font wrap the segment last, outside bold, italic and underline.
        rtfText = RtfText.fontSize(fontSize, rtfText);
        rtfText = RtfText.font(fontIndex, rtfText);
        return rtfText;
    }
}
