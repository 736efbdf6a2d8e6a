/*
 * Talks to the transcription server to create jobs, read the current job status and fetch the
 * upload-size limit. At start-up it loads the license and attaches the state listener to the state
 * machine. Each request goes through credentialsService.executeAuthenticated, which supplies the
 * header consumer passed to the WebClient. The upload limit is cached in volatile fields after the
 * first successful fetch, and a failed fetch leaves the fallback in place and is retried on the
 * next call. Status responses are pushed into STTStatusService, and HTTP errors on status requests
 * become a TransferException carrying the status code.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.service;

import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptStatus;
import eu.mimerix.easytranscript3.networking.automatictranscription.listener.STTStateListener;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTEvent;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.TransferException;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.service.AlertService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.security.SignatureException;

import javax.security.auth.login.AccountExpiredException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.statemachine.StateMachine;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Service for creating new projects on the automatic-transcript-generation server and for registration.
 */
@Service
@Getter
@Slf4j
public class STTService {
    /**
     * The trailing slash lets callers append a job id or sub-route directly, as in PROJECTS_ROUTE
     * + uuid + "/download".
     */
    public static final String PROJECTS_ROUTE = "/projects/";
    public static final int MAX_RECONNECT_TRIES = 3;
    private final STTWebSocketService sttWebSocketService;
    private final STTUploadService sttUploadService;
    private final STTDownloadService sttDownloadService;
    private final STTStatusService statusService;
    private final WebClient sttWebClient;
    private final STTStatusService sttStatusService;
    private final StateMachine<STTState, STTEvent> stateMachine;
    private final STTStateListener stateListener;
    private final LicenseService licenseService;
    private final CredentialsService credentialsService;
    private final AlertService alertService;

    @Value("${easytranscript.license-server-url}")
    private String licenseServerUrl;
    /**
     * Volatile because it is written in a reactive callback and read by callers on other threads.
     * The fallback is 2,000,000,000 bytes.
     */
    private volatile long maxUploadSize = 2000000000L; // 2 GB as fallback value before we connect to server
    /**
     * Written after maxUploadSize, so a thread that reads true through this volatile flag also
     * sees the fetched size.
     */
    private volatile boolean maxUploadSizeRetrieved = false;

    public STTService(final STTWebSocketService sttWebSocketService,
                      final STTUploadService sttUploadService,
                      final STTDownloadService sttDownloadService,
                      STTStatusService statusService, WebClient sttWebClient,
                      STTStatusService sttStatusService,
                      StateMachine<STTState, STTEvent> stateMachine,
                      STTStateListener stateListener,
                      LicenseService licenseService,
                      CredentialsService credentialsService, AlertService alertService) {
        this.sttWebSocketService = sttWebSocketService;
        this.sttUploadService = sttUploadService;
        this.sttDownloadService = sttDownloadService;
        this.statusService = statusService;
        this.sttWebClient = sttWebClient;
        this.sttStatusService = sttStatusService;
        this.stateMachine = stateMachine;
        this.stateListener = stateListener;
        this.licenseService = licenseService;
        this.credentialsService = credentialsService;
        this.alertService = alertService;

    }

    /**
     * Tries to load the license from disk. If that fails, logs the error and continues.
     * Registers the state listener afterwards.
     */
    @PostConstruct
    public void setup() {
        // load license from disk
        try {
            // Only the listed checked and argument failures are caught and logged, so start-up
            // continues without a license. Other runtime exceptions still propagate.
            licenseService.loadLicenseFromDisk();
        } catch (SignatureException | AccountExpiredException | IOException | IllegalArgumentException e) {
            log.error("Could not load license from disk.", e);
        }

        // The listener is attached whether or not the license loaded.
        stateMachine.addStateListener(stateListener);
    }

    private Mono<Long> retrieveMaxUploadSize() {
        log.debug("Getting max upload size ...");
        return credentialsService.executeAuthenticated((headers) -> sttWebClient.get()
                        .uri(PROJECTS_ROUTE + "maxUploadSize")
                        .headers(headers)
                        .retrieve()
                        .bodyToMono(Long.class))
                .doOnSuccess((response) -> {
                    maxUploadSize = response;
                    maxUploadSizeRetrieved = true;
                    log.info("Retrieved maximum upload size for automatic transcript generation: {}.", maxUploadSize);
                });
    }


    public Mono<Long> getMaxUploadSize() {
        // Each call before the first success sends its own request, and failures are not cached,
        // so the next call tries again.
        if (!maxUploadSizeRetrieved) {
            // getting max upload size using latest license credentials
            return retrieveMaxUploadSize().doOnError((e) -> { // maybe a connection error occurred
                // A non-HTTP error, such as a refused connection, always shows the connection
                // alert. An HTTP error shows it only when showUpdateRequiredIfUnsupported returns
                // false. doOnError does not swallow the error, so subscribers still receive it.
                if (!(e instanceof WebClientResponseException) || !alertService.showUpdateRequiredIfUnsupported()) {
                    alertService.showConnectionError();
                }
            });
        } else {
            return Mono.just(maxUploadSize);
        }
    }


    public Mono<ResponseEntity<AutomaticTranscriptStatus>> getJobStatus() {
        log.debug("Getting status of current project ...");
        // Only WebClientException errors are remapped. A response error becomes a
        // TransferException with its status code, with 4xx labelled client error and every other
        // status labelled server error. Any other WebClientException is passed on unchanged.
        return credentialsService.executeAuthenticated((headers -> sttWebClient.get()
                        .uri(PROJECTS_ROUTE + "status")
                        .headers(headers)
                        .retrieve()
                        .toEntity(AutomaticTranscriptStatus.class))
                ).onErrorResume(WebClientException.class, e -> {
                    log.error("Got error", e);
                    if (e instanceof WebClientResponseException ex) {
                        if (ex.getStatusCode().is4xxClientError()) {
                            return Mono.error(new TransferException("Could not get project status because of client error.", ex.getStatusCode().value()));
                        } else {
                            return Mono.error(new TransferException("Could not get project status because of server error.", ex.getStatusCode().value()));
                        }
                    } else {
                        return Mono.error(e);
                    }
                })
                .doOnSuccess((res) -> {
                    // The body may be null for an empty response. The value is handed to the
                    // JavaFX thread by setLatestStatus.
                    statusService.setLatestStatus(res.getBody());
                });
    }


    public Mono<ResponseEntity<String>> createAutomaticTranscriptionJob(AutomaticTranscriptCreationInfo projectInformation) {
        log.info("Creating project ...");
        // Sends a multipart request with the info object as its single part "project". The
        // onErrorResume below re-emits the same WebClientResponseException, so callers receive it
        // unchanged.
        return credentialsService.executeAuthenticated(headers -> sttWebClient
                        .post()
                        .uri("/projects")
                        .headers(headers)
                        .body(BodyInserters.fromMultipartData("project", projectInformation))
                        .retrieve()
                        .toEntity(String.class)
                )
                .onErrorResume(WebClientResponseException.class, Mono::error);
    }

}
