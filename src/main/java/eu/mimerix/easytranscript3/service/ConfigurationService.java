/*
 * Loads and persists the program settings as JSON in the ET home directory, and reads build
 * metadata from classpath properties. At startup, init reads the version and git properties. It
 * then either writes the defaults when no settings file exists, or loads the file and applies its
 * log level. Every save first serialises the shared Configuration under this instance's monitor,
 * then hands the bytes to a single daemon thread that writes a temp file and moves it over the
 * settings file. save waits for that write and saveAsync does not; on shutdown the queue gets up
 * to five seconds to drain.
 */
package eu.mimerix.easytranscript3.service;

import com.github.zafarkhaja.semver.UnexpectedCharacterException;
import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.types.Configuration;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.concurrent.Executors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@Service
@Slf4j
public class ConfigurationService {
    private static final String PROGRAM_SETTINGS_NAME = "programSettings.json";
    private final ObjectMapper objectMapper;
    @Getter
    private final Configuration configuration;
    private final ExceptionAlert exceptionAlert;
    /**
     * Guards the temp file so the executor thread and the inline fallback in save never write it
     * at the same time.
     */
    private final Object writeLock = new Object();
    /**
     * With a single worker, queued snapshots are written in submission order, so the last snapshot
     * submitted is the one left on disk.
     */
    private final java.util.concurrent.ExecutorService persistExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "config-persist");
                thread.setDaemon(true);
                return thread;
            });
    @Getter
    private Version version = Version.of(0L);
    @Getter
    private String commitIdOfVersion = "unknown";
    @Getter
    private String commitDateOfVersion = "unknown";
    @Getter
    private String ffmpegVersion = "unknown";

    /**
     * The Configuration is created empty here and later filled in place by copyFrom, so references
     * obtained through getConfiguration stay valid across loads.
     */
    public ConfigurationService(ObjectMapper objectMapper, @Lazy ExceptionAlert exceptionAlert) {
        this.objectMapper = objectMapper;
        this.configuration = new Configuration();
        this.exceptionAlert = exceptionAlert;
    }

    @PostConstruct
    public void init() {
        loadVersionProperties();
        loadGitProperties();
        Path configPath = getEtHome().resolve(PROGRAM_SETTINGS_NAME);
        if (!Files.exists(configPath)) {
            log.info("Configuration file does not exist yet in {}", configPath);
            initialize();
        } else {
            try {
                // load handles its own IOException by alerting and returning. Only exceptions that
                // escape it lead to initialize, which overwrites the file with the current
                // in-memory configuration.
                load();
                Utils.setLoggingLevel(configuration.getLogLevel());
            } catch (Exception e) {
                initialize();
                log.error("Malformed programSettings. Reinitialized.", e);
            }
        }
    }

    private void loadVersionProperties() {
        log.debug("Reading version properties...");
        try (InputStream is = getClass().getResourceAsStream("/version.properties")) {
            if (is != null) {
                Properties versionProp = new Properties();
                versionProp.load(is);
                // A missing version key makes get return null, and the resulting
                // NullPointerException is caught below, keeping the previous version.
                version = getVersionFromString(versionProp.get("version").toString());
                ffmpegVersion = versionProp.getProperty("ffmpegVersion", "unknown");
            }
        } catch (IOException | NullPointerException e) {
            log.error("Could not read version properties", e);
        }
    }

    private void loadGitProperties() {
        log.debug("Reading git properties...");
        try (InputStream is = getClass().getResourceAsStream("/git.properties")) {
            if (is != null) {
                Properties gitProperties = new Properties();
                gitProperties.load(is);
                // getProperty has no default here, so a missing key replaces "unknown" with null.
                commitIdOfVersion = gitProperties.getProperty("git.commit.id.abbrev");
                commitDateOfVersion = gitProperties.getProperty("git.commit.time");
            }
        } catch (IOException e) {
            log.error("Could not read git properties", e);
        }
    }

    private Version getVersionFromString(String versionString) {
        try {
            return Version.parse(versionString);
        } catch (UnexpectedCharacterException e) {
            log.error("Could not read version from version.properties.", e);
            // An unparseable string yields the fixed version 3.99.0 rather than the default 0.
            return Version.of(3, 99, 0);
        }
    }

    /**
     * Writes whatever is in memory: the defaults on first run, or the current values after a
     * failed load.
     */
    public synchronized void initialize() {
        log.debug("Initializing configuration...");
        save();
        log.info("Initialized Configuration.");
    }

    /**
     * Synchronous variant: serialise and wait synchronously for the actual
     * write to disk to succeed (or fail). The persist executor is a
     * single-thread queue, so the submitted task still runs in submission
     * order behind any previously-queued persist snapshots -- this just
     * blocks until our task has finished.
     * <p>
     * If the executor is already shut down, the fallback writes the
     * snapshot inline on the caller thread instead of dropping it.
     */
    public void save() {
        byte[] snapshot = serializeConfiguration();
        if (snapshot == null) {
            return; // serialisation failed and was already alerted; nothing to write.
        }
        try {
            // get blocks until the task has run. writeSnapshot already catches IOException, so
            // ExecutionException arrives only for other runtime failures.
            persistExecutor.submit(() -> writeSnapshot(snapshot)).get();
        } catch (java.util.concurrent.RejectedExecutionException e) {
            log.warn("Persist executor rejected a synchronous save; writing directly.", e);
            writeSnapshot(snapshot);
        } catch (java.util.concurrent.ExecutionException e) {
            log.error("Synchronous configuration save failed.", e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when get threw, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for a synchronous configuration save.", e);
        }
    }

    /**
     * Asynchronous variant: serialise on the caller thread, write on the
     * single-thread persistExecutor. Serialisation stays on the caller
     * thread so the snapshot handed to the executor is a stable copy of
     * the current state.
     */
    public void saveAsync() {
        byte[] snapshot = serializeConfiguration();
        if (snapshot == null) {
            return;
        }
        // There is no inline fallback here, so after shutdown a RejectedExecutionException from
        // submit reaches the caller.
        persistExecutor.submit(() -> writeSnapshot(snapshot));
    }

    /**
     * This method shares the instance monitor with load, so serialisation never sees a
     * half-applied copyFrom.
     */
    private synchronized byte[] serializeConfiguration() {
        log.debug("Saving Configuration ...");
        try {
            return objectMapper.writeValueAsBytes(configuration);
        } catch (Exception e) {
            log.error("Failed to serialize configuration", e);
            exceptionAlert.showModal();
            return null;
        }
    }

    private void writeSnapshot(byte[] snapshot) {
        synchronized (writeLock) {
            Path configPath = getEtHome().resolve(PROGRAM_SETTINGS_NAME);
            // The temp file sits in the same directory as the target, so the move is a rename
            // within one directory and other readers see either the old file or the new one.
            Path tempPath = getEtHome().resolve(PROGRAM_SETTINGS_NAME + ".tmp");
            try {
                // Creates the ET home directory on first run, before anything is written into it.
                Files.createDirectories(configPath.getParent());
                Files.write(tempPath, snapshot);
                // If the filesystem rejects ATOMIC_MOVE, the resulting IOException is alerted
                // below and the old settings file is left unchanged.
                Files.move(tempPath, configPath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                log.info("Saved Configuration.");
            } catch (IOException e) {
                log.error("Failed to save configuration", e);
                exceptionAlert.showModal();
            }
        }
    }

    @PreDestroy
    public void shutdownPersistExecutor() {
        persistExecutor.shutdown();
        try {
            // Gives already queued writes up to five seconds. shutdownNow then interrupts the
            // worker and discards any tasks still waiting.
            if (!persistExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)) {
                log.warn("Config persist executor did not drain within 5s; forcing shutdown.");
                persistExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            persistExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void load() {
        File file = getEtHome().resolve(PROGRAM_SETTINGS_NAME).toFile();
        log.debug("Loading Configuration from {}...", file.getAbsolutePath());
        try {
            String json = Files.readString(file.toPath());
            json = Utils.removeControlCharactersFromJSON(json);
            Configuration loadedConfig = objectMapper.readValue(json, Configuration.class);
            // Copies into the existing instance rather than replacing the field, which is final.
            configuration.copyFrom(loadedConfig);
        } catch (IOException e) {
            log.error("", e);
            exceptionAlert.showModal();
            // On a read failure, validation is skipped and the in-memory configuration keeps its
            // previous values.
            return;
        }
        validateConfiguration();
        log.info("Loaded configuration.");
    }

    private void validateConfiguration() {
        boolean malformed = false;
        try {
            // The constructor alone validates the pattern: a null pattern throws
            // NullPointerException and an invalid one throws IllegalArgumentException.
            new SimpleDateFormat(configuration.getTimestampsFormat());
        } catch (IllegalArgumentException | NullPointerException e) {
            log.error("Timestamp pattern {} is invalid.", configuration.getTimestampsFormat());
            configuration.setTimestampsFormat("#HH:mm:ss-SSS#");
            malformed = true;
        }

        if (malformed) {
            log.warn("Configuration has been corrected and needs to get saved.");
            // This runs while load still holds the monitor. The reentrant serialise step succeeds,
            // and the write happens on the executor without needing the monitor, so the wait
            // cannot deadlock.
            save();
        }
    }

    /**
     * All settings paths, including the temp file, are resolved through this method.
     */
    protected Path getEtHome() {
        return Path.of(Configuration.ET_HOME);
    }
}
