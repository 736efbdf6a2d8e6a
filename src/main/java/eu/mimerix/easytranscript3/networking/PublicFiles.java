package eu.mimerix.easytranscript3.networking;

import java.time.Duration;

import org.slf4j.Logger;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Fetch policy for optional, public text files.
 *
 * <p>This helper <strong>fails open</strong>: on any failure (unreachable host, non-2xx,
 * timeout) it logs at {@code debug} and returns an empty string instead of throwing, and it
 * always publishes the result on the boundedElastic scheduler.
 */
public final class PublicFiles {

    private PublicFiles() {
    }

    /**
     * GETs a small public text file and returns its body, or {@code ""} when the file is
     * unreachable, errors, or exceeds {@code timeout}. Never propagates an error.
     *
     * @param webClient the WebClient used for the request
     * @param url       the URL of the public file
     * @param timeout   the per-request timeout
     * @param log       the logger of the calling component
     * @param what      a short human label for the file, used in the debug log line
     * @return a {@code Mono} that completes with the file body, or {@code ""} on any failure
     */
    public static Mono<String> fetchFailOpen(WebClient webClient, String url, Duration timeout,
                                             Logger log, String what) {
        // The timeout covers the whole body download; an empty 2xx body also yields "".
        return webClient.get().uri(url).retrieve().bodyToMono(String.class)
                .timeout(timeout)
                .defaultIfEmpty("")
                .doOnError(e -> log.debug("{} unreachable (fail-open): {}", what, e.toString()))
                .onErrorReturn("")
                .publishOn(Schedulers.boundedElastic());
    }
}
