/*
 * Clears local transfer state and asks the speech-to-text server to delete the active project.
 * deleteTranscriptionJob clears the latest status and resets the current process as soon as it is
 * called. It then returns a Mono that sends an authenticated DELETE to /projects only once
 * subscribed, and logs success or failure.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.service;

import eu.mimerix.easytranscript3.commons.CredentialsService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class STTDeletionService {
    private final STTStatusService statusService;
    private final WebClient sttWebClient;
    private final CredentialsService credentialsService;

    public void cancelAllOngoingTransfers() {
        statusService.resetCurrentProcess();
    }

    public Mono<ResponseEntity<Void>> deleteTranscriptionJob() {
        log.debug("Deleting active project ...");
        // These two steps run at call time, whether or not the returned request is ever subscribed
        // or succeeds.
        statusService.setLatestStatus(null);
        cancelAllOngoingTransfers();
        return credentialsService.executeAuthenticated(headers -> sttWebClient.delete()
                        .uri("/projects")
                        .headers(headers)
                        .retrieve()
                        .toBodilessEntity())
                .onErrorResume(WebClientResponseException.class, Mono::error)
                .doOnSuccess(voidResponseEntity -> log.info("Deleted active project."))
                .doOnError(throwable -> log.error("Failed to delete transcription job.", throwable));
    }
}
