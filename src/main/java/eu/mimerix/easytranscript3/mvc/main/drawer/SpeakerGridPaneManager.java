/*
 * Keeps a GridPane of speaker rows in the drawer, each row a name field and a delete button, with
 * the row's Speaker stored as the field's user data so handlers can read it back. Typing into the
 * last row appends a blank row, so a blank row normally stays at the end for entering a new
 * speaker. When a field loses focus, its name is saved through drawerService, or an emptied row is
 * deleted after a dialog. After an editor undo/redo, speakers found in the document but missing
 * from the transcript are added back and the grid is rebuilt, while the rebuilding flag stops the
 * focus handling from acting on the rows being removed. initialize must supply the grid before any
 * rows are added.
 */
package eu.mimerix.easytranscript3.mvc.main.drawer;

import com.jfoenix.controls.JFXTextField;

import eu.mimerix.easytranscript3.commons.fx.FXUiService;
import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.SVGPath;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class SpeakerGridPaneManager {

    private final MessageService messageService;

    private final FXUiService fxUiService;

    private final DrawerService drawerService;

    private final SpeakerService speakerService;

    private final SpeakerDeleteDialog speakerDeleteDialog;

    private final TranscriptTextArea transcriptTextArea;

    private final TranscriptService transcriptService;

    private final StatusService statusService;

    /**
     * Stays null until initialize is called; reconcileSpeakersFromDocument checks for this and
     * returns early.
     */
    private GridPane speakerGridPane;

    /**
     * Set while {@link #speakerGridPane} is rebuilt programmatically (for example on reconcile) so the per-row focus-loss
     * handling is skipped when rows are removed and focus moves to another field.
     */
    private boolean rebuilding = false;

    @PostConstruct
    void registerUndoRedoReconciliation() {
        // Any change of the property triggers reconciliation; the old and new values themselves
        // are not used.
        transcriptTextArea.getUndoRedoCompletedProperty().addListener((obs, oldValue, newValue) -> reconcileSpeakersFromDocument());
    }

    public void initialize(GridPane speakerGridPane) {
        this.speakerGridPane = speakerGridPane;
    }

    /**
     * Reconciles the speaker drawer after the editor performed an undo/redo.
     * <p>
     * Undo/redo can bring back speaker segments in the document whose speakers are no longer listed in the transcript.
     * Such speakers are added back to the transcript and the drawer, and the transcript is marked as unsaved.
     */
    void reconcileSpeakersFromDocument() {
        if (speakerGridPane == null) {
            return;
        }

        Transcript transcript = transcriptService.getCurrentTranscript();
        if (transcript == null) {
            return;
        }

        // Holds the UUID strings of speakers already listed in the transcript; speakers without a
        // UUID are skipped, so they can never match a document segment.
        Set<String> known = new HashSet<>();
        for (Speaker s : transcript.getSpeakers()) {
            if (s.getUuid() != null) {
                known.add(s.getUuid().toString());
            }
        }

        // putIfAbsent keeps the first name seen for each UUID, and the LinkedHashMap keeps
        // document order; for example, segments A "Anna " then A "Ann" give A -> "Anna".
        LinkedHashMap<String, String> documentSpeakers = new LinkedHashMap<>();
        for (SpeakerService.SegmentOccurrence occ : speakerService.getSegmentOccurrences()) {
            documentSpeakers.putIfAbsent(occ.segment().getUuid(), occ.segment().getRealText().stripTrailing());
        }

        List<Speaker> missing = new ArrayList<>();
        documentSpeakers.forEach((uuid, name) -> {
            if (!known.contains(uuid)) {
                // UUID.fromString throws IllegalArgumentException if a segment's UUID string is
                // not in UUID form.
                missing.add(new Speaker(name, UUID.fromString(uuid)));
            }
        });

        // When every document speaker is already known, the grid is not rebuilt and the saved
        // status is left unchanged.
        if (missing.isEmpty()) {
            return;
        }

        // Missing speakers go after the existing ones, so the current drawer order is kept.
        List<Speaker> reconciled = new ArrayList<>(transcript.getSpeakers());
        reconciled.addAll(missing);

        transcript.setSpeakers(new ArrayList<>(reconciled));
        rebuildSpeakerGrid(reconciled);
        statusService.setSaved(false);
        log.info("Reconciled {} speaker(s) back into the drawer after undo/redo.", missing.size());
    }

    private void rebuildSpeakerGrid(List<Speaker> speakers) {
        // The flag is set before clearing because removing the rows can move focus out of a field,
        // and its focus listener would otherwise save or delete speakers mid-rebuild; finally
        // resets it even if adding a row throws.
        rebuilding = true;
        try {
            speakerGridPane.getChildren().clear();
            speakers.forEach(this::addNewSpeaker);
            // Appends the blank row for entering a new speaker.
            addNewSpeaker(new Speaker());
        } finally {
            rebuilding = false;
        }
    }

    public void addNewSpeaker(Speaker speaker) {
        log.debug("Adding new speaker.");
        // Each call appends one row at the index equal to the current row count.
        final JFXTextField nameField = new JFXTextField(speaker.getText());
        nameField.setUserData(speaker);
        nameField.setPromptText(messageService.getLocaleBundle().getString("drawer.speaker"));
        nameField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Fires only when this field goes from empty to non-empty while it is the last row;
            // with rows 0 to 2, typing into row 2 (2 + 1 == 3) appends row 3.
            if (oldValue.isEmpty() && !newValue.isEmpty() && GridPane.getRowIndex(nameField) + 1 == fxUiService.getGridPaneRowCount(speakerGridPane)) {
                addNewSpeaker(new Speaker());
            }
        });

        final Button deleteButton = new Button();
        final SVGPath svgPath = new SVGPath();
        svgPath.setContent(
                "M9.05160734,0.162718455 C9.26856528,-0.054239485 9.62032361,-0.054239485 9.83728155,0.162718455 C10.034516,0.359952946 10.0524464,0.668592711 9.89107277,0.886082706 L9.83728155,0.948392656 L0.948392656,9.83728155 C0.731434716,10.0542395 0.379676395,10.0542395 0.162718455,9.83728155 C-0.0345160359,9.64004705 -0.0524464441,9.33140729 0.10892723,9.11391729 L0.162718455,9.05160734 L9.05160734,0.162718455 ZM9.05160734,0.162718455 C9.26856528,-0.054239485 9.62032361,-0.054239485 9.83728155,0.162718455 C10.034516,0.359952946 10.0524464,0.668592711 9.89107277,0.886082706 L9.83728155,0.948392656 L0.948392656,9.83728155 C0.731434716,10.0542395 0.379676395,10.0542395 0.162718455,9.83728155 C-0.0345160359,9.64004705 -0.0524464441,9.33140729 0.10892723,9.11391729 L0.162718455,9.05160734 L9.05160734,0.162718455 Z M0.162718455,0.162718455 C0.359952946,-0.0345160359 0.668592711,-0.0524464441 0.886082706,0.10892723 L0.948392656,0.162718455 L9.83728155,9.05160734 C10.0542395,9.26856528 10.0542395,9.62032361 9.83728155,9.83728155 C9.64004705,10.034516 9.33140729,10.0524464 9.11391729,9.89107277 L9.05160734,9.83728155 L0.162718455,0.948392656 C-0.054239485,0.731434716 -0.054239485,0.379676395 0.162718455,0.162718455 ZM0.162718455,0.162718455 C0.359952946,-0.0345160359 0.668592711,-0.0524464441 0.886082706,0.10892723 L0.948392656,0.162718455 L9.83728155,9.05160734 C10.0542395,9.26856528 10.0542395,9.62032361 9.83728155,9.83728155 C9.64004705,10.034516 9.33140729,10.0524464 9.11391729,9.89107277 L9.05160734,9.83728155 L0.162718455,0.948392656 C-0.054239485,0.731434716 -0.054239485,0.379676395 0.162718455,0.162718455 Z");
        svgPath.getStyleClass().add("delete-icon");
        deleteButton.setGraphic(svgPath);
        // The row index is read when the button is clicked, not when the row is created.
        deleteButton.setOnAction(event -> deleteSpeaker((Speaker) nameField.getUserData(), GridPane.getRowIndex(deleteButton)));

        speakerGridPane.addRow(fxUiService.getGridPaneRowCount(speakerGridPane), nameField, deleteButton);

        ChangeListener<Boolean> focusedListener = (observable, oldValue, newValue) -> {
            if (rebuilding) {
                return;
            }
            // Only the loss of focus is handled; gaining focus does nothing.
            if (Boolean.FALSE.equals(newValue)) {
                final Speaker speakerData = (Speaker) nameField.getUserData();
                // An emptied field asks to delete its speaker; if the deletion is refused or
                // cancelled, the stored name is put back in the field.
                if (nameField.getText().isEmpty()) {
                    var deleted = deleteSpeaker(speakerData, GridPane.getRowIndex(deleteButton));
                    if (!deleted) {
                        nameField.setText(speakerData.getName());
                    }
                } else {
                    // A blank row gets its UUID the first time it is given a name.
                    if (speakerData.getUuid() == null) {
                        speakerData.setUuid(UUID.randomUUID());
                    }

                    final String oldText = speakerData.getName();
                    speakerData.setName(nameField.getText());
                    drawerService.validateAndSaveSpeakers(speakerGridPane.getChildren());
                    // The document is updated only for a rename; a speaker that had no name before
                    // has no segments to update.
                    if (!oldText.isEmpty()) {
                        speakerService.updateSpeaker(speaker);
                    }
                }
            }
        };
        nameField.focusedProperty().addListener(focusedListener);
    }

    /**
     * Returns true only when the row was removed. Only rows above the last one may be deleted:
     * with a row count of 4, rows 0 to 2 qualify and row 3 does not.
     */
    private boolean deleteSpeaker(Speaker speaker, int rowIndex) {
        if (rowIndex < speakerGridPane.getRowCount() - 1) {
            List<Speaker> mergeTargets = collectOtherNamedSpeakers(speaker);
            Optional<SpeakerDeleteDialog.Choice> choice = speakerDeleteDialog.prompt(mergeTargets);
            // An empty Optional means the dialog was cancelled, so neither the document nor the
            // grid is changed.
            if (choice.isEmpty()) {
                return false;
            }
            // UNLINK turns the speaker's segments into plain text, DELETE_ALL removes them, and
            // MERGE reassigns them to the speaker chosen in the dialog.
            switch (choice.get().mode()) {
                case UNLINK -> speakerService.replaceSpeakerWithText(speaker);
                case DELETE_ALL -> speakerService.deleteAllSpeakerOccurrences(speaker);
                case MERGE -> speakerService.reassignSpeakerOccurrences(speaker, choice.get().mergeTarget());
            }

            fxUiService.deleteRow(speakerGridPane, rowIndex);
            // If the grid has been emptied, a blank row is added again.
            if (fxUiService.getGridPaneRowCount(speakerGridPane) == 0) {
                addNewSpeaker(new Speaker());
            }

            // The remaining rows are saved only after the row has been removed, so the deleted
            // speaker is left out.
            drawerService.validateAndSaveSpeakers(speakerGridPane.getChildren());
            return true;
        }
        return false;
    }

    /**
     * Collects all named speakers in the drawer except the given one, used as candidates for the delete/merge dialog.
     */
    private List<Speaker> collectOtherNamedSpeakers(Speaker exclude) {
        List<Speaker> others = new ArrayList<>();
        for (Node node : speakerGridPane.getChildren()) {
            // Keeps speaker fields with non-blank text whose UUID differs from the excluded one;
            // candidates without a UUID are always kept.
            if (node instanceof JFXTextField field && field.getUserData() instanceof Speaker candidate
                    && (candidate.getUuid() == null || !candidate.getUuid().equals(exclude.getUuid()))
                    && field.getText() != null && !field.getText().isBlank()) {
                others.add(candidate);
            }
        }
        return others;
    }

}
