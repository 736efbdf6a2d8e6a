/*
 * Checks how LicenseService builds its license request, using a WebClient whose exchange function
 * records the outgoing ClientRequest. That function answers 200 with a fixed body instead of
 * contacting a server. The mocked LicenseServerClients hands each builder back unchanged, so only
 * the service's own configuration shapes the request. setUp injects licenseServerUrl before
 * calling setup(), and the expected URL of the first test comes from that order.
 */
package eu.mimerix.easytranscript3.networking.license.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.networking.LicenseServerClients;
import eu.mimerix.easytranscript3.service.EncryptionService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

class LicenseServiceTest {

    private final LicenseValidationService validation = mock(LicenseValidationService.class);
    private final CredentialsService credentials = mock(CredentialsService.class);
    /**
     * Holds the last request the fake exchange saw; it stays null when no request is sent.
     */
    private final AtomicReference<ClientRequest> sent = new AtomicReference<>();
    private LicenseService service;

    @BeforeEach
    void setUp() {
        LicenseServerClients clients = mock(LicenseServerClients.class);
        // configure returns its argument, leaving the builder as given.
        when(clients.configure(any())).thenAnswer(invocation -> invocation.getArgument(0));
        // No network is used: every exchange is captured and answered with 200 and the body
        // "signed license".
        WebClient.Builder builder = WebClient.builder().exchangeFunction(request -> {
            sent.set(request);
            return Mono.just(ClientResponse.create(HttpStatus.OK).body("signed license").build());
        });
        service = new LicenseService(validation, credentials, mock(EncryptionService.class), clients, builder,
                mock(DialogService.class), mock(MessageService.class), mock(GuiStateService.class));
        // No Spring context fills this field in a plain unit test, so it is set by reflection, and
        // it must be set before setup() runs.
        ReflectionTestUtils.setField(service, "licenseServerUrl", "http://localhost:8090");
        service.setup();
    }

    @Test
    void activationByLicenseKeySendsKeyAndDeviceId() {
        // The mocked device-id consumer is what adds X-Device-ID to the request.
        when(credentials.getDeviceIdAuthHeadersConsumer()).thenReturn(headers -> headers.add("X-Device-ID", "device-1"));
        // The spaces around the key are trimmed, as the header assertion below expects "KEY-123".
        service.saveLicenseKey(" KEY-123 ");

        // block() runs the exchange synchronously so the captured request can be inspected right
        // after.
        ResponseEntity<ByteArrayResource> response = service.getLicenseFromServer(true).block();

        assertThat(sent.get().method()).isEqualTo(HttpMethod.GET);
        assertThat(sent.get().url()).hasToString("http://localhost:8090/license");
        assertThat(sent.get().headers().getFirst(LicenseService.LICENSE_KEY_HEADER)).isEqualTo("KEY-123");
        assertThat(sent.get().headers().getFirst("X-Device-ID")).isEqualTo("device-1");
        assertThat(new String(response.getBody().getByteArray(), StandardCharsets.UTF_8)).isEqualTo("signed license");
    }

    @Test
    void withoutAnythingToAuthenticateWithNoRequestIsMade() {
        // No credentials saved and no license loaded: the scheduled check shows the trial dialog instead.
        assertThatThrownBy(() -> service.getLicenseFromServer(false)).isInstanceOf(NullPointerException.class);
        // Both modes fail before any exchange happens, which the null check on sent confirms.
        assertThatThrownBy(() -> service.getLicenseFromServer(true)).isInstanceOf(NullPointerException.class);
        assertThat(sent.get()).isNull();
    }
}
