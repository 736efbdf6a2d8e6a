package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.io.BackupService;
import eu.mimerix.easytranscript3.commons.io.SaveKind;
import eu.mimerix.easytranscript3.commons.io.SaveRequest;
import eu.mimerix.easytranscript3.commons.io.SaveTranscriptService;
import eu.mimerix.easytranscript3.commons.types.TimeTrackingEntry;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.timetracking.TimeRecorder;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;

import javafx.application.Platform;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.StyledDocument;
import org.reactfx.EventStreams;
import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TimerService {

    /**
     * Minutes without edits after which the time record is paused.
     */
    private static final int TIMEOUT_MINUTES = 2;

    private final SaveTranscriptService saveTranscriptService;
    private final TimeRecorder timeRecorder;
    private final StatusService statusService;
    private final TranscriptTextArea transcriptTextArea;
    private final ConfigurationService configurationService;
    private final LicenseValidationService licenseValidationService;
    private final DocumentSerializer documentSerializer;
    private final TranscriptService transcriptService;
    private final BackupService backupService;

    @Getter
    private Timer timeoutTimer;

    /**
     * Periodic save ticks run on this scheduler's threads, not the FX thread, so each tick hands
     * FX work over with Platform.runLater.
     */
    ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

    private ScheduledFuture<?> autoRecoverTimer;
    private ScheduledFuture<?> autoSaveTimer;

    /**
     * Set while a close is in progress. Timer tasks already queued on the FX thread check it first, so none of
     * them submits an auto save or a recovery snapshot during the close. Volatile because the flag is flipped on
     * the FX thread and read by scheduler threads without locking. Reset in {@link #createSaveTimers()} when
     * timers are re-armed.
     */
    private volatile boolean closeInProgress;

    /**
     * Document revision most recently captured in a recovery snapshot. Lets each auto-recover tick short-circuit
     * when nothing changed since the last snapshot, avoiding a redundant serialize and recovery write. Initialized
     * to the loaded revision (see {@link #listenToTranscriptLoadingForRestarting()}).
     */
    private volatile long lastSnapshotDocumentRevision;

    @PostConstruct
    public void setup() {
        // Must run before createSaveTimers, which schedules on this scheduler.
        scheduler.initialize();
        timeoutTimer = createTimeoutTimer();

        createSaveTimers();
        log.debug("Created timers.");

        // Re-arm the periodic timers when either interval is changed in the settings, so the new interval
        // applies without a restart.
        EventStreams.changesOf(configurationService.getConfiguration().autosaveIntervalProperty())
                .subscribe(change -> {
                    // Cancels without interrupting a tick already running; the new timer starts
                    // one full interval from now.
                    autoSaveTimer.cancel(false);
                    autoSaveTimer = createAutoSaveTimer();
                    log.info(
                            "Recreated auto save timer with new autosave interval: {} minutes.",
                            configurationService.getConfiguration().getAutosaveInterval());
                });
        EventStreams.changesOf(configurationService.getConfiguration().autoRecoverTimerProperty())
                .subscribe(change -> {
                    autoRecoverTimer.cancel(false);
                    autoRecoverTimer = createAutoRecoverTimer();
                    log.info(
                            "Recreated auto recover timer with new auto recover interval: {} minutes.",
                            configurationService.getConfiguration().getAutoRecoverTimer());
                });
    }

    @PreDestroy
    public void shutdown() {
        // Cancels ticks before the scheduler shuts down so no new save is queued during shutdown.
        autoSaveTimer.cancel(false);
        autoRecoverTimer.cancel(false);
        scheduler.shutdown();
    }


    /**
     * Cancels existing timers first so re-arming never leaves two periodic tasks of one kind
     * running.
     */
    private void createSaveTimers() {
        // The timers are re-armed, so their ticks must work again.
        closeInProgress = false;

        if (autoSaveTimer != null) {
            autoSaveTimer.cancel(false);
        }
        if (autoRecoverTimer != null) {
            autoRecoverTimer.cancel(false);
        }

        autoRecoverTimer = createAutoRecoverTimer();
        autoSaveTimer = createAutoSaveTimer();
    }

    /**
     * Called before a close action begins. Cancels the periodic timers so no auto save or recovery snapshot
     * runs while the transcript is being closed. {@link #endCloseSuspension()} restores the timers when the
     * close does not continue into a transcript load.
     */
    public void suspendForClose() {
        log.debug("Suspending auto save and auto recover for close.");
        // Set before cancelling, so ticks already queued on the FX thread see the flag and skip.
        closeInProgress = true;
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel(false);
        }
        if (autoRecoverTimer != null) {
            autoRecoverTimer.cancel(false);
        }
    }

    /**
     * Re-arms the timers if a close suspension is active and no transcript load has started
     * ({@link StatusService#isTranscriptLoading()}); otherwise the load completion resumes them.
     */
    public void endCloseSuspension() {
        if (!closeInProgress) {
            return;
        }
        // A load already in progress owns the restart; re-arming here would start timers during
        // the load.
        if (statusService.isTranscriptLoading()) {
            log.debug("Close proceeded into a transcript load; load completion will resume the timers.");
            return;
        }
        log.debug("Close settled; resuming auto save and auto recover.");
        createSaveTimers();
    }

    private ScheduledFuture<?> createAutoSaveTimer() {
        // The first tick comes one interval after arming, not immediately, e.g. a 5-minute setting
        // first saves 5 minutes later.
        Duration interval = Duration.ofMinutes(configurationService.getConfiguration().getAutosaveInterval());
        Instant startTime = Instant.now().plus(interval);
        return scheduler.scheduleWithFixedDelay(this::autoSave, startTime, interval);
    }

    private void autoSave() {
        if (closeInProgress) {
            return; // a close is in progress; don't queue a save
        }
        if (configurationService.getConfiguration().isAutosaveActive()) {
            // These checks run on the scheduler thread; they are repeated in part on the FX thread
            // because state can change in between.
            if (this.transcriptService.getCurrentTranscript() != null
                    && this.transcriptService.getCurrentTranscript().getTranscriptLocation() != null
                    && !this.statusService.isSaved()
                    && this.licenseValidationService.isSavingAllowed()) {
                log.debug("Auto saving ...");
                Platform.runLater(() -> {
                    // Re-check on the FX thread: a close or load may have started after the tick scheduled this.
                    if (closeInProgress) {
                        return;
                    }
                    if (this.statusService.isTranscriptLoading()) {
                        return;
                    }
                    // Snapshot the rich content on the FX thread; serializing it happens off the thread.
                    StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> snapshot =
                            transcriptTextArea.getContentSnapshot();
                    saveTranscriptService.submit(new SaveRequest(
                            this.transcriptService.getCurrentTranscript(),
                            () -> documentSerializer.serializeContent(snapshot),
                            SaveKind.FULL,
                            false)
                            .asAutomatic()
                    );
                });
            } else {
                // Reached when the transcript is null too, in which case reading its location here
                // throws.
                log.debug(
                        "Did not auto save. Transcript location != null: {}, isSaved: {}, savingAllowed: {}",
                        this.transcriptService.getCurrentTranscript().getTranscriptLocation() != null,
                        this.statusService.isSaved(),
                        this.licenseValidationService.isSavingAllowed());
            }
        }
    }

    private Timer createTimeoutTimer() {
        // Restarted on every rich change; firing means two minutes passed without edits.
        return FxTimer.create(Duration.ofMinutes(TIMEOUT_MINUTES), () -> {
            log.debug("User has not typed for {} minutes. Pausing the time record.", TIMEOUT_MINUTES);
            // Stop the time record and keep the tracked entry, if there is one.
            TimeTrackingEntry timeTrackingEntry = timeRecorder.stop();
            // Adds the entry without marking the transcript unsaved, unlike addTimeTracked.
            if (timeTrackingEntry != null) this.transcriptService.getCurrentTranscript().getTrackedTime().add(timeTrackingEntry);
        });
    }

    /**
     * Schedules the periodic saving of recovery snapshots.
     *
     * @return the scheduled task
     */
    private ScheduledFuture<?> createAutoRecoverTimer() {
        Duration interval = Duration.ofMinutes(configurationService.getConfiguration().getAutoRecoverTimer());
        Instant startTime = Instant.now().plus(interval);
        return scheduler.scheduleWithFixedDelay(this::saveAutoRecover, startTime, interval);
    }

    private void saveAutoRecover() {
        if (closeInProgress) {
            return; // a close is in progress; don't create a recovery snapshot
        }
        if (!configurationService.getConfiguration().isAutoRecoverActive()) {
            log.debug("Auto recover is disabled. Not creating a recovery snapshot.");
            return;
        }

        Transcript transcript = transcriptService.getCurrentTranscript();
        if (transcript == null) {
            log.warn("Could not save auto recover because transcript is null");
            return;
        }
        if (transcript.getTranscriptLocation() == null) {
            log.debug("Transcript location is unset. Could not create autoRecover.");
            return;
        }
        if (!this.licenseValidationService.isSavingAllowed()) {
            log.debug("Could not create autoRecover because saving is not allowed (no/expired/trial license).");
            return;
        }

        // Transcript state and the editor are read on the FX thread, so the checks above are
        // repeated inside.
        Platform.runLater(() -> {
            if (closeInProgress) {
                return; // close began after the tick scheduled this but before it ran
            }
            if (this.statusService.isTranscriptLoading()) {
                return; // don't snapshot a document that is still loading
            }
            Transcript current = this.transcriptService.getCurrentTranscript();
            if (current == null || current.getTranscriptLocation() == null) {
                return;
            }
            // Read on the FX thread together with the snapshot, so the revision matches the
            // content being written.
            long documentRevision = transcriptTextArea.getDocumentRevision();
            // Saved and unchanged since the last snapshot: there is nothing new to recover.
            if (this.statusService.isSaved() && documentRevision == lastSnapshotDocumentRevision) {
                log.debug("Auto recover: transcript saved and unchanged since the last snapshot; skipping.");
                return;
            }

            log.debug("Saving auto recover ...");
            // Snapshot the rich content on the FX thread; serializing it happens off the thread.
            StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> snapshot =
                    transcriptTextArea.getContentSnapshot();
            // Location whose backup generations are pruned after the write.
            Path original = current.getTranscriptLocation();
            // Number of backup generations to keep.
            int keep = configurationService.getConfiguration().getBackupGenerations();
            saveTranscriptService.submit(new SaveRequest(
                    transcriptService.createShallowCopyForAutoRecover(current),
                    () -> documentSerializer.serializeContent(snapshot),
                    SaveKind.RECOVERY_SNAPSHOT,
                    false)
                    .asAutomatic()
            ).whenComplete((written, e) -> {
                // A false or null result, or an exception, leaves the mark unchanged so the next
                // tick retries.
                if (Boolean.TRUE.equals(written)) {
                    // Only a snapshot that actually landed advances the mark — a skipped/failed one must be retried.
                    lastSnapshotDocumentRevision = documentRevision;
                    // Remove backup generations beyond the configured number.
                    backupService.pruneGenerations(original, keep);
                }
            });
        });
    }

    void restartTimeoutTimerOnRichChanges() {
        // rejects changes arising while a transcript loads, so tracked time can only begin
        // once the load has finished
        transcriptTextArea.richChanges().suppressWhen(statusService.transcriptLoadingProperty()).subscribe(change -> {
            this.timeoutTimer.restart();
            if (!this.timeRecorder.hasStarted()) {
                this.timeRecorder.start();
            }
        });
    }

    void listenToTranscriptLoadingForRestarting() {
        statusService.transcriptLoadingProperty().addListener((observable, oldVal, newVal) -> {
            log.debug("Transcript loading changed to: {}", newVal);
            // Timers are cancelled for the whole load so no save or snapshot sees a half-loaded
            // document.
            if (Boolean.TRUE.equals(newVal)) {
                log.debug("Stopping auto save and auto recover timer.");
                if (autoSaveTimer != null) {
                    autoSaveTimer.cancel(false);
                }
                if (autoRecoverTimer != null) {
                    autoRecoverTimer.cancel(false);
                }
            } else {
                log.debug("Restarting auto save and auto recover timer.");
                // The freshly-loaded content is the baseline: the first auto-recover tick then skips
                // when the user hasn't typed instead of re-writing an identical recovery snapshot.
                lastSnapshotDocumentRevision = transcriptTextArea.getDocumentRevision();
                // Also clears closeInProgress, ending a close suspension that continued into this
                // load.
                createSaveTimers();
            }
        });
    }
}
