/*
 * Downloads a finished transcript from the transcription server and places it at the location the
 * user chose. handleDownloadingPhase starts the download at once if a location is set. Otherwise
 * it first asks for a location on the JavaFX thread, looping through the dialogs until the user
 * picks a file or agrees to discard the server job. The response body is streamed into a temp zip
 * file while progress goes to STTStatusService. Only transient network failures are retried; other
 * failures become alerts and an empty result. After a successful move the state machine is
 * switched to finished, the transcript service's saved file is deleted and the server-side job is
 * removed.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.service;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.service.AlertService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

/**
 * Service to handle the download of projects from the automatic-transcript-generation server.
 * For user prompts it delegates to {@link STTDialogService}.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class STTDownloadService {
    /**
     * Counts retries after the first attempt, so at most four requests are sent, each retry
     * waiting the fixed delay below. Only errors accepted by isTransientNetworkError are retried.
     */
    private static final int MAX_DOWNLOAD_RETRIES = 3;
    private static final long DOWNLOAD_RETRY_DELAY_MS = 2000L;

    private final STTStatusService sttStatusService;
    private final WebClient sttWebClient;
    private final STTDialogService sttDialogService;
    private final STTDeletionService sttDeletionService;
    private final CredentialsService credentialsService;
    private final AlertService alertService;
    private final AutomaticTranscriptService automaticTranscriptService;
    private final ExceptionAlert exceptionAlert;

    /**
     * While moving the transcript to the user selected location multiple things can go wrong.
     *
     * @param tmpEttFile  tmp file where the .ett file is currently located.
     * @param destination where the user wants the .ett to be.
     * @return actual destination of the moved transcript. Usually equal to the destination but might have a (2) for example if there is already another file with that name.
     * @throws IOException To handle correctly the calling method needs to know if there was an error moving the file.
     */
    @NotNull
    private static Path moveFilesSafely(Path tmpEttFile, Path destination) throws IOException {
        // The extension is added before the collision check so numbering works on the final name:
        // "talk" becomes "talk.ett", then "talk (2).ett" if that file exists.
        Path base = ensureEttExtension(destination);
        Path target = base;
        // Each candidate is derived from base, not from the previous target, so names go "talk
        // (2).ett", "talk (3).ett" and never nest as "talk (2) (3).ett".
        for (int i = 2; Files.exists(target); i++) {
            target = numberedSibling(base, i);
        }
        // Creates any missing parent folders so a location in a not-yet-existing folder still
        // works.
        Files.createDirectories(target.getParent());
        // Any IOException here, for example from an unwritable folder, propagates so
        // moveDownloadedTranscript can ask for another folder.
        Files.move(tmpEttFile, target);
        return target;
    }

    private static Path ensureEttExtension(Path destination) {
        final String fileName = destination.getFileName().toString();
        // Lowercasing with Locale.ROOT keeps the check independent of the user's locale, so
        // "Talk.ETT" is accepted as is and not turned into "Talk.ETT.ett".
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".ett")) {
            return destination;
        }
        return destination.resolveSibling(fileName + ".ett");
    }

    private static Path numberedSibling(Path original, int n) {
        String fileName = original.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // dot > 0 rather than >= 0 treats a name starting with a dot as all stem. ".ett" with n=2
        // gives ".ett (2)", while "talk.ett" with n=3 gives "talk (3).ett".
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        return original.resolveSibling(stem + " (" + n + ")" + extension);
    }

    /**
     * Makes sure the transcript of the current project is downloaded and written as an .ett file to the disk.
     * Asks for a location first if none is set. After the download finished removes the job from the server.
     */
    public void handleDownloadingPhase() {
        Path location = automaticTranscriptService.getCurrentInfo().getTranscriptLocation();
        // A null location and an empty path string both count as "not chosen yet".
        if (location != null && !location.toString().isEmpty()) {
            startDownload();
        } else {
            // The dialogs must run on the JavaFX application thread, so the prompt is queued there
            // instead of being run on the calling thread.
            Platform.runLater(this::promptForDownloadLocation);
        }
    }

    private void startDownload() {
        // downloadTranscript already turns failures into an empty completion, so no error handler
        // is passed. The Disposable is stored in STTStatusService's concurrent set of ongoing
        // requests.
        final Disposable download = asyncDownloadTranscript(automaticTranscriptService.getCurrentInfo())
                .subscribe((v) -> log.info("Downloaded transcript successfully."));
        sttStatusService.getOngoingRequests().add(download);
    }

    private void promptForDownloadLocation() {
        // Declining the dialog or cancelling the file chooser both lead to confirmAbortAndCleanup,
        // which passes this method back as the "back" action. The user therefore cycles through
        // the dialogs until they pick a file or confirm the discard.
        if (sttDialogService.confirmChooseDownloadLocation()) {
            final File dest = sttDialogService.chooseTranscriptSaveLocation();
            if (dest != null) {
                automaticTranscriptService.getCurrentInfo().setTranscriptLocation(dest.toPath());
                startDownload();
            } else {
                confirmAbortAndCleanup(this::promptForDownloadLocation);
            }
        } else {
            confirmAbortAndCleanup(this::promptForDownloadLocation);
        }
    }

    private void confirmAbortAndCleanup(Runnable onBack) {
        // Confirming deletes the job on the server. Declining runs onBack, which re-opens the
        // location prompt.
        if (sttDialogService.confirmDiscardReadyTranscript()) {
            log.info("User discarded transcript {} from server after download cancel.", automaticTranscriptService.getCurrentInfo().getUuid());
            deleteServerSideJob("after download cancel");
        } else {
            onBack.run();
        }
    }

    private void deleteServerSideJob(String context) {
        // Fire-and-forget: the result is only logged, and a failed deletion is not reported back
        // to the caller.
        this.sttDeletionService.deleteTranscriptionJob()
                .subscribe(
                        v -> log.debug("Server-side transcription job deleted {}.", context),
                        e -> log.error("Failed to delete server-side transcription job {}", context, e)
                );
    }

    private Mono<Void> asyncDownloadTranscript(AutomaticTranscriptCreationInfo info) {
        log.debug("Downloading transcript {}...", info.getUuid());
        // doOnSuccess receives null when downloadTranscript completes empty, after an error or an
        // error status, so the move runs only for a real file. then() drops the path.
        return downloadTranscript(info)
                    .doOnSuccess((path) -> {
                        if (path != null) {
                            log.info("Downloaded transcript {}", info.getUuid());
                            moveDownloadedTranscript(path);
                        }
                    })
                    .then();
    }

    private Mono<Path> downloadTranscript(AutomaticTranscriptCreationInfo info) {
        // Example: a refused connection three times followed by a success gives four attempts with
        // about 6 s of waiting. Non-transient errors skip the retries, and retry exhaustion also
        // ends in onErrorResume.
        return attemptDownload(info)
                .retryWhen(Retry.fixedDelay(MAX_DOWNLOAD_RETRIES, Duration.ofMillis(DOWNLOAD_RETRY_DELAY_MS))
                        .filter(STTDownloadService::isTransientNetworkError))
                .onErrorResume(e -> {
                    log.error("Failed to download project: {}", e.getMessage(), e);
                    // Shows the generic server alert and completes empty, so the download ends
                    // without a move.
                    alertService.showServerError();
                    return Mono.empty();
                });
    }

    /**
     * Classifies an error as a transient network blip worth retrying. Any
     * {@link WebClientRequestException} (the request never reached the server or the
     * connection dropped mid-flight) and any {@link IOException} (a low-level socket
     * reset while streaming the body) is retried. HTTP-status server errors
     * ({@code WebClientResponseException}) and application-level failures are NOT
     * transient — they are handled directly by {@link #handleResponseErrors} and
     * should not be re-issued.
     */
    static boolean isTransientNetworkError(Throwable t) {
        return t instanceof WebClientRequestException || t instanceof IOException;
    }

    private Mono<Path> attemptDownload(AutomaticTranscriptCreationInfo info) {
        // attemptDownload is called only once, and retryWhen resubscribes the same Mono, so these
        // headers are read once and reused for every retry. A null map sends no auth headers.
        final HashMap<String, String> authHeaders = credentialsService.getDeviceIdAuthHeaders();

        return sttWebClient.get()
                .uri(STTService.PROJECTS_ROUTE + info.getUuid() + "/download")
                .headers(httpHeaders -> {
                    if (authHeaders != null) {
                        authHeaders.forEach(httpHeaders::add);
                    }
                })
                .exchangeToMono(response -> {
                    // The error status is handled by an alert, and the body is released before
                    // completing empty. An empty completion is not an error, so it is neither
                    // retried nor alerted a second time by onErrorResume.
                    if (response.statusCode().isError()) {
                        handleResponseErrors(response.statusCode());
                        return response.releaseBody().then(Mono.empty());
                    }

                    // getContentLength yields -1 when the header is missing, and that value is
                    // passed on as the total length.
                    final long len = response.headers().asHttpHeaders().getContentLength();
                    log.debug("Total length of downloadable project zip: {}", len);
                    sttStatusService.getTransferProgressInfo().setTotalLength(len);
                    // Each attempt, including a retry, writes to its own freshly named temp file.
                    Path tempZipFile = createTempDownloadFile();

                    // The timestamp is per attempt and is shared with updateTransferProgress,
                    // which moves it forward each time a one-second sample is taken.
                    final AtomicLong lastSampleMillis = new AtomicLong(System.currentTimeMillis());
                    final Flux<DataBuffer> stream = response.bodyToFlux(DataBuffer.class)
                            .doOnNext(dataBuffer -> {
                                final int bytesRead = dataBuffer.readableByteCount();
                                sttStatusService.updateTransferProgress(bytesRead, lastSampleMillis);
                            });

                    log.debug("Writing downloaded zip file to {}", tempZipFile.toAbsolutePath());
                    // CREATE plus WRITE is enough because the file name is unique. The temp path
                    // is emitted only after all buffers are written. This zip file is what
                    // moveDownloadedTranscript later moves under the .ett name.
                    return DataBufferUtils.write(stream, tempZipFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).then(Mono.just(tempZipFile));
                });
    }

    /**
     * Runs on the thread that finished the download. On failure it re-enters through
     * handleMoveFailed on the JavaFX thread with the same temp file, which stays in place until a
     * move succeeds.
     */
    void moveDownloadedTranscript(Path tmpEttFile) {
        log.debug("Moving downloaded transcript ...");
        try {
            Path destination = automaticTranscriptService.getCurrentInfo().getTranscriptLocation();
            destination = moveFilesSafely(tmpEttFile, destination); // might change destination if the file exists already
            // Stores the path actually used, which may carry a " (n)" suffix, so later readers see
            // the real file.
            automaticTranscriptService.getCurrentInfo().setTranscriptLocation(destination);
            finishProjectGeneration();
            automaticTranscriptService.deleteSavedFile();
            log.info("Moved downloaded transcript to {}", destination.toAbsolutePath());
            deleteServerSideJob("after successful download");
        } catch (IOException e) {
            log.error("Could not move transcript.", e);
            Platform.runLater(() -> handleMoveFailed(tmpEttFile));
        }
    }

    private void handleMoveFailed(Path tmpEttFile) {
        // A null result means the user cancelled, so the whole process is reset. Otherwise the
        // chosen path becomes the new location and the move is retried. A further failure comes
        // back here again.
        File chosen = sttDialogService.promptFolderNotWritableAndChoose();
        if (chosen != null) {
            automaticTranscriptService.getCurrentInfo().setTranscriptLocation(chosen.toPath());
            moveDownloadedTranscript(tmpEttFile);
        } else {
            sttStatusService.resetCurrentProcess();
        }
    }

    private void handleResponseErrors(HttpStatusCode statusCode) {
        // Codes are compared as ints so any HttpStatusCode works. 401 opens the unauthorized
        // dialog, 404 opens the update-required or exception alert, and any other 4xx or 5xx opens
        // the generic server alert.
        if (statusCode.value() == HttpStatus.UNAUTHORIZED.value()) {
            log.error("User is not authorized to download.");
            sttDialogService.showUnauthorizedError();
        } else if (statusCode.value() == HttpStatus.NOT_FOUND.value()) {
            log.error("Illegal state reached. Project should be ready to download but server says otherwise.");
            // check if it is an update error
            alertService.showUpdateRequiredOr(exceptionAlert::showModal);
        } else if (statusCode.is4xxClientError() || statusCode.is5xxServerError()) {
            log.error("Server error during project download: {}", statusCode);
            alertService.showServerError();
        }
    }

    private Path createTempDownloadFile() {
        // A random UUID keeps the names of separate attempts apart. deleteOnExit removes the file
        // when the JVM exits normally if it was never moved.
        Path tempZipFile = getTempDirectory().resolve("et3-" + UUID.randomUUID() + ".zip");
        tempZipFile.toFile().deleteOnExit();
        return tempZipFile;
    }

    /**
     * An overridable hook for the folder that holds temp download files.
     */
    @SuppressWarnings("WeakerAccess")
    protected Path getTempDirectory() {
        return Main.getEasytranscriptTempDirectory();
    }

    private void finishProjectGeneration() {
        sttStatusService.switchToFinishedPhase();
    }


}
