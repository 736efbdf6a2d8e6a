// Stand-in server, not the real services (see stubs/server/README.md).
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in server (not the real services): the log uploader. Each upload is stored in a folder of
 * its own under {@code <standin.storage-dir>/logs/}: the log file under its own name and, for a
 * support request, {@code submission.properties} with its type, email and message.
 */
@RestController
public class LogUploadStandIn {

    private static final DateTimeFormatter FOLDER_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final AtomicInteger count = new AtomicInteger();

    @Value("${standin.storage-dir}")
    private Path storageDir;

    @PostMapping(path = "/logs", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<Void> upload(@RequestPart("file") MultipartFile file,
                                       @RequestPart(value = "type", required = false) String type,
                                       @RequestPart(value = "email", required = false) String email,
                                       @RequestPart(value = "message", required = false) String message) throws IOException {
        Path folder = storageDir.resolve("logs").resolve(LocalDateTime.now().format(FOLDER_TIME) + "-" + count.incrementAndGet());
        Files.createDirectories(folder);
        // Only the last part of the sent name counts, so no upload lands outside its folder.
        String name = file.getOriginalFilename() == null ? "upload.log" : Path.of(file.getOriginalFilename()).getFileName().toString();
        file.transferTo(folder.resolve(name));
        if (type != null) {
            Properties submission = new Properties();
            submission.setProperty("type", type);
            if (email != null) {
                submission.setProperty("email", email);
            }
            if (message != null) {
                submission.setProperty("message", message);
            }
            try (OutputStream out = Files.newOutputStream(folder.resolve("submission.properties"))) {
                submission.store(out, "Stand-in log upload");
            }
        }
        return ResponseEntity.ok().build();
    }
}
