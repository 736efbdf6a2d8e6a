package eu.mimerix.easytranscript3;

import eu.mimerix.easytranscript3.mvc.player.Player;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.application.Application;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Entry point of the program and Spring Boot source class of the context that
 * {@link SpringBootJavaFxApplication} starts. Also holds the program-wide state that is not a bean:
 * the active player, the last folder of a file chooser and the single-instance service.
 */
@SpringBootApplication
@EnableScheduling
@Slf4j
public class Main {

    /**
     * The player currently in use; null until a player has been created.
     */
    @Getter
    @Setter
    private static volatile Player player;

    /**
     * Folder the file choosers open in; null until a file was chosen or a transcript was opened.
     */
    @Getter
    @Setter
    private static volatile File recentOpenedFileChooserPath;

    /**
     * Null until {@link #main(String[])} ran, e.g. when the context is started by a test.
     */
    @Getter
    private static SingleInstanceService singleInstanceService;

    /**
     * Starts the program, unless another instance already runs for this user: then the file
     * arguments (or a focus request) are handed to that instance and this process ends.
     *
     * @param args the command line; arguments of the form {@code --name=value} are no files
     */
    public static void main(String[] args) {
        // The lock and port files are named per user, so the shared system temp directory serves
        // as their base; the program's own temp directory is not used because its left-overs are
        // deleted at startup.
        singleInstanceService = new SingleInstanceService(Path.of(System.getProperty("java.io.tmpdir")));
        // The same split as JavaFX's named and unnamed parameters: only unnamed ones are files.
        List<String> fileArgs = Arrays.stream(args)
                .filter(arg -> !(arg.startsWith("--") && arg.contains("=")))
                .toList();
        // SECONDARY means another instance took the request, so this process ends before JavaFX or
        // Spring is started.
        if (singleInstanceService.acquire(fileArgs) == SingleInstanceService.AcquireResult.SECONDARY) {
            log.info("easytranscript is already running; handed the request to the running instance.");
            return;
        }
        // Blocks until the JavaFX application exits.
        Application.launch(SpringBootJavaFxApplication.class, args);
    }

    /**
     * The program's temp directory below the system temp directory, one per user (the system temp
     * directory may be shared by all users); it is created when missing.
     *
     * @return the temp directory
     */
    public static Path getEasytranscriptTempDirectory() {
        // A missing property gives "user". Any character other than a letter, digit, dot,
        // underscore or hyphen becomes "_", so the name fits in one path segment: "a b\c" gives
        // "a_b_c".
        String user = System.getProperty("user.name", "user").replaceAll("[^a-zA-Z0-9._-]", "_");
        Path directory = Path.of(System.getProperty("java.io.tmpdir"), "easytranscript3-" + user);
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            // Callers that write below it get their own, more specific error.
            log.error("Could not create temp directory {}.", directory, e);
        }
        // Returned even when it could not be created.
        return directory;
    }
}
