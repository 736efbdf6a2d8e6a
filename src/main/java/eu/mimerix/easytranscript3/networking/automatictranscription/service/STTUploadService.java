/*
 * Uploads the media file of each person in the current automatic-transcript project to the
 * speech-to-text server, then asks the server to start transcription. handleUploadingPhase saves
 * the project info and opens the upload dialog. It then runs uploadMediaFiles, which uploads the
 * persons one after another through uploadMedia and executeUploadRequest. A failed upload is
 * stored on its Person, and the first such failure is raised again so that a single handler maps
 * errors to dialogs and requests deletion of the server job. Progress callbacks add to the
 * TransferProgressInfo shared with the status service, and the whole subscription is registered
 * there as an ongoing request.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.service;

import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.Person;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.ETFileBody;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.TransferException;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.TransferProgressInfo;
import eu.mimerix.easytranscript3.service.AlertService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

@Slf4j
@Service
@RequiredArgsConstructor
public class STTUploadService {

    private final STTDialogService sttDialogService;
    private final STTStatusService statusService;
    private final STTDeletionService deletionService;
    private final WebClient sttWebClient;
    private final CredentialsService credentialsService;
    private final AlertService alertService;
    private final AutomaticTranscriptService automaticTranscriptService;
    private final ExceptionAlert exceptionAlert;

    /**
     * Number of retries for transient network errors in one upload chain; the default 2 allows up
     * to three tries per authentication mode.
     */
    @Value("${easytranscript.stt.upload-max-retries:2}")
    private int uploadMaxRetries;

    /**
     * First backoff delay for those retries; Reactor's backoff grows it exponentially from this
     * value and adds jitter.
     */
    @Value("${easytranscript.stt.upload-retry-delay-ms:2000}")
    private long uploadRetryDelayMs;

    /**
     * The total size is computed before the person and uuid checks, so an unreadable media file
     * fails first. The emptiness errors use the supplier form, so the exception is created only on
     * subscription.
     */
    public Mono<List<Person>> uploadMediaFiles() {
        log.debug("Uploading media files ...");

        try {
            statusService.getTransferProgressInfo().calculateTotalLength(automaticTranscriptService.getCurrentInfo());
        } catch (IOException e) {
            log.error("Could not calculate total upload size.", e);
            return Mono.error(e);
        }

        AutomaticTranscriptCreationInfo info = automaticTranscriptService.getCurrentInfo();

        if (info.getPersons().isEmpty()) {
            log.error("Could not upload media files. No persons added.");
            return Mono.error(IllegalArgumentException::new);
        }

        if (info.getUuid() == null || info.getUuid().isBlank()) {
            log.error("Could not upload media files. Uuid is empty.");
            return Mono.error(IllegalArgumentException::new);
        }

        // Flux.concat subscribes to one upload Mono at a time, so files are sent sequentially and
        // progress counts a single file at any moment.
        return Flux.concat(
            info.getPersons()
                .stream()
                .map(person -> uploadMedia(info.getUuid(), person)
                    .onErrorResume(e -> {
                        // Turning the error into the person value keeps later uploads running, and
                        // the collected list holds every person, failed or not.
                        person.setException((Exception) e);
                        return Mono.just(person);
                    })
                    .doOnSuccess(p -> {
                        // Only uploads without a stored exception are recorded as completed with
                        // the status service.
                        if (p == null || p.getException() != null) {
                            log.error("Upload of media file for person {} failed.", person.getUuid(), person.getException());
                        } else {
                            statusService.addCompletedUpload(p.getUuid());
                            log.info("Uploaded media file for person {}", p.getUuid());
                        }
                    })
                ).toList())
            .doOnComplete(() -> log.info("Upload media files for project {}", info.getUuid()))
            .collectList();
    }

    /**
     * Must run on a fresh project flow: it saves first so the uuid used in the upload URLs is
     * persisted before any request is sent.
     */
    public void handleUploadingPhase() {
        // save current info so the uuid etc. is persisted
        automaticTranscriptService.save(automaticTranscriptService.getCurrentInfo());

        sttDialogService.showUploadInfoDialog();
        statusService.getShowStatusInfoPopOver().setValue(true);

        // Per-person errors are turned into values inside uploadMediaFiles and the first one is
        // raised again here, so this error handler sees failed uploads as well as failures raised
        // before any upload starts: the size calculation, an empty person list or a blank uuid.
        Mono<List<Person>> uploadFlow = uploadMediaFiles()
            .flatMap(people -> people.stream()
                .filter(p -> p.getException() != null)
                .findFirst()
                .<Mono<List<Person>>>map(p -> Mono.error(p.getException()))
                .orElseGet(() -> Mono.just(people)))
            .publishOn(Schedulers.boundedElastic())
            .doOnError(Exception.class, e -> {
                // Runs on a boundedElastic thread because of publishOn above. The deletion is
                // fire-and-forget, and its outcome is only logged.
                handleMediaFileUploadError(e);
                // clean up the server-side job after a failed upload
                deletionService.deleteTranscriptionJob()
                    .subscribe(
                        ignored -> log.debug("Server-side transcription job deleted after upload failure."),
                        err -> log.error("Failed to delete server-side transcription job after upload failure", err)
                    );
            });

        // The error still travels past doOnError, so after a failed upload this flatMap is skipped
        // and the subscriber's error callback only logs it. An empty list completes without
        // starting transcription.
        Disposable overallProcess = uploadFlow.flatMap(people -> {
                if (people.isEmpty()) {
                    return Mono.empty();
                }
                // The uuid is read again from the current info here, not captured from the upload
                // step.
                return startTranscription(automaticTranscriptService.getCurrentInfo().getUuid())
                    .doOnError(WebClientResponseException.class, this::handleStartTranscriptionError);
            })
            .subscribe(
                res -> {
                    // retrieve() turns error statuses into exceptions, so in practice only
                    // successful answers arrive here and move the status to the generating phase.
                    if (res.getStatusCode().is2xxSuccessful()) {
                        log.info("Transcription started successfully.");
                        statusService.switchToGeneratingPhase();
                    }
                },
                err -> log.error("Transcription failed", err)
            );

        // Keeps the subscription with the status service's ongoing requests.
        statusService.getOngoingRequests().add(overallProcess);
    }

    /**
     * Specific codes are tested before the broad 4xx and 5xx checks. For example, 402 shows the
     * insufficient-balance dialog and never the generic client error, and 409 offers the update
     * alert. Codes outside 4xx and 5xx show nothing, but every path ends by resetting the current
     * process.
     */
    private void handleStartTranscriptionError(WebClientResponseException e) {
        HttpStatusCode statusCode = e.getStatusCode();

        if (statusCode.value() == HttpStatus.UNAUTHORIZED.value()) {
            log.error("Got unauthorized error when trying to upload.");
            sttDialogService.showUnauthorizedError();
        } else if (statusCode.value() == HttpStatus.CONFLICT.value()) {
            log.error("Got conflict error when trying to upload.");
            alertService.showUpdateRequiredOr(sttDialogService::showFailedToCreateProjectGenericClientError);
        } else if (statusCode.value() == HttpStatus.BAD_REQUEST.value()) {
            log.error("Got bad request error when trying to upload.");
            sttDialogService.showFailedToCreateProjectAlreadyRunning();
        } else if (statusCode.value() == HttpStatus.PAYMENT_REQUIRED.value()) {
            log.error("insufficient balance when trying to start transcription.");
            sttDialogService.showInsufficientBalance();
        } else if (statusCode.is4xxClientError()) {
            log.error("Got other client error when trying to upload.");
            alertService.showUpdateRequiredOr(sttDialogService::showFailedToCreateProjectGenericClientError);
        } else if (statusCode.is5xxServerError()) {
            log.error("Got server error when trying to upload.");
            alertService.showServerError();
        }
        statusService.resetCurrentProcess();
    }

    @NotNull
    private Mono<Person> uploadMedia(String projectUuid, Person person) {

        // The upload is first tried with device-id headers. A 401 or 403 TransferException starts
        // one more chain with full authentication, which gets its own transient retries. Any other
        // error passes through unchanged. thenReturn emits the person only after the request
        // completes.
        return executeUploadRequest(projectUuid, person, false)
            .retryWhen(transientNetworkRetrySpec())
            .onErrorResume(e -> {
                if (e instanceof TransferException transferException
                        && (transferException.getStatus() == HttpStatus.UNAUTHORIZED.value()
                        || transferException.getStatus() == HttpStatus.FORBIDDEN.value())) {
                    log.warn("Request with deviceId auth failed with status {}. Retrying with full authentication.", transferException.getStatus());

                    return executeUploadRequest(projectUuid, person, true)
                        .retryWhen(transientNetworkRetrySpec());
                }
                return Mono.error(e);
            })
            .thenReturn(person);
    }

    /**
     * Only errors accepted by isTransientNetworkError are retried. totalRetries is zero-based, so
     * with the default of 2 the log shows 1/2 and then 2/2. After the last try the original
     * failure is rethrown instead of Reactor's exhaustion exception, so the type checks in
     * uploadMedia and handleMediaFileUploadError still see the real cause.
     */
    private Retry transientNetworkRetrySpec() {
        return Retry.backoff(uploadMaxRetries, Duration.ofMillis(uploadRetryDelayMs))
                .filter(this::isTransientNetworkError)
                .doBeforeRetry(rs -> log.warn("Transient upload error, retrying ({}/{}): {}: {}",
                        rs.totalRetries() + 1, uploadMaxRetries,
                        rs.failure().getClass().getSimpleName(), rs.failure().getMessage()))
                .onRetryExhaustedThrow((spec, signal) -> signal.failure());
    }

    /**
     * Counts request-level WebClient failures and any IOException as transient, including
     * subclasses such as socket timeouts and unknown hosts.
     */
    boolean isTransientNetworkError(Throwable t) {
        if (t instanceof WebClientRequestException) {
            return true;
        }

        if (t instanceof IOException) {
            return true;
        }

        return false;
    }

    private Mono<Void> executeUploadRequest(String projectUuid, Person person, boolean fullAuth) {
        // defer rebuilds the file body, listener and headers on every subscription, so each retry
        // reads the file again from the start and re-evaluates the credentials.
        return Mono.defer(() -> {
            MultipartBodyBuilder builder = new MultipartBodyBuilder();
            ETFileBody fileBody = new ETFileBody(person.getMediaPath().toFile());
            fileBody.setListener(this::updateTransferProgress);
            builder.part("file", fileBody);

            return sttWebClient.post()
                    .uri("/projects/" + projectUuid + "/" + person.getUuid())
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .headers(headers -> {
                        // The flag picks the header set for this attempt; a null map adds no auth
                        // headers.
                        HashMap<String, String> authHeaders = fullAuth
                                ? credentialsService.getAuthHeadersForFullAuthentication()
                                : credentialsService.getDeviceIdAuthHeaders();
                        if (authHeaders != null) {
                            authHeaders.forEach(headers::add);
                        }
                    })
                    .body(BodyInserters.fromMultipartData(builder.build()))
                    .retrieve()
                    .onStatus(HttpStatusCode::isError, response -> Mono.error(
                            new TransferException("Upload failed: " + response.statusCode(), response.statusCode().value())))
                    .toBodilessEntity()
                    .then();
        });
    }

    /**
     * synchronized so that concurrent listener calls cannot interleave the read-modify-write of
     * both counters. A window is closed once at least 1000 ms have passed since its start. For
     * example, callbacks arriving 400 ms and then 1050 ms after the start close it on the second
     * call.
     */
    private synchronized void updateTransferProgress(long delta) {
        TransferProgressInfo transferProgressInfo = statusService.getTransferProgressInfo();

        transferProgressInfo.setWrittenInCurrentWindow(transferProgressInfo.getWrittenInCurrentWindow() + delta);
        transferProgressInfo.setTransferred(transferProgressInfo.getTransferred() + delta);

        long diff = System.currentTimeMillis() - transferProgressInfo.getWindowStartEpochMillis();

        if (diff >= 1000L) {
            handleTransferRateAdjustment(diff, transferProgressInfo);
        }
    }

    /**
     * The sample is the raw byte count of the window and is not divided by its length. For
     * example, 300000 bytes over 1200 ms adds 300000. The window start and the counter are reset
     * here before the next callback. The list is changed only on the JavaFX application thread and
     * trimmed from the front to its last five samples.
     */
    private void handleTransferRateAdjustment(long diff, TransferProgressInfo transferProgressInfo) {
        if (diff > 1500) {
            log.warn("High RTT for sending 4096b: {}ms!", diff);
        }

        transferProgressInfo.setWindowStartEpochMillis(System.currentTimeMillis());

        long sample = transferProgressInfo.getWrittenInCurrentWindow();
        transferProgressInfo.setWrittenInCurrentWindow(0);

        Platform.runLater(() -> {
            transferProgressInfo.getWrittenPerSecond().add(sample);
            if (transferProgressInfo.getWrittenPerSecond().size() > 5) {
                transferProgressInfo.getWrittenPerSecond().removeFirst();
            }
        });
    }

    /**
     * The process is reset before any dialog is shown. The socket and host exceptions are
     * IOException subclasses, so they must be tested before the IOException branch, which reports
     * an unreadable media file. Otherwise a timeout would be shown as a read failure.
     */
    public void handleMediaFileUploadError(Exception e) {
        log.error("Could not upload media file.", e);
        statusService.resetCurrentProcess();

        if (e instanceof IllegalArgumentException) {
            exceptionAlert.showModal();
        } else if (e instanceof NullPointerException) {
            log.error("Exception is a NullPointerException.");
            alertService.showServerError();
        } else if (e instanceof WebClientRequestException
            || e instanceof SocketException
            || e instanceof SocketTimeoutException
            || e instanceof UnknownHostException
        ) {
            alertService.showConnectionError();
        } else if (e instanceof IOException) {
            log.error("Exception is an IOException.");
            sttDialogService.showFailedToReadMediaFile();
        } else if (e instanceof TransferException ex) {
            handleTransferException(ex);
        } else {
            alertService.showServerError();
        }
    }

    /**
     * Maps the HTTP status of a failed upload: 401 shows the unauthorized dialog, 507 shows the
     * quota dialog, and 423, 400 and 208 offer the update-required alert falling back to the
     * exception modal. Anything else shows the server error.
     */
    private void handleTransferException(TransferException ex) {
        log.error("Exception is a TransferException.");
        log.error("Status code: {}", ex.getStatus());

        if (ex.getStatus() == HttpStatus.UNAUTHORIZED.value()) {
            log.error("User is not authorized to upload media.");
            sttDialogService.showUnauthorizedError();
        } else if (ex.getStatus() == HttpStatus.LOCKED.value()) {
            log.error("Project is already running.");
            alertService.showUpdateRequiredOr(exceptionAlert::showModal);
        } else if (ex.getStatus() == HttpStatus.BAD_REQUEST.value()) {
            log.error("Upload was not a multipart request.");
            alertService.showUpdateRequiredOr(exceptionAlert::showModal);
        } else if (ex.getStatus() == HttpStatus.INSUFFICIENT_STORAGE.value()) {
            sttDialogService.showQuotaExceededWhileUploading();
        } else if (ex.getStatus() == HttpStatus.ALREADY_REPORTED.value()) {
            log.error("File for speaker already uploaded.");
            alertService.showUpdateRequiredOr(exceptionAlert::showModal);
        } else {
            alertService.showServerError();
        }
    }

    /**
     * The credentials service supplies the auth headers for the POST. An error status surfaces as
     * a WebClientResponseException, which the caller passes to handleStartTranscriptionError.
     */
    private Mono<ResponseEntity<Void>> startTranscription(String uuid) {
        log.debug("Starting transcription of project with uuid {} ...", uuid);

        return credentialsService.executeAuthenticated(headers -> sttWebClient.post()
                .uri("/projects/" + uuid)
                .headers(headers)
                .retrieve()
                .toBodilessEntity()
            )
            .onErrorResume(WebClientResponseException.class, Mono::error);
    }
}
