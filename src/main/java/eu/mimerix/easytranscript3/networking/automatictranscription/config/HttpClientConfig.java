package eu.mimerix.easytranscript3.networking.automatictranscription.config;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.resolver.DefaultAddressResolverGroup;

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
        // the idle handler.
        HttpClient httpClient = HttpClient.create()
                // Use the JDK's default address resolver.
                .resolver(DefaultAddressResolverGroup.INSTANCE)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMs)
                // Fire idle events when nothing is read or written for `idleTimeoutMs` (all-idle disabled).
                .doOnConnected(conn -> conn.addHandlerLast(
                        new IdleStateHandler(idleTimeoutMs, idleTimeoutMs, 0, TimeUnit.MILLISECONDS)));

        return WebClient.builder()
                .baseUrl(licenseServerUrl)
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }
}
