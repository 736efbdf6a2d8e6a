package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.commons.MissingCredentialsException;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptStatus;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.GenerationState;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDeletionService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTWebSocketService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;

import java.util.List;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

/**
 * Finds a transcription job that was started earlier and restores the client-side state accordingly. Steps:
 * <ol>
 *     <li>Fetch the remote job status from the server</li>
 *     <li>If the local project info is for the same UUID, keep it</li>
 *     <li>Otherwise, delete the saved local project info and set the UUID from the remote status</li>
 *     <li>Start the transcript download if the job is finished, or switch to the generating phase
 *         via {@link STTStatusService#switchToGeneratingPhase()} while it is running.</li>
 *     <li>On a re-check after app resume, re-establish the live connection if the job is still
 *         running and the websocket reconnect budget is exhausted.</li>
 * </ol>
 *
 * <p>The check can be re-run while a transcription is generating ({@link #recheckOnAppResume()}).
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class RunningAutomaticTranscriptionRecoveryService {

    private final STTService sttService;
    private final STTDeletionService sttDeletionService;
    private final STTStatusService sttStatusService;
    private final AutomaticTranscriptService automaticTranscriptService;
    private final STTWebSocketService sttWebSocketService;

    /**
     * Minimum interval between two resume-triggered re-checks.
     */
    static final long RESUME_RECHECK_THROTTLE_MS = 30_000L;
    private volatile long lastResumeRecheckMillis = 0L;

    /**
     * Checks for a running automatic transcription without re-attaching a live connection.
     */
    public void checkForRunningAutomaticTranscription() {
        checkForRunningAutomaticTranscription(null);
    }

    private void checkForRunningAutomaticTranscription(Runnable reattachLiveConnection) {
        log.debug("Searching for running automatic transcription ...");

        // The subscription is registered in ongoing requests so it can be cancelled together with
        // other STT requests.
        Disposable recoveryFetch = sttService.getJobStatus()
                .onErrorResume(e -> {
                    logJobStatusFetchFailure(e);
                    // Only resume re-checks pass a reattach action; the plain startup check never
                    // reconnects.
                    if (reattachLiveConnection != null) {
                        // The re-check failed, but the server-side job may still be running:
                        // re-attach the live connection anyway.
                        reattachLiveConnection.run();
                    }
                    return Mono.empty();
                })
                .subscribe(projectStatus -> {
                    AutomaticTranscriptStatus status = projectStatus.getBody();
                    // A missing body or UUID means the server has no job for this client.
                    if (status == null || status.getUuid() == null) {
                        log.debug("No currently running project found.");
                        return;
                    }

                    // reconcile local project info with the remote status
                    automaticTranscriptService.load();
                    AutomaticTranscriptCreationInfo localProjectInfo = automaticTranscriptService.getCurrentInfo();
                    if (localProjectInfo == null || localProjectInfo.getUuid() == null
                            || !status.getUuid().equals(localProjectInfo.getUuid())) {
                        log.debug("UUID of automatic transcript creation info is not equal to retrieved UUID");
                        // A different or absent UUID means the saved info belongs to another job,
                        // so it is discarded and replaced by a fresh info for the remote UUID.
                        automaticTranscriptService.deleteSavedFile();
                        automaticTranscriptService.reset();
                        localProjectInfo = automaticTranscriptService.getCurrentInfo();
                        localProjectInfo.setUuid(status.getUuid());
                    } else {
                        log.debug("UUID of automatic transcript creation info is equal to retrieved UUID");
                    }

                    if (!GenerationState.isTranscriptGenerationInProgress(status.getStatus())) {
                        // Unrecoverable server-side state: delete the server-side job, then fall into
                        // the regular state-handling block below.
                        log.debug("Transcription job {} is in an unrecoverable state: {}",
                                status.getUuid(), status.getStatus());
                        // Deletion is fire-and-forget; handling below continues without waiting
                        // for it.
                        sttDeletionService.deleteTranscriptionJob()
                                .subscribe(
                                        ignored -> log.debug("Server-side unrecoverable job deleted."),
                                        err -> log.error("Failed to delete server-side unrecoverable job", err)
                                );
                    }

                    GenerationState serverState = status.getStatus();
                    // True only for an active, non-terminal server state.
                    boolean jobStillRunning = GenerationState.isTranscriptGenerationInProgress(serverState)
                            && serverState != GenerationState.FINISHED
                            && serverState != GenerationState.NOT_RUNNING;
                    if (jobStillRunning && reattachLiveConnection != null) {
                        // Restore the live connection only while the job is still running.
                        reattachLiveConnection.run();
                    }

                    // Values are captured here so the FX-thread runnable does not read the status
                    // service state later.
                    long eta = status.getEta();
                    List<String> completedUploadUuids = completedUploadUuids(status.getCurrentPerson());

                    // GUI mutations on the FX thread
                    runOnFxThread(() -> {
                        // FINISHED triggers the download; any state other than NOT_RUNNING or
                        // ERROR is treated as still generating.
                        if (status.getStatus().equals(GenerationState.FINISHED)) {
                            sttStatusService.startDownloadOfTranscript();
                        } else if (status.getStatus().equals(GenerationState.NOT_RUNNING)
                                || status.getStatus().equals(GenerationState.ERROR)) {
                            // Nothing to restore.
                        } else {
                            // Avoids re-entering the generating phase if it is already active.
                            if (sttStatusService.getState() != STTState.GENERATING) {
                                sttStatusService.switchToGeneratingPhase();
                            }
                            sttStatusService.getTransferProgressInfo().setEtaFromGenerationServer(eta);
                            // placeholder entry before the list is replaced
                            sttStatusService.getTransferProgressInfo().getCompletedUploads().add("");
                            // pre-populate completed uploads from the server's current person
                            sttStatusService.getTransferProgressInfo().getCompletedUploads()
                                    .setAll(completedUploadUuids);
                        }
                    });
                }, e -> log.error("Failed to reconcile running automatic transcription", e));
        sttStatusService.getOngoingRequests().add(recoveryFetch);
    }

    private void logJobStatusFetchFailure(Throwable e) {
        if (e instanceof MissingCredentialsException) {
            log.info("Skipping recovery of a running automatic transcription: not logged in ({}).", e.getMessage());
        } else {
            log.error("Failed to fetch job status during recovery", e);
        }
    }

    /**
     * Re-checks the server-side job status when the app resumes while a transcription is GENERATING.
     *
     * <p>No-op unless {@code STTState.GENERATING}. Throttled to be at most once per
     * {@link #RESUME_RECHECK_THROTTLE_MS}. If the job is still running, the live connection is
     * re-established when the websocket reconnect budget is exhausted.
     */
    public void recheckOnAppResume() {
        if (sttStatusService.getState() != STTState.GENERATING) {
            // Nothing to reconcile outside of GENERATING.
            return;
        }

        long now = System.currentTimeMillis();
        // With the default 0 the first resume always passes; later ones within 30 000 ms are
        // dropped.
        if (now - lastResumeRecheckMillis < RESUME_RECHECK_THROTTLE_MS) {
            log.debug("Skipping resume re-check (throttled).");
            return;
        }
        // Stamped before the fetch, so a failed re-check still counts toward the throttle.
        lastResumeRecheckMillis = now;

        log.info("App resumed while a transcription was generating — re-checking server-side job status.");
        checkForRunningAutomaticTranscription(this::reattachLiveConnectionIfBudgetExhausted);
    }

    private void reattachLiveConnectionIfBudgetExhausted() {
        // Only re-establish when the reconnect budget is exhausted and no reconnect is in progress,
        // so an ongoing reconnect attempt is not interrupted.
        if (sttStatusService.getReconnectTriesLeft() <= 0 && !sttStatusService.isReconnecting()) {
            log.info("Websocket reconnect budget was exhausted — re-establishing live connection.");
            sttWebSocketService.handleGeneratingPhase();
        }
    }

    /**
     * Uuids of the persons before the current person, whose uploads are completed.
     */
    private List<String> completedUploadUuids(int currentPerson) {
        // Range 0 to currentPerson covers the persons before the current one, e.g. currentPerson 2
        // yields the first two UUIDs.
        return automaticTranscriptService.getCurrentInfo().personUuidsInRange(0, currentPerson);
    }

    /** Runs the given GUI mutation via {@link Platform#runLater}; overridable. */
    protected void runOnFxThread(Runnable r) {
        Platform.runLater(r);
    }
}
