/*
 * Keeps the automatic-transcription status panel up to date by rewriting its two StatsFeature
 * tiles: the file count and the remaining time. It listens to completed uploads, the person list,
 * throughput samples, the server ETA, the server status, the reconnecting flag and state-machine
 * transitions. During upload, the remaining time comes from remaining bytes divided by average
 * throughput. During generation, the server ETA seeds the shared eta field, which a one-second
 * ticker counts down and redraws. Control updates go through Platform.runLater, and initialize
 * must run after FXML injection because it uses the injected fields. delete asks for confirmation
 * before cancelling the job.
 */
package eu.mimerix.easytranscript3.mvc.main.menubar;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptStatus;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.GenerationState;
import eu.mimerix.easytranscript3.mvc.timetracking.StatsFeature;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.JobCreationService;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTEvent;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.TransferProgressInfo;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.time.Duration;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;
import org.springframework.context.annotation.Lazy;
import org.springframework.statemachine.listener.StateMachineListener;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;
import org.springframework.statemachine.state.State;
import org.springframework.stereotype.Component;

@Component
@Lazy
@FxmlView("automaticTranscriptionStatus.fxml")
@Slf4j
@RequiredArgsConstructor
public class AutomaticTranscriptionStatusController {

    private final MessageService messageService;
    private final AutomaticTranscriptService automaticTranscriptService;
    private final DialogService dialogService;

    @FXML
    @Getter
    private GridPane root;

    @FXML
    @Getter
    private Button closeButton;

    @FXML
    private StatsFeature currentFilesOfTotalStatsFeature;

    @FXML
    private StatsFeature remainingTimeStatsFeature;

    /**
     * Local remaining-time counter, initialised from the server-reported ETA
     * and ticked down locally between status updates.
     */
    private long eta = -1;
    /**
     * Sentinel set once the countdown hits zero. It and the initial -1 are both negative, so the
     * ticker ignores both and onETAUpdate shows "?" for either.
     */
    private static final long ETA_EXHAUSTED = -2;
    private final STTStatusService sttStatusService;
    private final JobCreationService jobCreationService;
    /**
     * Kept so a repeated initialize stops the previous ticker instead of running two countdowns on
     * the same eta.
     */
    private Timer etaTicker;
    /**
     * Kept so a repeated initialize can remove the earlier listener before adding a new one.
     */
    private StateMachineListener<STTState, STTEvent> sttStateListener;


    @FXML
    public void initialize() {
        // Observe changes on those variables to update gui
        sttStatusService.getTransferProgressInfo().getCompletedUploads().addListener(this::onCompleted);
        // Both lists feed onCompleted, so the "completed / persons" title refreshes when either
        // count changes.
        automaticTranscriptService.getCurrentInfo().getPersons().addListener(this::onCompleted);

        // Recomputed on every change to the person list; it drives the visibility of the
        // file-count tile below.
        BooleanBinding isBiggerThanOne = Bindings
                .createBooleanBinding(() -> automaticTranscriptService.getCurrentInfo().getPersons().size() > 1,
                        automaticTranscriptService.getCurrentInfo().getPersons());

        // The height is chosen only once, from the person count at init time, and does not follow
        // later changes the way the binding does.
        if (automaticTranscriptService.getCurrentInfo().getPersons().size() > 1) {
            root.setPrefHeight(342);
        } else {
            root.setPrefHeight(250);
        }

        // Binding managed to visible means a hidden tile also gives up its layout space instead of
        // leaving a gap.
        currentFilesOfTotalStatsFeature.managedProperty().bind(currentFilesOfTotalStatsFeature.visibleProperty());
        currentFilesOfTotalStatsFeature.visibleProperty().bind(isBiggerThanOne);

        // Each new throughput sample triggers a fresh upload-time estimate.
        sttStatusService.getTransferProgressInfo().getWrittenPerSecond()
                .addListener(this::onTransferProgress);
        // The server-reported ETA resets the local countdown
        sttStatusService.getTransferProgressInfo().etaFromGenerationServerProperty()
                .addListener((obs, oldEta, newEta) -> eta = newEta.longValue());

        // Subscribe to the STT state once the FXML finished initialising.
        Platform.runLater(() -> {
            // Removing the old listener first keeps a second initialize from registering duplicate
            // state callbacks.
            if (sttStateListener != null) {
                sttStatusService.getStateMachine().removeStateListener(sttStateListener);
            }
            sttStateListener = new StateMachineListenerAdapter<STTState, STTEvent>() {
                @Override
                public void stateChanged(State<STTState, STTEvent> from, State<STTState, STTEvent> to) {
                    onStateChanged(to.getId());
                }
            };
            sttStatusService.getStateMachine().addStateListener(sttStateListener);
            // The listener only reports later transitions, so the current state is rendered once
            // by hand.
            onStateChanged(sttStatusService.getState());
        });

        // The server-reported status drives the "queued" detection while generating:
        // queued means state NOT_RUNNING/READY.
        sttStatusService.getLatestStatus().addListener((obs, oldStatus, newStatus) -> {
            // Only the generating text depends on the server status; other phases keep their own
            // text.
            if (sttStatusService.getState() == STTState.GENERATING) {
                updateGeneratingPhaseText();
            }
        });
        sttStatusService.reconnectingProperty().addListener((obs, wasReconnecting, isReconnecting) -> {
            if (sttStatusService.getState() != STTState.GENERATING) {
                return;
            }
            // Boolean.TRUE.equals treats a null new value like false, which falls through to the
            // normal generating text.
            if (Boolean.TRUE.equals(isReconnecting)) {
                showReconnectingText();
            } else {
                updateGeneratingPhaseText();
            }
        });

        if (etaTicker != null) {
            etaTicker.stop();
        }
        // Ticks once a second on the FX thread. A positive eta counts down and redraws, unless the
        // reconnecting or queued text is shown while generating. At exactly
        // 0 it switches once to ETA_EXHAUSTED, so "recalculating" is shown once rather than every
        // tick. Negative values then sit idle until the server sends a new ETA.
        etaTicker = FxTimer.runPeriodically(Duration.ofSeconds(1), () -> {
            // Evaluated on every tick. While hidden, eta is still decremented, so the countdown
            // stays on schedule and reappears at the right value.
            final boolean hideEta = sttStatusService.getState() == STTState.GENERATING
                    && (sttStatusService.isReconnecting() || isJobQueued());
            // Example: a server ETA of 3 shows 00:00:02, 00:00:01, 00:00:00 on the next three
            // ticks. The fourth tick sees 0, sets ETA_EXHAUSTED and shows the recalculating text,
            // and later ticks do nothing until a new ETA arrives.
            if (eta > 0) {
                eta--;
                if (!hideEta) {
                    onETAUpdate();
                }
            } else if (eta == 0) {
                // ETA exhausted but job still running — wait for the next server update
                eta = ETA_EXHAUSTED;
                if (!hideEta) {
                    showRecalculatingRemainingTime();
                }
            }
        });
    }

    /**
     * Shows a modal yes/no dialog and, only on YES, subscribes to the job deletion. Success needs
     * no action here, and a failure is only logged, so the panel is not changed by this method.
     */
    public void delete() {
        log.debug("User wants to cancel transcription. Showing cancel confirmation dialog ...");
        final ETButtonType yesButtonType = new ETButtonType(ButtonType.YES, false, true);
        final ButtonType buttonType = dialogService.createDialog(
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.reallyCancelTitle"),
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.reallyCancel"),
                        Modality.APPLICATION_MODAL,
                        Arrays.asList(
                                yesButtonType,
                                new ETButtonType(ButtonType.NO, true, false)
                        ))
                .showAndWait();

        // showAndWait blocks until the dialog closes; any answer other than YES leaves the job
        // running.
        if (buttonType.equals(ButtonType.YES)) {
            jobCreationService.deleteAutomaticTranscriptionJob().subscribe(
                    it -> {
                        // Nothing to do on delete success
                    }, (err) -> {
                        log.error("Failed to delete automatic transcription job", err);
                    }
            );
        }
    }

    /**
     * Recomputes the upload ETA whenever a throughput sample is added or removed. It uses the
     * service's average throughput rather than the single newest sample.
     */
    private void onTransferProgress(ListChangeListener.Change<? extends Long> change) {

        // Too few throughput samples for a stable average yet — skip this tick
        if (sttStatusService.getTransferProgressInfo().getWrittenPerSecond().size() < 5) {
            return;
        }

        Long avgBytesPerSecond = sttStatusService.getAverageWrittenPerSecond();
        if (avgBytesPerSecond == null) {
            return;
        }

        // Example: 10,000,000 total bytes, 4,000,000 transferred and an average of 200,000 B/s
        // gives 30 seconds, shown as 00:00:30.
        Duration estimatedDuration = calculateRemainingTime(avgBytesPerSecond);

        updateRemainingTimeDisplay(estimatedDuration);
        logTransferProgress(avgBytesPerSecond, estimatedDuration);
    }

    /**
     * Returns zero for an unknown total or an overshoot. Otherwise it divides the remaining bytes
     * by the average rate and truncates any fractional seconds, so 30.9 s becomes 30 s.
     */
    private Duration calculateRemainingTime(long avgBytesPerSecond) {
        TransferProgressInfo progressInfo = sttStatusService.getTransferProgressInfo();

        // Safety: don't calculate with zero or unknown total length
        if (progressInfo.getTotalLength() <= 0) {
            return Duration.ZERO;
        }

        long bytesRemaining = progressInfo.getTotalLength() - progressInfo.getTransferred();

        // Safety: bytesRemaining is negative if more data was transferred than the
        // total length reported (shouldn't but could happen for whatever reason).
        if (bytesRemaining < 0) {
            return Duration.ZERO;
        }

        double secondsRemaining = (double) bytesRemaining / avgBytesPerSecond;
        return Duration.ofSeconds(Math.max(0, (long) secondsRemaining));
    }

    /**
     * The hour field is the full hour count and does not wrap at 24, so 90,000 seconds is shown as
     * 25:00:00.
     */
    private void updateRemainingTimeDisplay(Duration duration) {
        Platform.runLater(() -> {
            remainingTimeStatsFeature.setTitle(String.format(
                    "%02d:%02d:%02d",
                    duration.toHours(),
                    duration.toMinutesPart(),
                    duration.toSecondsPart()
            ));
        });
    }

    /**
     * kb/s is integer division by 1000, so 1,999 B/s logs as 1. Minutes are the total minutes
     * rather than the minutes part, so 3,700 s logs as 61:40.
     */
    private void logTransferProgress(long avgBytesPerSecond, Duration duration) {
        TransferProgressInfo progressInfo = sttStatusService.getTransferProgressInfo();

        double percentComplete = 0.0;
        if (progressInfo.getTotalLength() > 0) {
            // A zero total leaves the percentage at 0.0 instead of dividing by zero.
            percentComplete = (double) progressInfo.getTransferred()
                    / progressInfo.getTotalLength() * 100;
        }

        log.info(
                "{}, {} written, {} kb/s, {}%, {}:{} ETA",
                sttStatusService.getState(),
                progressInfo.getTransferred(),
                avgBytesPerSecond / 1000,
                percentComplete,
                duration.toMinutes(),
                duration.toSecondsPart()
        );
    }

    /**
     * Sets both title and description, whereas onETAUpdate's negative branch changes only the
     * title.
     */
    private void showRecalculatingRemainingTime() {
        Platform.runLater(() -> {
            remainingTimeStatsFeature.setTitle("?");
            remainingTimeStatsFeature.setDescription(
                    messageService.getLocaleBundle().getString("automaticTranscriptionStatus.remainingTimeRecalculating")
            );
        });
    }


    /**
     * The Duration is built from eta before runLater, so a tick that decrements eta before the
     * runnable runs cannot change the value shown.
     */
    private void onETAUpdate() {
        // If ETA exhausted — keep showing an unknown remaining time
        if (eta < 0) {
            Platform.runLater(() -> remainingTimeStatsFeature.setTitle("?"));
            return;
        }

        Duration duration = Duration.ofSeconds(eta);
        Platform.runLater(() -> {
            remainingTimeStatsFeature.setTitle(
                    String.format(
                            "%02d:%02d:%02d",
                            duration.toHours(),
                            duration.toMinutesPart(),
                            duration.toSecondsPart()
                    )
            );
            remainingTimeStatsFeature.setDescription(
                    messageService.getLocaleBundle().getString("automaticTranscriptionStatus.eta")
            );
        });
    }

    /**
     * Maps each state to a description key; every state not listed, including IDLE, gets "?".
     * Every path also clears or sets the remaining-time title.
     */
    private void onStateChanged(STTState status) {
        log.debug("Transcript generation switched to phase: {}, updating texts.", status);
        switch (status) {
            case UPLOADING -> updateTextsOnNewPhase("automaticTranscriptionStatus.filesUploaded");
            case GENERATING -> updateGeneratingPhaseText();
            case DOWNLOADING -> updateTextsOnNewPhase("automaticTranscriptionStatus.downloadingTranscript");
            default -> updateTextsOnNewPhase(null);
        }
    }

    /**
     * Renders the GENERATING state text: "queued" when the server hasn't actually started
     * the run yet, "reconnecting" while polling reconnects, or the normal progress labels
     * otherwise.
     */
    private void updateGeneratingPhaseText() {
        // Reconnecting takes priority over queued; when both hold, only the reconnecting text is
        // shown.
        if (sttStatusService.isReconnecting()) {
            showReconnectingText();
            return;
        }
        // Read on the calling thread, so the text reflects the status at call time rather than
        // when the runnable runs.
        final boolean queued = isJobQueued();
        Platform.runLater(() -> {
            if (queued) {
                final String message = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.queued");
                currentFilesOfTotalStatsFeature.setDescription(message);
                remainingTimeStatsFeature.setTitle("?");
                remainingTimeStatsFeature.setDescription(message);
            } else {
                currentFilesOfTotalStatsFeature.setDescription(
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.filesTranscribed"));
                remainingTimeStatsFeature.setDescription(
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.eta"));
            }
        });
    }

    /**
     * Shows the "reconnecting" indicator instead of progress.
     */
    private void showReconnectingText() {
        Platform.runLater(() -> {
            final String message = messageService.getLocaleBundle()
                    .getString("automaticTranscriptionStatus.reconnecting");
            currentFilesOfTotalStatsFeature.setDescription(message);
            remainingTimeStatsFeature.setTitle("?");
            remainingTimeStatsFeature.setDescription(message);
        });
    }

    /**
     * During generation the job counts as queued as long as the server reports
     * no status, {@code NOT_RUNNING} or {@code READY} – i.e. the run hasn't started yet.
     */
    private boolean isJobQueued() {
        // A missing status object counts as queued, the same as a null state.
        AutomaticTranscriptStatus latest = sttStatusService.getLatestStatus().get();
        return isQueued(latest == null ? null : latest.getStatus());
    }

    /**
     * Package-private and static, so the queued rule can be checked without a controller instance.
     */
    static boolean isQueued(GenerationState state) {
        return state == null
                || state == GenerationState.NOT_RUNNING
                || state == GenerationState.READY;
    }

    private void updateTextsOnNewPhase(String key) {
        Platform.runLater(() -> {
            if (key != null) {
                currentFilesOfTotalStatsFeature.setDescription(messageService.getLocaleBundle().getString(key));
            } else {
                currentFilesOfTotalStatsFeature.setDescription("?");
            }
            remainingTimeStatsFeature.setTitle("?");

            // The state is read when the runnable executes, not when the key was chosen. During
            // DOWNLOADING the file-count title is forced to "1".
            if (sttStatusService.getState() == STTState.DOWNLOADING) {
                currentFilesOfTotalStatsFeature.setTitle("1");
            }

        });
    }

    /**
     * Example: 2 completed uploads and 3 persons gives "2 / 3". Both sizes are read when the
     * runnable executes.
     */
    private void onCompleted(ListChangeListener.Change<?> change) {
        Platform.runLater(() -> {
            currentFilesOfTotalStatsFeature.setTitle(
                    sttStatusService.getTransferProgressInfo().getCompletedUploads().size()
                            + " / " +
                            automaticTranscriptService.getCurrentInfo().getPersons().size()
            );
        });
    }
}
