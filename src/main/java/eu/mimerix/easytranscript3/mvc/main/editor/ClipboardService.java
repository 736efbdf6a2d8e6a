/*
 * Implements cut, copy and paste for the transcript text area. Copy and cut first check the user
 * license and show a dialog instead when it is invalid. Copy puts three forms of the selection on
 * the system clipboard: plain text with expanded segments, HTML built by the transcript service,
 * and the styled document encoded by the area's codecs. Paste lets the text area insert the
 * content, then adds qualifying words of the clipboard string to the current transcript's
 * autocompletion list.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.IndexRange;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.CaretSelectionBind;
import org.fxmisc.richtext.model.Codec;
import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.StyledDocument;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class ClipboardService {

    private final TranscriptTextArea textArea;
    private final LicenseService licenseService;
    private final ConfigurationService configurationService;
    private final LicenseValidationService licenseValidationService;
    private final TranscriptService transcriptService;

    public void cut() {
        if (!licenseValidationService.isUserLicenseValid()) {
            licenseService.showLicenseNotValidDialog(true);
            return;
        }
        // Copy must run before the deletion because it reads the selection from the area; copy
        // repeats the license check, which passes here since it was just checked.
        copy();
        textArea.deleteText(textArea.getSelection());
    }

    public void copy() {
        if (!licenseValidationService.isUserLicenseValid()) {
            licenseService.showLicenseNotValidDialog(true);
            return;
        }
        ClipboardContent content = new ClipboardContent();
        addDisplayedRawTextSelectionToClipboardContent(content);
        addDisplayedHtmlSelectionToClipboardContent(content);
        addEncodedStyledTextSelectionToClipboardText(content);
        Clipboard.getSystemClipboard().setContent(content);
    }

    public void paste() {
        textArea.paste();
        // JavaFX returns null when the clipboard holds no string, so only string content reaches
        // the autocompletion list.
        String string = getClipboardString();
        if (string != null) {
            String[] words = string.split(Transcript.wordSeparator.pattern());
            // Only words at least as long as the configured threshold are kept; a threshold of 3
            // keeps "the" but drops "an".
            transcriptService.getCurrentTranscript().getAutocompletionWords().addAll(Arrays.stream(words).filter(f -> f.length() >= configurationService.getConfiguration().getAutocompletionThreshold()).toList());
        }
    }

    protected String getClipboardString() {
        return Clipboard.getSystemClipboard().getString();
    }

    private void addDisplayedRawTextSelectionToClipboardContent(ClipboardContent content) {
        content.putString(getSelectedRawText());
    }

    private void addDisplayedHtmlSelectionToClipboardContent(ClipboardContent content) {
        String html = transcriptService.documentToHtml(transcriptService.getCurrentTranscript(), textArea.getDocument().subSequence(textArea.getSelection()));
        content.putHtml(html);
    }

    public void addEncodedStyledTextSelectionToClipboardText(ClipboardContent content) {
        IndexRange selection = textArea.getSelection();
        // Without style codecs no styled entry is added, and the clipboard still gets the plain
        // text and HTML.
        textArea.getStyleCodecs().ifPresent(codecs -> {
            Codec<StyledDocument<ParStyle, AbstractSegment<?>, TextStyle>> codec = ReadOnlyStyledDocument.codec(codecs._1, codecs._2, textArea.getSegOps());
            // The DataFormat constructor throws IllegalArgumentException for an identifier that is
            // already registered, so an existing format is looked up first and reused on later
            // copies.
            DataFormat format = Objects.requireNonNullElseGet(DataFormat.lookupMimeType(codec.getName()), () -> new DataFormat(codec.getName()));
            log.debug("Mimetype: {}", DataFormat.lookupMimeType(codec.getName()));
            StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> doc = textArea.subDocument(selection.getStart(), selection.getEnd());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            try {
                codec.encode(dos, doc);
                // The entry is added only after encoding finished; on an IOException the error is
                // logged and the clipboard keeps just the other formats.
                content.put(format, os.toByteArray());
            } catch (IOException e) {
                log.error("Codec error: Exception in encoding '{}'.", codec.getName(), e);
            }
        });
    }

    /**
     * Returns the selected Text with the timestamp suffixes and the speaker prefixes completely expanded.
     *
     * @return RawText for selection
     */
    private String getSelectedRawText() {
        CaretSelectionBind<ParStyle, AbstractSegment<?>, TextStyle> caretSelectionBind = textArea
                .getCaretSelectionBind();

        // Here we extract the paragraphs for the caret.
        List<Paragraph<ParStyle, AbstractSegment<?>, TextStyle>> paragraphs = textArea
                .getParagraphs()
                .subList(
                        caretSelectionBind.getStartParagraphIndex(),
                        caretSelectionBind.getEndParagraphIndex() + 1);


        //We count the chars in the selection, in order that we extract the chars from the right array.
        int realStartOffset = caretSelectionBind.getStartColumnPosition();
        // Positions from the caret count each non-styled segment by its displayed text;
        // realStartOffset and realEnd are shifted into the expanded text that is built below.
        int realEnd = caretSelectionBind.getEndPosition();
        // Running displayed length from the start of the first selected paragraph, including one
        // per line break.
        int lengthPos = 0;
        boolean reachedStart = false;
        StringBuilder paragraphsText = new StringBuilder();
        //We iterate the paragraphs
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> p : paragraphs) {
            for (AbstractSegment<?> s : p.getSegments()) {
                // Example: segments "ab", a non-styled segment showing "x" with real text "XYZW",
                // then "cd"; selecting "cd" gives start column 3, length 2, and start position 3
                // in the first paragraph.
                lengthPos += s.getText().length();
                //If it is not a styled text segment we must add the length that we do not select
                if (!(s instanceof StyledTextSegment)) {
                    //If we did not reach the start, the segment is left of the selection
                    if (!reachedStart && lengthPos <= caretSelectionBind.getStartColumnPosition()) {
                        // The code treats a non-styled segment as one displayed character, so the
                        // extra real length is added. In the example realStartOffset becomes 3 + 3
                        // = 6.
                        realStartOffset += s.getRealText().length() - 1;
                    }
                    //Every expanded segment that starts before the selection end moves the end
                    if (lengthPos - s.getText().length() < caretSelectionBind.getStartColumnPosition() + caretSelectionBind.getLength()) {
                        // In the example the segment starts at 2, which is before 3 + 2, so
                        // realEnd becomes 5 + 3 = 8.
                        realEnd += s.getRealText().length() - 1;
                    }
                }
                //We have reached the start.
                if (lengthPos > caretSelectionBind.getStartColumnPosition()) {
                    reachedStart = true;
                }
                log.debug("Segment class: {}, RealText: '{}'", s.getClass().getSimpleName(), s.getRealText());
                // Whole segments are appended, so the text starts at the paragraph start and is
                // trimmed afterwards.
                paragraphsText.append(s.getRealText());
                //We have reached the end
                if (lengthPos > caretSelectionBind.getStartColumnPosition() + caretSelectionBind.getLength()) {
                    // Only the inner loop ends here; the outer loop still appends the line break,
                    // and the sublist already ends at the last selected paragraph.
                    break;
                }
            }
            paragraphsText.append("\n");
            // Counts the line break, matching how the selection length counts characters across
            // paragraphs.
            lengthPos++;
        }

        // Start in document coordinates; only its difference from realEnd is used. In the example
        // realStart = 3 + 3 = 6 and distance = 8 − 6 = 2.
        int realStart = caretSelectionBind.getStartPosition() + (realStartOffset - caretSelectionBind.getStartColumnPosition());
        int distance = realEnd - realStart;

        String text = paragraphsText.toString();
        log.debug("Full text: '{}'", text);
        log.debug("RealStartOffset: {}, Distance: {}", realStartOffset, distance);
        // In the example the text is "abXYZWcd\n", so cutting at offset 6 leaves "cd\n".
        text = text.substring(realStartOffset);
        // Math.min keeps substring in bounds when distance exceeds the rest; the example yields
        // "cd".
        text = text.substring(0, Math.min(text.length(), distance));
        return text;
    }

}
