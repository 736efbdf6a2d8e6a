/*
 * Decides whether an export should carry an automatic-transcription label and builds its localized
 * text. Provenance recorded on the transcript takes precedence and can name the engine. Without
 * it, word timing or low-confidence segments in the editor document count as evidence of automatic
 * output and give the engine-less wording.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceSegment;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AsrEngine;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptionProvenance;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.service.MessageService;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class AutomaticTranscriptionLabeler {

    private final MessageService messageService;

    public AutomaticTranscriptionLabeler(MessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * Empty only when there is no provenance, including a null transcript, and no timed or
     * low-confidence segment. Provenance without a known engine still yields a label, with the
     * engine-less text.
     */
    public Optional<AutomaticTranscriptionLabel> labelFor(Transcript transcript,
            StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document) {
        AutomaticTranscriptionProvenance provenance = transcript == null ? null : transcript.getAutomaticTranscription();
        if (provenance != null) {
            return Optional.of(label(provenance.knownEngine()));
        }
        if (hasWordTiming(document)) {
            return Optional.of(label(Optional.empty()));
        }
        return Optional.empty();
    }

    /**
     * With an engine, its enum name forms the key "asrEngine.<NAME>", and that text fills the
     * placeholder of the "exportLabel.automaticTranscription" pattern through MessageFormat. A
     * missing key throws MissingResourceException.
     */
    private AutomaticTranscriptionLabel label(Optional<AsrEngine> engine) {
        ResourceBundle bundle = messageService.getLocaleBundle();
        String description = engine
                .map(e -> MessageFormat.format(bundle.getString("exportLabel.automaticTranscription"),
                        bundle.getString("asrEngine." + e.name())))
                .orElseGet(() -> bundle.getString("exportLabel.automaticTranscriptionWithoutEngine"));
        return new AutomaticTranscriptionLabel(description);
    }

    /**
     * Stops at the first matching segment; a null document or one without such segments gives
     * false.
     */
    static boolean hasWordTiming(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document) {
        if (document == null) {
            return false;
        }
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph : document.getParagraphs()) {
            for (StyledSegment<AbstractSegment<?>, TextStyle> segment : paragraph.getStyledSegments()) {
                if (segment.getSegment() instanceof LowConfidenceSegment
                        || segment.getStyle().wordOnsetMsOptional.isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }
}
