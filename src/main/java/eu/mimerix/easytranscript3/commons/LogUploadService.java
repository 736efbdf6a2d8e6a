/*
 * Sends the most recently modified log files from the logs folder under the configured home to the
 * log uploader URL, one multipart POST per file, optionally with support metadata. The client is
 * built in init after Spring injects the URL, and every public entry point funnels into the
 * private upload, which selects files and hands each to performUpload. Per-file HTTP failures are
 * logged and swallowed, so the remaining files still go out; only walking the folder can throw
 * IOException.
 */
package eu.mimerix.easytranscript3.commons;

import eu.mimerix.easytranscript3.commons.types.Configuration;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;

@Service
@Slf4j
@Lazy(false)
public class LogUploadService {

    /**
     * Null until the post-construct init runs, which the private upload checks before doing
     * anything.
     */
    private RestClient client;

    @Value("${easytranscript.loguploader-url}")
    private String logUploaderUrl;

    @PostConstruct
    public void init() {
        // The URL becomes the client's base URL, and performUpload posts without a path, so
        // requests go to exactly this URL.
        this.client = RestClient.create(logUploaderUrl);
        log.info("LogUploader initialized with URL: {}", logUploaderUrl);
    }

    public void upload() throws IOException {
        upload("easytranscript");
    }

    public void upload(String filenamePrefix) throws IOException {
        // Null metadata yields a file-only upload with no type, email or message parts.
        upload(filenamePrefix, null);
    }

    /**
     * Uploads the most recent logs to the server, annotated as a "SUPPORT"
     * submission carrying the user's contact {@code email} and free-text
     * {@code message}.
     *
     * @param email   The user's contact email.
     * @param message The free-text description of the problem.
     * @throws IOException If reading the local log files fails.
     */
    public void uploadSupportRequest(String email, String message) throws IOException {
        upload("easytranscript", new SubmissionMetadata("SUPPORT", email, message));
    }

    private void upload(String filenamePrefix, SubmissionMetadata meta) throws IOException {
        // Guards against calls made before init, such as on an instance not created by Spring; it
        // logs and returns instead of failing with a NullPointerException.
        if (client == null) {
            log.error("LogUploader not initialized yet! Is the Spring Context running?");
            return;
        }
        // The prefix is used as a regex fragment, and matches() needs the whole file name to
        // match, so "easytranscript" selects only "easytranscript.log", not names like
        // "easytranscript.1.log".
        var finalPattern = filenamePrefix + "\\.log";

        Path logFolder = getLogFolder();
        if (!Files.exists(logFolder)) {
            log.debug("Log folder {} does not exist.", logFolder);
            return;
        }

        // Files.walk also descends into subfolders; try-with-resources closes the underlying
        // directory handles.
        try (Stream<Path> stream = Files.walk(logFolder)) {
            // Orders by modification time, newest first, and keeps at most five; with no match the
            // loop below does nothing.
            var files = stream
                    .filter(p -> p.getFileName().toString().matches(finalPattern))
                    .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                    .limit(5)
                    .toList();

            for (var file : files) {
                performUpload(file, meta);
            }
        }
    }

    /**
     * Returns the folder containing the log files below {@link Configuration#ET_HOME}.
     */

    protected Path getLogFolder() {
        return Path.of(Configuration.ET_HOME, "logs");
    }

    private void performUpload(Path file, SubmissionMetadata meta) {
        log.debug("Uploading {}", file.getFileName());

        var builder = new MultipartBodyBuilder();
        builder.part("file", new FileSystemResource(file));
        // Metadata parts are added only for support submissions; email and message are skipped
        // when null or blank, while type is always sent with metadata.
        if (meta != null) {
            builder.part("type", meta.type());
            if (meta.email() != null && !meta.email().isBlank()) {
                builder.part("email", meta.email());
            }
            if (meta.message() != null && !meta.message().isBlank()) {
                builder.part("message", meta.message());
            }
        }
        MultiValueMap<String, ?> body = builder.build();

        try {
            // retrieve() raises RestClientResponseException for error statuses, so the else branch
            // only sees other non-2xx codes, such as redirects.
            ResponseEntity<Void> response = client.post()
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(body)
                    .retrieve()
                    .toBodilessEntity();

            // Each catch below logs and returns, so one failed file never stops the upload of the
            // next.
            if (response.getStatusCode().is2xxSuccessful()) {
                log.debug("Successfully uploaded {} (Status: {})", file.getFileName(), response.getStatusCode());
            } else {
                log.warn("Upload completed but returned non-success status for {}: {}", file.getFileName(), response.getStatusCode());
            }
        } catch (RestClientResponseException e) {
            // Catches 4xx and 5xx errors
            log.error("Server rejected upload of {}: {} {} - Details: {}",
                    file.getFileName(), e.getStatusCode(), e.getStatusText(), e.getResponseBodyAsString());
        } catch (ResourceAccessException e) {
            // Catches network timeouts/DNS failures
            log.error("Network error or timeout while uploading {}: {}", file.getFileName(), e.getMessage());
        } catch (Exception e) {
            // Unexpected errors
            log.error("Unexpected error during upload of {}: {}", file.getFileName(), e.getMessage(), e);
        }
    }

    /**
     * Submission type, contact email and free-text message attached to a log upload.
     */
    public record SubmissionMetadata(String type, String email, String message) {
    }
}
