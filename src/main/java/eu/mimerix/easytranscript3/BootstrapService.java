/*
 * Runs the once-per-start steps in a fixed order. It logs a greeting and sets the JVM default
 * locale from the configuration, logs JVM, OS, memory and disk details, then creates the program
 * home with its logs and backups folders and checks they are writable. After that it starts
 * orphaned-backup cleanup in the background, sets JNA system properties when running on a recent
 * macOS with a Contents/Resources folder present, and starts a background upload of queued logs.
 * Only the directory check can block, by showing dialogs; both background jobs just log their
 * failures.
 */
package eu.mimerix.easytranscript3;

import com.jthemedetecor.util.OsInfo;

import eu.mimerix.easytranscript3.commons.LogUploadService;
import eu.mimerix.easytranscript3.commons.RuntimeUtils;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.io.BackupService;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Things that need to be run once at every program startup.
 */
@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Lazy(false)
@Slf4j
public class BootstrapService {
    /**
     * Relative path, so Paths.get resolves it against the process working directory (user.dir),
     * not against the jar location.
     */
    final String RELATIVE_MAC_JNA_LIB_PATH = "Contents/Resources";
    final ConfigurationService configurationService;
    final LogUploadService logUploadService;
    final MessageService messageService;
    final DialogService dialogService;
    final ExceptionAlert exceptionAlert;
    final BackupService backupService;

    /**
     * The order matters: the directories are created before backup cleanup starts, and greeting
     * runs first so the default locale is set before any later step.
     */
    protected void start() {
        greeting();
        logSystemInformation();
        checkDirectoryStructure();
        cleanupOrphanedBackups();
        prepareJNA();
        uploadQueuedLogs();
    }

    /**
     * Cleans up orphaned backups asynchronously; failures are only logged.
     */
    private void cleanupOrphanedBackups() {
        // Runs on the common ForkJoinPool and is not awaited, so start() returns before cleanup
        // finishes.
        CompletableFuture.runAsync(backupService::cleanupOrphans)
                .exceptionally(throwable -> {
                    // Returning null from exceptionally swallows the failure, so a broken cleanup
                    // never reaches startup.
                    log.error("Backup cleanup failed.", throwable);
                    return null;
                });
    }

    /**
     * Prepares JNA lib.
     */
    private void prepareJNA() {
        log.debug("Preparing jna ...");
        log.debug("Is MacOS: {}", OsInfo.isMacOsMojaveOrLater());
        Path path = Paths.get(RELATIVE_MAC_JNA_LIB_PATH);
        log.debug("Does jna lib exists relative to jar: {}", Files.exists(path));
        try {
            log.debug("JNA Lib search path: {}", path.toFile().getCanonicalPath());
        } catch (IOException e) {
            log.debug("JNA Lib search path is invalid.");
        }
        log.debug("Current Path: {}", Paths.get("").toAbsolutePath());
        // Both conditions must hold; elsewhere, or without the folder, no JNA properties are
        // changed.
        if (OsInfo.isMacOsMojaveOrLater() && Files.exists(path)) {
            // These properties take effect only if set before JNA first loads its native library.
            // They stop lookup in system paths, jar unpacking and classpath lookup, turn on load
            // debugging, and point the boot library path at the relative folder.
            System.setProperty("jna.nosys", "true");
            System.setProperty("jna.nounpack", "true");
            System.setProperty("jna.noclasspath", "true");
            System.setProperty("jna.debug_load.jna", "true");
            System.setProperty("jna.boot.library.path", RELATIVE_MAC_JNA_LIB_PATH);
        }
    }

    /**
     * Logs information about the system.
     */
    private void logSystemInformation() {
        Runtime runtime = Runtime.getRuntime();
        log.info("Java Home: {}", System.getProperty("java.home"));
        log.info("Java Version: {}", System.getProperty("java.version"));
        log.info("Java Vendor: {}", System.getProperty("java.vendor"));
        log.info("Java Architecture: {}", System.getProperty("os.arch"));
        log.info("Java Image Type: {} (bundled: {})", RuntimeUtils.getRuntimeProperties().getProperty(RuntimeUtils.ReleaseKey.IMAGE_TYPE.name()), RuntimeUtils.isBundledJRE());
        log.info("OS Name: {}", System.getProperty("os.name"));
        log.info("OS Version: {}", System.getProperty("os.version"));
        log.info("User Home: {}", System.getProperty("user.home"));
        log.info("User Directory: {}", System.getProperty("user.dir"));
        log.info("ET Home: {}", Configuration.ET_HOME);
        // Integer division by 1024*1024 truncates, e.g. 1,572,864 used bytes logs as 1 MB.
        log.info("Memory (Used, Total, Max): {} MB/ {} MB/ {}MB",
                ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)),
                (runtime.totalMemory() / (1024 * 1024)),
                (runtime.maxMemory() / (1024 * 1024)));
        log.info("CPU Cores: {}", Runtime.getRuntime().availableProcessors());

        // Each file system root is logged on its own. A root whose sizes cannot be read reports 0.
        File[] roots = File.listRoots();
        for (File root : roots) {
            log.info("File system root: {}", root.getAbsolutePath());
            log.info("Total space (bytes): {} MB", root.getTotalSpace() / 1024 / 1024);
            log.info("Free space (bytes): {} MB", root.getFreeSpace() / 1024 / 1024);
            log.info("Usable space (bytes): {} MB", root.getUsableSpace() / 1024 / 1024);
        }
    }

    private void greeting() {
        log.info("{} Version {} ({}), Build {}", "easytranscript", configurationService.getVersion(), configurationService.getConfiguration().getChannel(), configurationService.getCommitIdOfVersion());
        // Changes the default locale for the whole JVM, e.g. the tag "de" yields German for every
        // later Locale.getDefault() caller.
        Locale.setDefault(Locale.forLanguageTag(configurationService.getConfiguration().getProgramLanguage()));
        log.debug(configurationService.getConfiguration().toString());
    }

    /**
     * Uploads queued logs. Failed uploads are logged.<br>
     * Runs nonblocking.
     */
    private void uploadQueuedLogs() {
        // Task is a Runnable, so runAsync runs call() on a common-pool thread rather than the
        // JavaFX thread.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                Configuration configuration = configurationService.getConfiguration();

                if (!configuration.getQueuedLogs().isEmpty()) {
                    log.debug("Going to upload queued logs...");
                    int index = 1;
                    for (String queuedLog : configuration.getQueuedLogs()) {
                        String dateSuffix = "-" + queuedLog;

                        log.debug("Uploading {} of {}", index, configuration.getQueuedLogs().size());

                        // Recomputed for each entry, so the comparison follows the current system
                        // date. An entry equal to today's ISO date uploads the plain name
                        // "easytranscript"; any other entry X uploads "easytranscript-X".
                        String todaySuffix = "-" + LocalDate.now(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE);
                        if (dateSuffix.equals(todaySuffix)) {
                            dateSuffix = "";
                        }
                        try {
                            logUploadService.upload("easytranscript" + dateSuffix);
                        } catch (Exception e) {
                            log.warn("", e);
                        }
                        index++;
                    }
                    // All entries are cleared and saved even if some uploads failed, so those logs
                    // are not retried.
                    configuration.getQueuedLogs().clear();
                    configurationService.save();
                } else {
                    log.debug("No queued logs to upload.");
                }
                return null;
            }
        };
        CompletableFuture.runAsync(task)
                .exceptionally(throwable -> {
                    log.error("Unexpected error while uploading queued logs.", throwable);
                    return null;
                });
    }

    /**
     * Creates directory structure for this program.
     * This directory structure is used to save data and logs.
     * Checks if is writable.
     * Shows alert if something goes wrong.
     */
    private void checkDirectoryStructure() {
        log.info("Checking directory structure ...");

        // Files.createDirectories also creates missing parents and does nothing when a folder
        // already exists.
        try {
            Path core = getEtHome();
            Path logs = getEtHome().resolve("logs");
            Path backups = getEtHome().resolve("backups");
            Files.createDirectories(core);
            Files.createDirectories(logs);
            Files.createDirectories(backups);

            // Each of the three folders is checked on its own, so up to three error dialogs can
            // appear, each waiting for the user.
            if (!Files.isWritable(core)) {
                IOException e = new IOException(core + " " + messageService.getLocaleBundle().getString("general.notWritable"));
                log.error("", e);
                dialogService.get(e.getMessage(), Alert.AlertType.ERROR).showAndWait();
            }

            if (!Files.isWritable(logs)) {
                IOException e = new IOException(logs + " " + messageService.getLocaleBundle().getString("general.notWritable"));
                log.error("", e);
                dialogService.get(e.getMessage(), Alert.AlertType.ERROR).showAndWait();
            }

            if (!Files.isWritable(backups)) {
                IOException e = new IOException(backups + " " + messageService.getLocaleBundle().getString("general.notWritable"));
                log.error("", e);
                dialogService.get(e.getMessage(), Alert.AlertType.ERROR).showAndWait();
            }
        } catch (Exception e) {
            log.error("", e);
            exceptionAlert.showModal();
        }

        log.info("... Done.");
    }

    /**
     * Protected, so a subclass can point the directory check at another root. It is called three
     * times, once per folder.
     */
    protected Path getEtHome() {
        return Path.of(Configuration.ET_HOME);
    }
}
