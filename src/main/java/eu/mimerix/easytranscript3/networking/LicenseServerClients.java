package eu.mimerix.easytranscript3.networking;

import eu.mimerix.easytranscript3.networking.versionsupport.ClientOutdatedFilter;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Configures WebClient builders for the license server: each request carries a {@code User-Agent}
 * with the client product and version (see {@link ClientUserAgent}) and passes through the
 * {@link ClientOutdatedFilter}.
 */
@Component
@RequiredArgsConstructor
public class LicenseServerClients {

    private final ConfigurationService configurationService;
    private final ClientOutdatedFilter clientOutdatedFilter;

    /** Returns the given builder with the User-Agent header and the client-outdated filter applied. */
    public WebClient.Builder configure(WebClient.Builder builder) {
        // The User-Agent is computed once when the builder is configured, so every request from
        // the built client carries the same version.
        return builder.defaultHeader(HttpHeaders.USER_AGENT, userAgent())
                .filter(clientOutdatedFilter);
    }

    String userAgent() {
        return ClientUserAgent.of(configurationService.getVersion());
    }
}
