package eu.mimerix.easytranscript3.networking.automatictranscription.config;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.resolver.DefaultAddressResolverGroup;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

@Configuration
public class HttpClientConfig {

    /**
     * Required property with no default; startup fails if it is missing.
     */
    @Value("${easytranscript.license-server-url}")
    private String licenseServerUrl;

    /** TCP connection timeout in milliseconds (default: 15 s). */
    @Value("${easytranscript.stt.connect-timeout-ms:15000}")
    private int connectTimeoutMs;

    /**
     * Idle timeout in milliseconds for reads and writes on the connection.
     * Default: 120 s.
     */
    @Value("${easytranscript.stt.idle-timeout-ms:120000}")
    private int idleTimeoutMs;

    @Bean
    public WebClient sttWebClient() {
        // The connect timeout covers TCP connection setup only; stalled transfers are handled by
        // the response timeout and the write timeout handler.
        HttpClient httpClient = HttpClient.create()
                // Use the JDK's default address resolver.
                .resolver(DefaultAddressResolverGroup.INSTANCE)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMs)
                // Fail the request when, once it is sent, nothing of the response is read within
                // `idleTimeoutMs`, or when a write does not complete within it; a long upload, which
                // reads nothing until it is sent, is not cut off.
                .responseTimeout(Duration.ofMillis(idleTimeoutMs))
                .doOnConnected(conn -> conn.addHandlerLast(new WriteTimeoutHandler(idleTimeoutMs, TimeUnit.MILLISECONDS)));

        return WebClient.builder()
                .baseUrl(licenseServerUrl)
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }
}
