package eu.mimerix.easytranscript3.networking.automatictranscription.listener;

import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTEvent;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDialogService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDownloadService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTUploadService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTWebSocketService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;

import java.nio.file.Path;

import javafx.scene.control.ButtonType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;
import org.springframework.statemachine.state.State;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;

/**
 * Starts the work of each phase of the automatic transcription when the state machine enters it:
 * the upload, the live status connection while the server transcribes, the download, and the
 * question whether to open the downloaded transcript. A reset (or failure) cancels all requests
 * still running. Runs on the thread that sent the event.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class STTStateListener extends StateMachineListenerAdapter<STTState, STTEvent> {

    private final STTStatusService statusService;
    private final STTUploadService uploadService;
    private final STTWebSocketService webSocketService;
    private final STTDownloadService downloadService;
    private final STTDialogService dialogService;
    private final AutomaticTranscriptService automaticTranscriptService;
    /** Looked up when needed: the loader depends on most of the editor. */
    private final ObjectProvider<LoadTranscriptService> loadTranscriptService;

    @Override
    public void stateChanged(State<STTState, STTEvent> from, State<STTState, STTEvent> to) {
        // The initial state is entered once on start, without a previous state; nothing to do then.
        if (from == null || to == null) {
            return;
        }
        log.debug("Automatic transcription switched from {} to {}.", from.getId(), to.getId());
        switch (to.getId()) {
            case UPLOADING -> {
                // Each phase starts with fresh statistics, so the progress shown covers only the
                // current transfer.
                statusService.getTransferProgressInfo().resetStats();
                uploadService.handleUploadingPhase();
            }
            case GENERATING -> {
                // The completed list now counts the files the server has transcribed.
                statusService.getTransferProgressInfo().resetStats();
                webSocketService.handleGeneratingPhase();
            }
            case DOWNLOADING -> {
                statusService.getTransferProgressInfo().resetStats();
                downloadService.handleDownloadingPhase();
            }
            case SUCCESS -> offerToOpenTranscript();
            // Both a reset and a failure stop any upload, status connection or download still
            // running.
            case IDLE, FAILED -> cancelOngoingRequests();
        }
    }

    /**
     * Asks whether to open the downloaded transcript. Only YES opens it, through the close guard
     * of the loader; any other answer leaves it closed.
     */
    private void offerToOpenTranscript() {
        // Read now: the process is reset right after the download finished.
        Path transcript = automaticTranscriptService.getCurrentInfo().getTranscriptLocation();
        // The answer arrives later, which is why the location is captured before the dialog is
        // shown.
        dialogService.showSuccessfulDownloadDialog().subscribe(buttonType -> {
            if (ButtonType.YES.equals(buttonType)) {
                log.debug("Opening downloaded transcript {} ...", transcript);
                // The loader is resolved only at this point, once the user has chosen to open the
                // transcript.
                loadTranscriptService.getObject().openTranscriptWithCloseGuard(transcript);
            }
        });
    }

    /**
     * Disposes each running request and drops it from the shared list, so the next process starts
     * without leftovers.
     */
    private void cancelOngoingRequests() {
        for (Disposable request : statusService.getOngoingRequests()) {
            request.dispose();
            statusService.getOngoingRequests().remove(request);
        }
    }
}
