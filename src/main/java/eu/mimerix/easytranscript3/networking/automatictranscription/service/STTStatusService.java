/*
 * Holds shared state of the current transcription process for services and the UI. This state is
 * the state machine handle, JavaFX properties for reconnecting, the latest server status and
 * popover visibility, transfer progress, the set of in-flight subscriptions and a reconnect
 * counter. Phase changes are sent as events through StateMachineUtils. JavaFX-bound values are set
 * through runOnFxThread, so listeners fire on the JavaFX thread and a read right after a setter
 * may still see the old value. updateTransferProgress is called for each received or sent buffer
 * and keeps up to five samples, which getAverageWrittenPerSecond averages.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.service;

import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptStatus;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTEvent;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.TransferProgressInfo;
import eu.mimerix.easytranscript3.networking.automatictranscription.utils.StateMachineUtils;

import java.util.Collections;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.statemachine.StateMachine;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;

/**
 * Service to hold status information about current project generation. Is used to communicate status information
 * from other services to UI.
 */
@Service
@RequiredArgsConstructor
@Getter
@Slf4j
public class STTStatusService {

    /**
     * A concurrent set, because subscriptions are added from code that may run off the JavaFX
     * thread.
     */
    private final Set<Disposable> ongoingRequests = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final TransferProgressInfo transferProgressInfo = new TransferProgressInfo();
    private final BooleanProperty showStatusInfoPopOver = new SimpleBooleanProperty();
    private final SimpleObjectProperty<AutomaticTranscriptStatus> latestStatus = new SimpleObjectProperty<>(null);
    private final BooleanProperty reconnecting = new SimpleBooleanProperty(false);
    private final StateMachine<STTState, STTEvent> stateMachine;
    /**
     * Default number of reconnect tries.
     */
    public static final int DEFAULT_RECONNECT_TRIES = 3;
    /**
     * Number of tries to reconnect left.
     */
    private final AtomicInteger reconnectTriesLeft = new AtomicInteger(DEFAULT_RECONNECT_TRIES);

    public boolean isUploading() {
        return getState() == STTState.UPLOADING;
    }

    public boolean isDownloading() {
        return getState() == STTState.DOWNLOADING;
    }

    /**
     * @return if there are samples returns their average rounded up to the next thousands
     * as upload / download progress. Otherwise, returns null.
     */
    public Long getAverageWrittenPerSecond() {
        // An empty sample list gives an empty OptionalDouble, and the method then returns null.
        OptionalDouble rollingAvg = getTransferProgressInfo()
                .getWrittenPerSecond()
                .stream()
                .mapToLong(f -> f)
                .average(); // sums up `writtenPerSecond` and divides by the length of the list
        // Math.ceil keeps exact thousands unchanged: 40_000 stays 40_000 while 40_001 becomes
        // 41_000.
        if (rollingAvg.isPresent()) {
            // rounding up 39_560 -> 40_000 (we do not want KB precision)
            return (long) (Math.ceil(rollingAvg.getAsDouble() / 1000D) * 1000D);
        }
        return null;
    }

    /**
     * Synchronized so concurrent buffers cannot lose counts in transferred or in the window. When
     * more than 1000 ms have passed since the last sample, the window total becomes one sample and
     * the window restarts at zero. A sample can therefore cover more than one second if buffers
     * arrive slowly.
     */
    public synchronized void updateTransferProgress(int bytesRead, AtomicLong lastSampleMillis) {
        TransferProgressInfo info = getTransferProgressInfo();
        info.setTransferred(info.getTransferred() + bytesRead);
        info.setWrittenInCurrentWindow(info.getWrittenInCurrentWindow() + bytesRead);
        long now = System.currentTimeMillis();
        if (now - lastSampleMillis.get() > 1_000) {
            long sample = info.getWrittenInCurrentWindow();
            info.setWrittenInCurrentWindow(0L);
            lastSampleMillis.set(now);
            // The sample is copied into a local before the window is cleared. The list is changed
            // only on the JavaFX thread, so UI code reading it sees a consistent list.
            runOnFxThread(() -> {
                // we only want to know how much we uploaded in the past 5s
                info.getWrittenPerSecond().add(sample);
                // Caps the window at five samples: adding a sixth drops the oldest.
                if (info.getWrittenPerSecond().size() > 5) {
                    info.getWrittenPerSecond().removeFirst();
                }
            });
        }
    }

    /**
     * An overridable hook so callers need not depend on Platform directly.
     */
    protected void runOnFxThread(Runnable r) {
        Platform.runLater(r);
    }

    public void startUploadOfMediaFiles() {
        StateMachineUtils.sendEvent(stateMachine, STTEvent.START_UPLOAD);
    }

    public void startDownloadOfTranscript() {
        StateMachineUtils.sendEvent(stateMachine, STTEvent.START_DOWNLOAD);
    }

    public void switchToGeneratingPhase() {
        StateMachineUtils.sendEvent(stateMachine, STTEvent.START_GENERATION);
    }

    public void switchToFinishedPhase() {
        StateMachineUtils.sendEvent(stateMachine, STTEvent.START_SUCCESS);
    }

    /**
     * Sends RESET, restores the counter to its default of 3 and queues reconnecting=false on the
     * JavaFX thread.
     */
    public void resetCurrentProcess() {
        StateMachineUtils.sendEvent(stateMachine, STTEvent.RESET);
        reconnectTriesLeft.set(DEFAULT_RECONNECT_TRIES);
        setReconnecting(false);
    }

    public void setReconnecting(boolean value) {
        runOnFxThread(() -> reconnecting.set(value));
    }

    public boolean isReconnecting() {
        return reconnecting.get();
    }

    public BooleanProperty reconnectingProperty() {
        return reconnecting;
    }

    public int getReconnectTriesLeft() {
        return this.reconnectTriesLeft.get();
    }

    public void setReconnectTriesLeft(int value) {
        this.reconnectTriesLeft.set(value);
    }

    /**
     * Decrements the reconnectTriesLeft counter by one and returns the new value.
     *
     * @return new value of reconnect counter
     */
    public int decrementReconnectTriesLeft() {
        // Nothing here stops the counter at zero, so repeated calls return negative values.
        return this.reconnectTriesLeft.decrementAndGet();
    }

    public STTState getState() {
        return stateMachine.getState().getId();
    }

    public void setLatestStatus(AutomaticTranscriptStatus status) {
        runOnFxThread(() -> this.latestStatus.set(status));
    }


    public void addCompletedUpload(String personUuid) {
        runOnFxThread(() -> this.transferProgressInfo.getCompletedUploads().add(personUuid));
    }

    public void setEtaFromGenerationServer(long eta) {
        runOnFxThread(() -> this.transferProgressInfo.setEtaFromGenerationServer(eta));
    }
}
