package eu.mimerix.easytranscript3.networking.automatictranscription.service;

import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptStatus;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.GenerationState;
import eu.mimerix.easytranscript3.configs.HttpResolverConfig;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;
import eu.mimerix.easytranscript3.networking.automatictranscription.websocket.StompSessionHandler;
import eu.mimerix.easytranscript3.service.AlertService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;
import eu.mimerix.easytranscript3.service.MessageService;

import jakarta.annotation.PreDestroy;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.converter.JacksonJsonMessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.RestClientXhrTransport;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * Owns the STOMP/WebSocket connection plus a recovery loop layered on top of the bounded
 * reconnect-tries path:
 *
 * <ol>
 *   <li><b>Initial / within-budget:</b> connect, then decrement-and-retry with exponential backoff.
 *   <li><b>Recovery mode:</b> when the budget is exhausted, instead of resetting immediately, enter a
 *       bounded recovery window: a single background thread periodically reconciles state via the REST
 *       status poll, so a job that finished during the outage is downloaded rather than discarded, and a
 *       still-running job gets a fresh live connection. If the window expires the process is reset and
 *       the user informed. Whichever of (reconnect | terminal | window-expiry) fires first atomically
 *       calls {@code compareAndSet(true,false)} and performs the single follow-up action.
 * </ol>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class STTWebSocketService {

    private final STTStatusService statusService;
    private final CredentialsService credentialsService;
    private final AlertService alertService;
    private final AutomaticTranscriptService automaticTranscriptService;
    private final DialogService dialogService;
    private final MessageService messageService;
    private final ObjectProvider<STTService> sttServiceProvider;

    // created lazily on first use
    private volatile WebSocketStompClient stompClient;
    private volatile ThreadPoolTaskScheduler heartbeatScheduler;

    // Dedicated single-threaded daemon executor so (re)connects run one at a time, off the calling thread.
    // Shut down on app exit.
    private final ExecutorService connectExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stt-ws-connect");
        t.setDaemon(true);
        return t;
    });

    @Value("${easytranscript.license-server-url}")
    @Setter
    private String licenseServerUrl;
    /** Total time we keep trying to re-attach to an in-flight job before giving up (default 5 min). */
    @Value("${easytranscript.stt.recovery-window-seconds:300}")
    @Setter
    private long recoveryWindowSeconds = 300;
    /** Interval between recovery ticks (one REST reconcile each). */
    @Setter
    private long recoveryPollSeconds = 15;

    private final AtomicBoolean recovering = new AtomicBoolean(false);
    // wall-clock millis at which the current recovery episode started
    private volatile long recoveryStartedAtMillis;
    private volatile ScheduledFuture<?> recoveryTask;
    // Lazily created when recovery first starts.
    private volatile ScheduledExecutorService scheduledExecutor;

    /**
     * Full initial connect.
     */
    public void handleGeneratingPhase() {
        statusService.setReconnectTriesLeft(STTStatusService.DEFAULT_RECONNECT_TRIES);
        connectToWebSocket(automaticTranscriptService.getCurrentInfo().getUuid());
    }

    /**
     * Opens a new STOMP connection to subscribe to generation status updates (does not start an ASR job).
     * Runs on the connect executor; on connect failure the reconnect/recovery path is re-armed.
     */
    public void connectToWebSocket(String uuid) {
        log.debug("Connecting to websocket for project {} ...", uuid);
        StompSessionHandler sessionHandler = new StompSessionHandler(uuid, statusService, this, alertService, automaticTranscriptService, sttServiceProvider.getObject());
        connectExecutor.execute(() -> {
            try {
                StompHeaders connectHeaders = new StompHeaders();
                HashMap<String, String> authHeaders = credentialsService.getDeviceIdAuthHeaders();
                // Thrown so the catch below routes missing credentials through the same failure
                // path as a failed connect.
                if (authHeaders == null) {
                    throw new NullPointerException("auth headers are empty.");
                }
                authHeaders.forEach(connectHeaders::add);

                WebSocketHttpHeaders webSocketHttpHeaders = new WebSocketHttpHeaders();
                // Failures can surface either synchronously (caught below) or through the returned
                // future; both call handleConnectFailure.
                getWebSocketClient().connectAsync(licenseServerUrl + "/stomp", webSocketHttpHeaders, connectHeaders, sessionHandler)
                        .exceptionally(ex -> {
                            log.error("WebSocket connection attempt failed.", ex);
                            handleConnectFailure(uuid, sessionHandler);
                            return null;
                        });
            } catch (Exception e) {
                log.error("Could not connect to websocket.", e);
                handleConnectFailure(uuid, sessionHandler);
            }
        });
    }

    /**
     * Connect attempt failed: dispose the session handler and re-arm reconnect/recovery, unless a
     * recovery loop is already active.
     */
    private void handleConnectFailure(String uuid, StompSessionHandler sessionHandler) {
        sessionHandler.dispose();
        // While recovering, connect failures must not start the backoff path in parallel with the
        // tick loop.
        if (recovering.get()) {
            // a recovery tick owns retries; let the next tick re-attempt rather than nest
            log.info("Connect attempt for {} failed while recovery is active; will retry on the next recovery tick.", uuid);
            return;
        }
        scheduleReconnectOrRecover(uuid);
    }

    /**
     * Bounded reconnect-with-backoff. Retries the same job while the budget allows; once exhausted
     * enters {@link #enterRecoveryMode(String)} instead of resetting immediately. No-op if recovery is
     * already owning retries.
     */
    public void scheduleReconnectOrRecover(String uuid) {
        if (recovering.get()) {
            log.info("Reconnect request for {} while recovery is active; the recovery loop owns retries.", uuid);
            return;
        }
        // The budget is decremented before checking, so a budget of 3 allows two delayed
        // reconnects and the third failure enters recovery.
        final int triesLeft = statusService.decrementReconnectTriesLeft();
        if (triesLeft > 0) {
            // attemptIndex runs 1..2 here: triesLeft 2 gives attempt 1 (1s delay), triesLeft 1
            // gives attempt 2 (2s delay); the third decrement reaching 0 goes straight to
            // recovery, so backoff never exceeds 2s on this path.
            final int attemptIndex = STTStatusService.DEFAULT_RECONNECT_TRIES - triesLeft;
            final long delaySeconds = backoffSeconds(attemptIndex);
            log.info("Reconnecting to websocket in {}s ({} of {}) ...", delaySeconds, attemptIndex, STTStatusService.DEFAULT_RECONNECT_TRIES);
            // The delayed executor is not the connect executor; after the delay connectToWebSocket
            // hands the work over to the single connect thread.
            CompletableFuture.runAsync(() -> connectToWebSocket(uuid),
                    CompletableFuture.delayedExecutor(delaySeconds, TimeUnit.SECONDS))
                    .exceptionally(ex -> {
                        log.error("Failed to schedule websocket reconnect for {}", uuid, ex);
                        return null;
                    });
        } else {
            enterRecoveryMode(uuid);
        }
    }

    /**
     * Enter the bounded recovery window: mark the status as reconnecting and run a REST reconcile per
     * tick. Idempotent (won't double-schedule).
     */
    public void enterRecoveryMode(String uuid) {
        // Only the caller that flips false to true sets up the loop; concurrent or repeated
        // entries return here, so at most one recovery task is scheduled per episode.
        if (!recovering.compareAndSet(false, true)) {
            return; // already recovering
        }
        // The window is measured from this timestamp on each tick, so it must be set before the
        // first tick, which runs with zero initial delay.
        recoveryStartedAtMillis = System.currentTimeMillis();
        statusService.setReconnecting(true);
        log.warn("Lost live connection to license server \u2014 entering recovery for project {} (window {}s).", uuid, recoveryWindowSeconds);
        recoveryTask = scheduler().scheduleWithFixedDelay(
                () -> recoveryTick(uuid), 0, recoveryPollSeconds, TimeUnit.SECONDS);
        // A stop may have raced in while we were setting up; if the flag already flipped back, cancel
        if (!recovering.get()) {
            recoveryTask.cancel(false);
        }
    }

    /** One recovery tick: window-expiry check, then REST reconcile. */
    private void recoveryTick(String uuid) {
        try {
            if (!recovering.get()) {
                return; // stopped
            }
            // Only meaningful while we still think a job is running.
            if (statusService.getState() != STTState.GENERATING) {
                stopRecovery();
                return;
            }
            // Integer division truncates, so expiry can fire up to one poll interval after the
            // window nominally ends, e.g. with 300s window and 15s ticks the last check lands at
            // 300s or later.
            long elapsedSeconds = (System.currentTimeMillis() - recoveryStartedAtMillis) / 1000L;
            if (elapsedSeconds >= recoveryWindowSeconds) {
                // bounded give-up: stop exactly once, then reset + inform
                if (stopRecovery()) {
                    log.error("Recovery window ({}s) expired for {} \u2014 giving up.", recoveryWindowSeconds, uuid);
                    statusService.resetCurrentProcess();
                    showLostConnectionDialog();
                }
                return;
            }

            // REST reconcile — a job that finished during the outage must be downloaded, not discarded;
            // a still-running job gets a fresh STOMP connection.
            reconcileViaRest(uuid);
        } catch (Exception ex) {
            // Exceptions are swallowed because an exception escaping a scheduleWithFixedDelay task
            // suppresses all later executions, which would silently end recovery.
            log.error("Recovery tick failed for {}.", uuid, ex);
        }
    }

    /**
     * Reconciles the in-flight job against the REST status endpoint: an unknown job means the server
     * lost it across the outage → lost-job; a terminal state is dispatched once after
     * {@link #stopRecovery()}; an in-flight state leads to a STOMP reconnect.
     */
    private void reconcileViaRest(String uuid) {
        sttServiceProvider.getObject().getJobStatus().subscribe(response -> {
            // The response arrives asynchronously and may land after a reconnect or expiry already
            // ended recovery; acting then would dispatch a second follow-up.
            if (!recovering.get()) {
                return; // a competing terminal/reconnect already stopped recovery
            }
            AutomaticTranscriptStatus status = response.getBody();
            // A null body, a missing uuid or a different job's uuid all count as the job being
            // gone.
            if (status == null || status.getUuid() == null || !uuid.equals(status.getUuid())) {
                // missing or different job → the job is gone → lost-job.
                if (stopRecovery()) {
                    log.error("License server no longer knows job {} \u2014 treating as lost.", uuid);
                    statusService.resetCurrentProcess();
                    alertService.showServerError();
                }
                return;
            }
            GenerationState state = status.getStatus();
            if (state == GenerationState.FINISHED) {
                // Each branch stops recovery before acting, so exactly one of reconnect, terminal
                // dispatch or expiry performs its action.
                if (!stopRecovery()) return; // single terminal dispatch: only first caller proceeds
                log.info("Job {} finished during recovery \u2014 downloading.", uuid);
                statusService.startDownloadOfTranscript();
            } else if (state == GenerationState.ERROR) {
                if (!stopRecovery()) return;
                log.error("Job {} errored during recovery.", uuid);
                statusService.resetCurrentProcess();
                alertService.showGenerationFailed();
            } else {
                // Still running — reconnect the live STOMP socket with a fresh reconnect-tries budget.
                if (!stopRecovery()) return;
                log.info("License server back; re-attaching live connection for job {}.", uuid);
                // Restores the full budget of 3 so a fresh disconnect after re-attaching gets the
                // same backoff tries before recovery again.
                statusService.setReconnectTriesLeft(STTStatusService.DEFAULT_RECONNECT_TRIES);
                connectToWebSocket(uuid);
            }
        }, err -> {
            // License server still down — keep retrying within the window.
            log.warn("Recovery REST reconcile for {} failed (server likely still down).", uuid, err);
        });
    }

    /**
     * Called on a successful reconnect: the in-flight job survived the outage.
     */
    public void notifyReconnected() {
        stopRecovery();
    }

    /**
     * Stops the recovery loop if it is running. The single exactly-once checkpoint for terminal
     * dispatch: {@code compareAndSet(true,false)} guarantees only the first racing caller (reconnect,
     * terminal reconcile, or window expiry) performs the follow-up action. Safe to call when idle.
     *
     * @return {@code true} if THIS call stopped a live recovery (caller should perform the follow-up).
     */
    public boolean stopRecovery() {
        // Returns true only for the caller that actually ended an active episode; later or idle
        // callers get false.
        boolean wasRecovering = recovering.compareAndSet(true, false);
        if (wasRecovering) {
            ScheduledFuture<?> task = recoveryTask;
            if (task != null) {
                task.cancel(false);
            }
            log.info("Recovery stopped.");
        }
        // Cleared even when idle, so the reconnecting flag cannot stay set after any stop call.
        statusService.setReconnecting(false);
        return wasRecovering;
    }

    /** Exponential backoff 1s → 2s → 4s → capped 8s for the bounded reconnect-tries path. */
    static long backoffSeconds(int attemptIndex) {
        // Indices below 1 (zero or negative) are treated as the first attempt, so the delay never
        // drops under 1s.
        int safe = Math.max(1, attemptIndex);
        // The shift is capped at 6 so large indices cannot overflow or wrap; the result is then
        // clamped to 8s anyway, e.g. index 3 gives 4, index 10 gives 8.
        long candidate = 1L << Math.min(safe - 1, 6); // 1,2,4,...
        return Math.min(candidate, 8L);
    }

    private void showLostConnectionDialog() {
        runOnFxThread(() -> dialogService.createDialog(
                messageService.getLocaleBundle().getString("exceptionAlert.Title"),
                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.connectionLost"),
                Modality.WINDOW_MODAL,
                Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))).showAndWait());
    }

    /** Overridable indirection for running work on the FX thread. */
    protected void runOnFxThread(Runnable r) {
        // Dialogs must be created on the JavaFX application thread; the recovery thread is not
        // that thread.
        Platform.runLater(r);
    }

    private ScheduledExecutorService scheduler() {
        ScheduledExecutorService local = scheduledExecutor;
        if (local == null) {
            // Double-checked creation under the instance lock so concurrent first calls share one
            // recovery executor.
            synchronized (this) {
                if (scheduledExecutor == null) {
                    scheduledExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                        Thread t = new Thread(r, "stt-ws-recovery");
                        t.setDaemon(true);
                        return t;
                    });
                }
                local = scheduledExecutor;
            }
        }
        return local;
    }

    protected WebSocketStompClient getWebSocketClient() {
        // The null check is not synchronized, so two concurrent first calls can each build a
        // client and heartbeat scheduler; the connect executor keeps the normal path
        // single-threaded.
        if (stompClient != null) {
            return stompClient;
        }
        // SockJS info requests go through a RestClient built with the system resolver.
        SockJsClient sockJsClient = new SockJsClient(
                Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient())));
        sockJsClient.setInfoReceiver(new RestClientXhrTransport(HttpResolverConfig.systemResolverRestClientBuilder().build()));
        stompClient = new WebSocketStompClient(sockJsClient);
        stompClient.setMessageConverter(new JacksonJsonMessageConverter());
        // App-level STOMP heartbeat every 10 s in both directions; needs a task scheduler to be honored.
        heartbeatScheduler = new ThreadPoolTaskScheduler();
        heartbeatScheduler.setPoolSize(1);
        heartbeatScheduler.setThreadNamePrefix("stt-stomp-heartbeat-");
        heartbeatScheduler.setDaemon(true);
        heartbeatScheduler.initialize();
        // Without a task scheduler the client cannot send or check heartbeats, so the 10000 ms
        // heartbeat below would not be honored.
        stompClient.setTaskScheduler(heartbeatScheduler);
        stompClient.setDefaultHeartbeat(new long[]{10000, 10000});
        return stompClient;
    }

    @PreDestroy
    public void shutdown() {
        // Stops recovery first so no tick keeps running while the executors are shut down.
        stopRecovery();
        // shutdownNow interrupts any in-progress connect; queued connects are dropped.
        connectExecutor.shutdownNow();
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
        }
        if (stompClient != null) {
            stompClient.stop();
        }
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdown();
        }
    }
}
