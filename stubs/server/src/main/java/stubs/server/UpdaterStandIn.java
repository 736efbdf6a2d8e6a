// Stand-in server, not the real services (see stubs/server/README.md).
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in server (not the real services): the updater under {@code /updater}. The latest version
 * per channel comes from {@code updater/latest-versions.properties}, the changelogs from
 * {@code updater/changelog_<language>.md}. The installer of a channel's latest version is a small
 * text file made up here, with its {@code .sha256}; no signature ({@code .sig}) is offered, as the
 * stand-in signs nothing.
 */
@RestController
@RequestMapping("/updater")
public class UpdaterStandIn {

    private final Properties latestVersions = new Properties();

    public UpdaterStandIn() throws IOException {
        try (InputStream in = new ClassPathResource("updater/latest-versions.properties").getInputStream()) {
            latestVersions.load(in);
        }
    }

    /** 404 for a channel that publishes no version. */
    @GetMapping(path = "/{channel}/latest-version", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> latestVersion(@PathVariable String channel) {
        String version = publishedVersion(channel.toLowerCase(Locale.ROOT));
        return version == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(version);
    }

    @GetMapping(path = "/changelogs/{file}", produces = "text/markdown;charset=UTF-8")
    public ResponseEntity<byte[]> changelog(@PathVariable String file) throws IOException {
        ClassPathResource changelog = new ClassPathResource("updater/" + file);
        if (!file.matches("changelog_[a-z]{2}\\.md") || !changelog.exists()) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(changelog.getContentAsByteArray());
    }

    /** The installer (and its .sha256) of the channel's latest version; the channel is matched in any case. */
    @GetMapping("/{channel}/{version}/{os}/{file}")
    public ResponseEntity<byte[]> installer(@PathVariable String channel, @PathVariable String version,
                                            @PathVariable String os, @PathVariable String file) {
        if (!version.equals(publishedVersion(channel.toLowerCase(Locale.ROOT))) || file.endsWith(".sig")) {
            return ResponseEntity.notFound().build();
        }
        boolean hash = file.endsWith(".sha256");
        String installerName = hash ? file.substring(0, file.length() - ".sha256".length()) : file;
        byte[] installer = ("Stand-in installer (not a real installer): %s for %s, version %s of channel %s.%n"
                .formatted(installerName, os, version, channel.toLowerCase(Locale.ROOT))
                + "It is served by the local stand-in server so the program's update download can be followed.\n")
                .getBytes(StandardCharsets.UTF_8);
        if (hash) {
            return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN)
                    .body((sha256(installer) + "  " + installerName + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(installer);
    }

    private String publishedVersion(String channel) {
        String version = latestVersions.getProperty(channel);
        return version == null || version.isBlank() ? null : version.trim();
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
