/*
 * Creates a manually written transcript. prepareTranscript validates the media file and the target
 * folder, then fills the current Transcript held by TranscriptService. saveAndOpen writes an empty
 * styled document through SaveTranscriptService and opens the saved file on the FX thread.
 * prepareTranscript must run first, because saveAndOpen expects a transcript whose location is
 * set.
 */
package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.io.SaveKind;
import eu.mimerix.easytranscript3.commons.io.SaveRequest;
import eu.mimerix.easytranscript3.commons.io.SaveTranscriptService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class ManualTranscriptCreator {

    private final TranscriptService transcriptService;
    private final JobCreationService jobCreationService;
    private final StatusService statusService;
    private final SaveTranscriptService saveTranscriptService;
    private final LoadTranscriptService loadTranscriptService;
    private final DocumentSerializer documentSerializer;

    public Optional<Transcript> prepareTranscript(String mediaPath, String transcriptPath) {
        // The current transcript is replaced before validation. A failed check therefore still
        // leaves a fresh, empty Transcript as current.
        transcriptService.setCurrentTranscript(new Transcript());
        Path media = Path.of(mediaPath);
        // Media is checked first. If it is missing, the folder is not checked and only one dialog
        // appears.
        if (jobCreationService.mediaFileDoesNotExist(media)) {
            return Optional.empty();
        }
        Path transcript = Path.of(transcriptPath);
        if (jobCreationService.isTranscriptLocationNotWritable(transcript.getParent())) {
            return Optional.empty();
        }

        Transcript current = transcriptService.getCurrentTranscript();
        current.setMediaLocation(media);
        current.setTranscriptLocation(transcript);
        return Optional.of(current);
    }

    /**
     * Writes the new, empty transcript content via {@link SaveTranscriptService} and,
     * once saved, opens it for editing. The completion is handled on the FX thread.
     */
    public void saveAndOpen(Transcript transcript, TranscriptTextArea transcriptTextArea,
                            ExceptionAlert exceptionAlert, Runnable onComplete) {
        log.debug("Creating new Transcript ...");
        statusService.setShowProgressForSaving(true);

        // The empty string is styled with the text area's initial paragraph and text styles, so
        // the opened document starts with them.
        String document = documentSerializer.serializeContent(ReadOnlyStyledDocument.fromString("",
                transcriptTextArea.getInitialParagraphStyle(),
                transcriptTextArea.getInitialTextStyle(),
                TranscriptTextArea.STYLED_TEXT_OPS));

        // Using Platform::runLater as the executor runs the completion callback on the FX thread.
        saveTranscriptService.submit(new SaveRequest(transcript, document, SaveKind.FULL, true))
                .whenCompleteAsync((saved, error) ->
                        onSaveComplete(transcript, saved, error, exceptionAlert, onComplete), Platform::runLater);
    }

    void onSaveComplete(Transcript transcript, Boolean saved, Throwable error,
                        ExceptionAlert exceptionAlert, Runnable onComplete) {
        statusService.setShowProgressForSaving(false);
        if (error != null) {
            // Saving failed; show the error and don't open the transcript.
            log.error("Failed to save", error);
            exceptionAlert.showModal();
            return;
        }
        // The file is opened whenever it exists, whatever the value of saved. If it is missing and
        // saved is TRUE, the alert is shown. If it is missing and saved is false or null, nothing
        // is shown. onComplete runs on both non-error paths but not after an error.
        if (Files.exists(transcript.getTranscriptLocation())) {
            loadTranscriptService.openTranscript(transcript.getTranscriptLocation());
        } else if (Boolean.TRUE.equals(saved)) {
            log.error("Newly created transcript does not exist.");
            exceptionAlert.showModal();
        }
        onComplete.run();
    }

}
