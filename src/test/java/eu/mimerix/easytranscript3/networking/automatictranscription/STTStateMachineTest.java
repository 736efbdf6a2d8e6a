/*
 * Builds the real STT state machine from its config and wraps it in an STTStatusService whose
 * FX-thread hop runs inline. It then registers an STTStateListener that links state entries to
 * mocked upload, WebSocket, download and dialog services. Each test calls the status service's
 * transition methods, then checks the resulting STTState and which mocked phase handler ran. The
 * listener must be added in setUp before any event fires, or entering a phase would start no work
 * and the verify calls would fail. The tests cover the full run, events that don't fit the current
 * state, resuming from IDLE and cleanup on reset.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.networking.automatictranscription.config.STTStateMachineConfig;
import eu.mimerix.easytranscript3.networking.automatictranscription.listener.STTStateListener;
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.statemachine.StateMachine;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

/**
 * Drives the real state machine through the calls the services make and checks that each phase
 * starts its work.
 */
class STTStateMachineTest {

    /**
     * Mocks of the phase services; each test verifies which of them the listener called on
     * entering a state.
     */
    private final STTUploadService upload = mock(STTUploadService.class);
    private final STTWebSocketService webSocket = mock(STTWebSocketService.class);
    private final STTDownloadService download = mock(STTDownloadService.class);
    private final STTDialogService dialogs = mock(STTDialogService.class);
    private final AutomaticTranscriptService automaticTranscriptService = mock(AutomaticTranscriptService.class);
    private final LoadTranscriptService loader = mock(LoadTranscriptService.class);
    /**
     * Rebuilt in each setUp around a fresh machine, so no state carries over between tests.
     */
    private STTStatusService status;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() throws Exception {
        // A new machine per test, starting in IDLE as the first test asserts.
        StateMachine<STTState, STTEvent> machine = STTStateMachineConfig.buildStateMachine();
        // The anonymous subclass runs each Runnable on the calling thread instead of the JavaFX
        // thread, so state changes and listener work finish before the next assertion without a
        // running toolkit.
        status = new STTStatusService(machine) {
            @Override
            protected void runOnFxThread(Runnable r) {
                r.run();
            }
        };
        // The listener takes the loader through an ObjectProvider, and this raw mock is why the
        // method suppresses unchecked warnings; it returns the mocked loader so the open call on
        // SUCCESS can be verified.
        ObjectProvider<LoadTranscriptService> loaderProvider = mock(ObjectProvider.class);
        when(loaderProvider.getObject()).thenReturn(loader);
        // Without this listener, state changes would still happen but no phase service would be
        // called.
        machine.addStateListener(new STTStateListener(status, upload, webSocket, download, dialogs,
                automaticTranscriptService, loaderProvider));
    }

    @Test
    void walksThroughAllPhasesAndOffersTheDownloadedTranscript() {
        AutomaticTranscriptCreationInfo info = new AutomaticTranscriptCreationInfo();
        info.setTranscriptLocation(Path.of("interview.ett"));
        // When the job finishes, the listener reads the transcript location from the current
        // creation info.
        when(automaticTranscriptService.getCurrentInfo()).thenReturn(info);
        // Answering YES to the success dialog leads to the transcript being opened at the info's
        // location.
        when(dialogs.showSuccessfulDownloadDialog()).thenReturn(Mono.just(ButtonType.YES));
        assertThat(status.getState()).isEqualTo(STTState.IDLE);

        status.startUploadOfMediaFiles();
        assertThat(status.getState()).isEqualTo(STTState.UPLOADING);
        assertThat(status.isUploading()).isTrue();
        verify(upload).handleUploadingPhase();

        // Seeds one completed upload so the test can show the list is cleared on entering
        // GENERATING.
        status.getTransferProgressInfo().getCompletedUploads().add("person-1");
        status.switchToGeneratingPhase();
        assertThat(status.getState()).isEqualTo(STTState.GENERATING);
        verify(webSocket).handleGeneratingPhase();
        // During generation the list counts transcribed files, not uploaded ones.
        assertThat(status.getTransferProgressInfo().getCompletedUploads()).isEmpty();

        status.startDownloadOfTranscript();
        assertThat(status.isDownloading()).isTrue();
        verify(download).handleDownloadingPhase();

        // Entering SUCCESS shows the mocked dialog; with YES the loader must be asked to open
        // interview.ett.
        status.switchToFinishedPhase();
        assertThat(status.getState()).isEqualTo(STTState.SUCCESS);
        verify(loader).openTranscriptWithCloseGuard(Path.of("interview.ett"));

        // Reset is allowed from SUCCESS and returns the machine to IDLE.
        status.resetCurrentProcess();
        assertThat(status.getState()).isEqualTo(STTState.IDLE);
    }

    @Test
    void ignoresEventsThatDoNotFitThePhase() {
        // Finishing does not fit IDLE, so the event is dropped without an exception and the state
        // stays IDLE.
        status.switchToFinishedPhase();
        assertThat(status.getState()).isEqualTo(STTState.IDLE);

        status.startUploadOfMediaFiles();
        // Starting a download does not fit UPLOADING, so the state stays UPLOADING and the
        // download service is never touched.
        status.startDownloadOfTranscript();
        assertThat(status.getState()).isEqualTo(STTState.UPLOADING);
        verifyNoInteractions(download);
    }

    @Test
    void jobFoundAfterRestartResumesFromIdle() {
        // From IDLE the machine may jump straight to GENERATING, skipping the upload, which is how
        // a job found after a restart carries on; the upload handler must not run.
        status.switchToGeneratingPhase();
        assertThat(status.getState()).isEqualTo(STTState.GENERATING);
        verify(upload, never()).handleUploadingPhase();

        // After a reset to IDLE, a download may also start directly from IDLE.
        status.resetCurrentProcess();
        status.startDownloadOfTranscript();
        assertThat(status.getState()).isEqualTo(STTState.DOWNLOADING);
        verify(download).handleDownloadingPhase();
    }

    @Test
    void resetCancelsRunningRequestsAndRestoresReconnectBudget() {
        status.startUploadOfMediaFiles();
        // Mono.never() never completes, so the subscription stays live until the reset disposes
        // it.
        Disposable request = Mono.never().subscribe();
        status.getOngoingRequests().add(request);
        // Uses up one reconnect try so the reset has a budget to restore.
        status.decrementReconnectTriesLeft();

        status.resetCurrentProcess();

        assertThat(request.isDisposed()).isTrue();
        assertThat(status.getOngoingRequests()).isEmpty();
        assertThat(status.getReconnectTriesLeft()).isEqualTo(STTStatusService.DEFAULT_RECONNECT_TRIES);
        assertThat(status.isReconnecting()).isFalse();
    }
}
