package eu.mimerix.easytranscript3.configs;

import io.netty.resolver.DefaultAddressResolverGroup;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.ReactorClientHttpRequestFactory;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.client.RestClient;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

/**
 * HTTP clients that resolve host names through the JDK's resolver (and so the operating
 * system's) instead of Netty's own DNS resolver.
 */
@Configuration
public class HttpResolverConfig {

    /**
     * The builder the services configure for their own base URL. Prototype scope: every injection
     * point gets a fresh builder, so one service's settings never leak into another's.
     */
    @Bean
    @Scope("prototype")
    public WebClient.Builder webClientBuilder() {
        // Each builder gets its own connector around an HttpClient that uses the system resolver.
        return WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(systemResolverHttpClient()));
    }

    /**
     * A RestClient builder for blocking requests, e.g. the SockJS info request of the STOMP
     * connection.
     */
    public static RestClient.Builder systemResolverRestClientBuilder() {
        // Static, so it can be called where no Spring bean can be injected. It resolves names the
        // same way as the WebClient builder.
        return RestClient.builder()
                .requestFactory(new ReactorClientHttpRequestFactory(systemResolverHttpClient()));
    }

    private static HttpClient systemResolverHttpClient() {
        // DefaultAddressResolverGroup resolves through InetAddress, so lookups follow the
        // operating system's configuration, hosts file included.
        return HttpClient.create().resolver(DefaultAddressResolverGroup.INSTANCE);
    }
}
