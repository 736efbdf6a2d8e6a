/*
 * Tracks one speech-to-text job, identified by uuid, over a STOMP topic, feeding each status frame
 * into the shared status service, completed uploads and, on ERROR or FINISHED, a failure alert or
 * a transcript download. afterConnected subscribes, replays a cached status for this uuid and
 * pulls a fresh one over REST, and a single-thread watchdog repeats the REST pull after 300
 * seconds without a frame. The terminated flag is set once by the first terminal frame; after
 * that, frames, REST replies and timeouts are ignored and transport errors start no recovery.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.websocket;

import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptStatus;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.GenerationState;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTWebSocketService;
import eu.mimerix.easytranscript3.service.AlertService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;

import java.lang.reflect.Type;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

@Slf4j
@RequiredArgsConstructor
public class StompSessionHandler extends StompSessionHandlerAdapter {

  private final String uuid;
  private final STTStatusService statusService;
  private final STTWebSocketService sttWebSocketService;
  private final AlertService alertService;
  private final AutomaticTranscriptService automaticTranscriptService;
  private final STTService sttService;
  /**
   * Volatile because afterConnected writes these while handleFrame may read them on another
   * thread.
   */
  private volatile StompSession.Subscription subscription;
  private volatile StompSession session;
  /**
   * Person index up to which uploads were already marked completed; changes only when a frame
   * reports a higher index, and is stored after clamping.
   */
  private int currentPerson = 0;
  /**
   * Starts at -1 so the first out-of-range index is logged; repeated reports of that same index
   * stay silent.
   */
  private int lastLoggedOutOfRangePerson = -1;
  private final AtomicBoolean terminated = new AtomicBoolean(false);
  // If no frame arrives within NO_FRAME_TIMEOUT_SECONDS, the job status
  // is reconciled via the REST status endpoint.
  private static final long NO_FRAME_TIMEOUT_SECONDS = 300L;
  /**
   * Daemon thread so a pending timeout does not keep the JVM alive; the single thread runs
   * timeouts one at a time.
   */
  private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "stt-stomp-watchdog");
    t.setDaemon(true);
    return t;
  });
  private ScheduledFuture<?> watchdogTask;
  /**
   * Headers of the last handled frame, reused when the watchdog feeds a REST status into
   * handleFrame.
   */
  private StompHeaders lastHeaders;

  @Override
  public void afterConnected(StompSession session, @NotNull StompHeaders connectedHeaders) {

    log.info("Connected to websocket.");
    log.debug("Subscribing ...");

    this.session = session;
    // Passing this as the handler routes topic frames through getPayloadType and handleFrame.
    this.subscription = session.subscribe("/topic/projects/" + uuid, this);

    // A successful connection restores the full reconnect budget.
    statusService.setReconnectTriesLeft(STTStatusService.DEFAULT_RECONNECT_TRIES);
    sttWebSocketService.notifyReconnected();

    // Handle the latest cached status for this project, if there is any.
    AutomaticTranscriptStatus automaticTranscriptStatus = statusService.getLatestStatus().get();
    // The cached status may be null or belong to another job; only a match for this uuid is
    // replayed.
    if (automaticTranscriptStatus != null && automaticTranscriptStatus.getUuid().equals(uuid)) {
      handleFrame(connectedHeaders, automaticTranscriptStatus);
    }

    // Pull a fresh status over REST.
    lastHeaders = connectedHeaders;
    // Runs asynchronously, so the reply can land before or after later STOMP frames; handleFrame's
    // lock serializes them.
    reconcileViaRest(connectedHeaders);
    resetWatchdog();

  }

  /**
   * Passes the REST status on only if it exists, matches this uuid and the job is not terminated;
   * errors are only logged, so the watchdog is then not re-armed.
   */
  private void reconcileViaRest(StompHeaders headers) {
    sttService.getJobStatus()
        .subscribe(
            response -> {
              AutomaticTranscriptStatus fresh = response.getBody();
              if (fresh != null && uuid.equals(fresh.getUuid()) && !terminated.get()) {
                handleFrame(headers, fresh);
              }
            },
            error -> log.warn("Could not refresh project status via REST.", error));
  }

  /**
   * Cancels any pending timeout and schedules a new one 300 s out. The guard matters because
   * scheduling on a shut-down executor throws RejectedExecutionException, so once shutdownWatchdog
   * has run this never schedules again.
   */
  private synchronized void resetWatchdog() {
    if (terminated.get() || watchdog.isShutdown()) {
      return;
    }
    if (watchdogTask != null) {
      // false leaves an already running timeout uninterrupted.
      watchdogTask.cancel(false);
    }
    watchdogTask = watchdog.schedule(
        this::onNoFrameTimeout, NO_FRAME_TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * Runs on the watchdog thread and does not reschedule itself; the timer is re-armed only when
   * the REST reply reaches handleFrame.
   */
  private void onNoFrameTimeout() {
    if (terminated.get()) {
      return;
    }
    log.warn(
        "No STT status frame for {}s — reconciling job status via REST.",
        NO_FRAME_TIMEOUT_SECONDS);
    reconcileViaRest(lastHeaders != null ? lastHeaders : new StompHeaders());
  }

  private synchronized void shutdownWatchdog() {
    if (watchdogTask != null) {
      watchdogTask.cancel(false);
    }
    // Also interrupts a running timeout; the executor cannot be reused afterwards.
    watchdog.shutdownNow();
  }

  /** Releases the watchdog executor. */
  public void dispose() {
    shutdownWatchdog();
  }

  @Override
  public void handleTransportError(@NotNull StompSession stompSession, @NotNull Throwable throwable) {

    log.error("", throwable);

    shutdownWatchdog();

    if (terminated.get()) {
      // Job already reached a terminal state; no recovery.
      return;
    }

    // A lost connection goes to reconnect-or-recover; any other transport error goes straight to
    // recovery mode.
    if (throwable instanceof ConnectionLostException) {
      log.error("Client has lost connection to WS server.");
      sttWebSocketService.scheduleReconnectOrRecover(uuid);
    } else {
      sttWebSocketService.enterRecoveryMode(uuid);
    }

  }

  @Override
  public void handleException(@NonNull StompSession session, StompCommand command, @NonNull StompHeaders headers, byte @NonNull [] payload, @NonNull Throwable exception) {
    log.error("", exception);
  }

  @Override
  @NotNull
  public Type getPayloadType(@NotNull StompHeaders stompHeaders) {
    // Every topic frame is converted to AutomaticTranscriptStatus, which is why handleFrame can
    // cast the payload.
    return AutomaticTranscriptStatus.class;
  }

  @Override
  public synchronized void handleFrame(@NotNull StompHeaders stompHeaders, Object payload) {

    AutomaticTranscriptStatus automaticTranscriptStatus = (AutomaticTranscriptStatus) payload;

    if (automaticTranscriptStatus == null) {
      log.error("Received frame is empty.");
      return;
    }

    if (terminated.get()) {
      // The job already reached a terminal state; drop late frames.
      log.debug("Ignoring frame for already-terminated job. Status: {}", automaticTranscriptStatus.getStatus());
      return;
    }

    lastHeaders = stompHeaders;
    statusService.setLatestStatus(automaticTranscriptStatus);

    log.info("Status from STT: {}", automaticTranscriptStatus);

    statusService.setEtaFromGenerationServer(automaticTranscriptStatus.getEta());

    // update uploads that have been processed by the queue
    if (automaticTranscriptStatus.getCurrentPerson() > currentPerson) {
      AutomaticTranscriptCreationInfo info = automaticTranscriptService.getCurrentInfo();
      info.personUuidsInRange(currentPerson, automaticTranscriptStatus.getCurrentPerson())
          .forEach(statusService::addCompletedUpload);
      int clamped = info.clampPersonIndex(automaticTranscriptStatus.getCurrentPerson());
      if (clamped != automaticTranscriptStatus.getCurrentPerson()
          && automaticTranscriptStatus.getCurrentPerson() != lastLoggedOutOfRangePerson) {
        // Log each out-of-range ID only once, even if the backend keeps
        // reporting it.
        log.error(
            "Unexpected ID for current person: {} (local person count: {}).",
            automaticTranscriptStatus.getCurrentPerson(),
            info.getPersons().size());
        lastLoggedOutOfRangePerson = automaticTranscriptStatus.getCurrentPerson();
      }
      currentPerson = clamped;
    }

    // check if transcript is finished and unsubscribe or error occurred
    if (automaticTranscriptStatus.getStatus().equals(GenerationState.ERROR)
        || automaticTranscriptStatus.getStatus().equals(GenerationState.FINISHED)) {

      // Only the caller that flips the flag unsubscribes, disconnects and acts on the result, so a
      // duplicate terminal frame cannot start a second download or alert.
      if (!terminated.compareAndSet(false, true)) {
        // Another path already claimed the terminal transition.
        return;
      }

      log.debug("Unsubscribing. Status: {}", automaticTranscriptStatus.getStatus());
      // Watchdog, subscription and session are torn down before the result is acted on.
      shutdownWatchdog();
      subscription.unsubscribe();
      session.disconnect();

      if (automaticTranscriptStatus.getStatus().equals(GenerationState.ERROR)) {

        log.error("Transcript generation failed.");
        statusService.resetCurrentProcess();
        alertService.showGenerationFailed();

      } else {

        log.info("Transcript generation finished.");
        statusService.startDownloadOfTranscript();

      }

    }

    // Re-arms the timeout after each processed frame; after a terminal frame the terminated check
    // makes this a no-op, and null or dropped frames return earlier, leaving the timer unchanged.
    resetWatchdog();

  }

}
