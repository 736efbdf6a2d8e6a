package eu.mimerix.easytranscript3.networking.versionsupport;

import eu.mimerix.easytranscript3.networking.license.model.AuthErrorReason;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Watches license-API responses for the {@code client-outdated} rejection and reports it to the
 * {@link VersionSupportService} — the server's word on this client's obsolescence overrules the
 * version-support file. Only observes; the response is passed on unchanged.
 */
@Component
@RequiredArgsConstructor
public class ClientOutdatedFilter implements ExchangeFilterFunction {

    private final VersionSupportService versionSupportService;

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
        // Runs once per response and never touches it; errors pass through, so only a received
        // response with the header can flip the state.
        return next.exchange(request).doOnNext(response -> {
            if (AuthErrorReason.fromHeader(response.headers().asHttpHeaders()) == AuthErrorReason.CLIENT_OUTDATED) {
                // Reporting is idempotent on the service side, so repeated rejections publish only
                // once.
                versionSupportService.reportRejectedByServer();
            }
        });
    }
}
