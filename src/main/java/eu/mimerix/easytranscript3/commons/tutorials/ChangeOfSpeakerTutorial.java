package eu.mimerix.easytranscript3.commons.tutorials;

import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.Highlight;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialSection;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialStep;
import eu.mimerix.easytranscript3.mvc.main.drawer.DrawerController;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.MessageService;

import java.util.ResourceBundle;

import javafx.scene.Node;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Shown after the first change of speaker was inserted: points at the inserted speaker, then at
 * the drawer's change of speaker pane where the speakers are managed.
 */
@Component
@RequiredArgsConstructor
public class ChangeOfSpeakerTutorial implements Tutorial {

    private final MessageService messageService;
    private final SpeakerService speakerService;
    private final TranscriptTextArea transcriptTextArea;
    /**
     * Resolved through the provider at each use, so the drawer controller is looked up only when a
     * step runs.
     */
    private final ObjectProvider<DrawerController> drawerController;

    @Override
    public TutorialSection get() {
        final ResourceBundle bundle = messageService.getTutorialLocaleBundle();
        return new TutorialSection(
            new TutorialStep(
                TutorialStep.Content.of(bundle, "changeOfSpeakerTutorial.insertedSpeaker"),
                new Highlight(this::getInsertedSpeakerLabel)
            ),
            new TutorialStep(
                TutorialStep.Content.of(bundle, "changeOfSpeakerTutorial.drawer"),
                new Highlight(() -> drawerController.getObject().getChangeOfSpeakerTitledPane()),
                TutorialStep.FlowControl.builder()
                    // expanding the pane opens the drawer
                    .beforeShow(() -> drawerController.getObject().getChangeOfSpeakerTitledPane().setExpanded(true))
                    .build()
            )
        );
    }

    /**
     * The label of the last speaker segment ending at or before the caret, which is the one just
     * inserted, as the caret stays behind an inserted speaker; null if there is none.
     */
    private Node getInsertedSpeakerLabel() {
        final int caretPosition = transcriptTextArea.getCaretPosition();
        Node label = null;
        for (SpeakerService.SegmentOccurrence occurrence : speakerService.getSegmentOccurrences()) {
            // A segment ending exactly at the caret counts. The last match in the service's order
            // is kept.
            if (occurrence.end() <= caretPosition) {
                label = occurrence.segment().getLabel();
            }
        }
        // Null when no segment ends at or before the caret, so the step has nothing to highlight.
        return label;
    }
}
