/*
 * Lets the user pick a speaker for a speaker segment of the transcript. A ShowSpeakerPopupEvent
 * fills the list with its suggested speakers and opens the popup at the segment's label, or near
 * the caret when there is no label. On selection, insert finds the stored segment in the current
 * paragraph, puts the caret after it, deletes the character before the caret and passes the
 * speaker to the speaker service.
 */
package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.fx.SpeakerListCell;
import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.StyledSegment;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * A popup that shows the available speakers for a given segment.
 */
@Slf4j
@Component
public class SpeakerPopup extends AbstractPopup<Speaker, SpeakerSegment> {
    @Getter
    private final SpeakerService speakerService;
    private final GuiStateService guiStateService;

    /**
     * Segment from the latest show call; insert locates it in the paragraph by comparing labels.
     */
    SpeakerSegment speakerSegment = null;

    public SpeakerPopup(SpeakerService speakerService, TranscriptTextArea transcriptTextArea, GuiStateService guiStateService) {
        super(transcriptTextArea);
        this.speakerService = speakerService;
        this.guiStateService = guiStateService;
    }

    @PostConstruct
    public void init() {
        listView.setCellFactory(view -> new SpeakerListCell());
    }

    @EventListener
    public void handleShowRequest(ShowSpeakerPopupEvent event) {
        setSpeakers(event.suggestedSpeakers());
        show(event.segment());
    }

    @Override
    public void show(SpeakerSegment speakerSegment) {
        // Positioning and showing are deferred to the JavaFX application thread, so the segment is
        // stored only when that runs.
        Platform.runLater(() -> {
            this.speakerSegment = speakerSegment;

            // if a speaker label is already there, the popup position is tied to the label and not the text area
            if (speakerSegment.getLabel() != null) {
                Bounds labelBounds = speakerSegment.getLabel().localToScreen(speakerSegment.getLabel().getBoundsInLocal());

                double x = 0;
                double y = 0;

                // Without screen bounds for the label, the popup falls back to screen position
                // 0,0.
                if (labelBounds != null) {
                    x = labelBounds.getMinX();
                    y = labelBounds.getMaxY();
                }

                showAt(guiStateService.getController(), x, y);
                return;
            }

            TranscriptTextArea textArea = getTranscriptTextArea();
            Optional<Bounds> caretBounds = textArea.getCaretBounds();
            // The fallback is the text area's top-left corner on screen, replaced by the caret's
            // bottom-right corner when caret bounds exist.
            Bounds boundsOfTextArea = textArea.localToScreen(textArea.getBoundsInLocal());
            double x = boundsOfTextArea.getMinX();
            double y = boundsOfTextArea.getMinY();

            if (caretBounds.isPresent()) {
                x = caretBounds.get().getMaxX();
                y = caretBounds.get().getMaxY();
            }

            showAt(guiStateService.getController(), x, y);
        });
    }

    public void setSpeakers(List<Speaker> speakers) {
        listView.setItems(FXCollections.observableArrayList(speakers));
    }

    @Override
    void insert(Speaker value) {
        int pos = 0;
        List<StyledSegment<AbstractSegment<?>, TextStyle>> styledSegments = getTranscriptTextArea().getParagraph(getTranscriptTextArea().getCurrentParagraph()).getStyledSegments();
        // Sums segment lengths up to and including the first speaker segment whose label is the
        // same object as the stored one, giving that segment's end offset in the paragraph; with
        // no match, pos ends as the paragraph length.
        for (StyledSegment<AbstractSegment<?>, TextStyle> s : styledSegments) {
            pos += s.getSegment().length();

            if (s.getSegment() instanceof SpeakerSegment speakerSeg && speakerSeg.getLabel() == speakerSegment.getLabel()) {
                break;
            }
        }

        // Example: segments of length 5, 1 and 7 with the match second give pos 6; at caret column
        // 10, moveBy is -4 and the caret lands at column 6.
        int moveBy = pos - getTranscriptTextArea().getCaretColumn();
        getTranscriptTextArea().moveTo(getTranscriptTextArea().getCaretPosition() + moveBy);

        // Blocking undo merging before and after keeps this edit from merging with the edits
        // around it in the undo history.
        getTranscriptTextArea().getUndoManager().preventMerge();
        getTranscriptTextArea().deletePreviousChar();

        speakerService.insertSpeaker(value, false);

        getTranscriptTextArea().getUndoManager().preventMerge();
    }
}
