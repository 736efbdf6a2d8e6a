package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.LocalCreationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Holds the automatic transcript creation info and persists it as a hidden JSON file in the
 * program's home folder.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AutomaticTranscriptService {
    public static final Path AUTOMATIC_TRANSCRIPTION_INFORMATION_PATH = Path.of(Configuration.ET_HOME, ".atci.json");

    private final ObjectMapper objectMapper;
    private final ConfigurationService configurationService;
    private final ExceptionAlert exceptionAlert;

    /**
     * The current info is held in a single reference that is only ever swapped as a whole, so readers on
     * background threads always observe a fully-built snapshot.
     */
    @Getter
    private volatile AutomaticTranscriptCreationInfo currentInfo = new AutomaticTranscriptCreationInfo();

    /**
     * Replaces the info with an empty one stamped with the running version; the old instance is
     * not cleared in place.
     */
    public void reset() {
        AutomaticTranscriptCreationInfo fresh = new AutomaticTranscriptCreationInfo();
        fresh.setUsedETVersion(configurationService.getVersion());
        this.currentInfo = fresh;
    }

    /**
     * Persist the given info: it is written to a temp file first, which is then moved into place.
     */
    public synchronized void save(AutomaticTranscriptCreationInfo info) {
        log.debug("Saving automatic transcript creation info ...");
        // Stamps the running version into the caller's instance before writing, so the caller's
        // object is changed.
        info.setUsedETVersion(configurationService.getVersion());
        Path target = getAutomaticTranscriptionInformationPath();
        // The temp file sits next to the target, in the same folder, so the move stays on one file
        // system.
        Path tempFile = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            objectMapper.writeValue(tempFile.toFile(), LocalCreationInfo.ofAutomaticTranscriptCreationInfo(info));
            atomicReplace(tempFile, target);
            Utils.markAsHidden(target);
            log.debug("Saved automatic transcript creation info.");
        } catch (RuntimeException e) {
            cleanupTempOnFailure(tempFile);
            throw e;
        }
    }

    /**
     * A failed cleanup is only logged, so it never hides the original error being thrown.
     */
    private void cleanupTempOnFailure(Path tempFile) {
        try {
            Files.deleteIfExists(tempFile);
        } catch (IOException cleanupError) {
            log.warn("Could not clean up temp file {}", tempFile, cleanupError);
        }
    }

    private void atomicReplace(Path source, Path target) {
        try {
            // Tries an atomic replace first; if the file system cannot move atomically, it falls
            // back to a plain replacing move.
            try {
                Files.move(source, target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Wraps IOException in a RuntimeException so save's catch block removes the temp file.
            throw new RuntimeException("Could not move saved automatic transcript creation info into place", e);
        }
    }

    /**
     * Read the saved file into a fresh snapshot and publish it atomically. The previous instance is left
     * untouched; no partial state is ever visible because the new snapshot is only published after the
     * full deserialisation has succeeded.
     */
    public synchronized void load() {
        log.debug("Loading automatic transcript creation info ...");
        File file = getAutomaticTranscriptionInformationPath().toFile();
        // A missing file, or a directory at that path, keeps the current info and shows no alert.
        if (!file.exists() || !file.isFile()) {
            log.info("Could not read automatic transcript creation info because file does not exist.");
            return;
        }
        try {
            String json = Files.readString(file.toPath());
            // Control characters are removed before parsing, so such characters in the saved file
            // do not break reading.
            json = Utils.removeControlCharactersFromJSON(json);
            LocalCreationInfo saved = objectMapper.readValue(json, LocalCreationInfo.class);
            fromLocalCreationInfo(saved);
            log.info("Loaded automatic transcript creation info.");
        } catch (IOException e) {
            // On a read or parse error, currentInfo stays as it was and an exception alert is
            // shown.
            log.error("", e);
            exceptionAlert.showModal();
        }
    }

    public void deleteSavedFile() {
        log.debug("Deleting saved automatic transcript creation info ...");
        try {
            Files.deleteIfExists(getAutomaticTranscriptionInformationPath());
            log.info("Deleted automatic transcript creation info.");
        } catch (Exception e) {
            log.error("", e);
            exceptionAlert.showModal();
        }
    }

    /**
     * Build a complete snapshot from the persisted payload, then swap {@code currentInfo} as a single
     * volatile write. Background readers see either the old snapshot or the new one, never a hybrid.
     */
    private void fromLocalCreationInfo(LocalCreationInfo saved) {
        AutomaticTranscriptCreationInfo fresh = new AutomaticTranscriptCreationInfo();
        // Files without a stored version fall back to the running version.
        fresh.setUsedETVersion(saved.getUsedETVersion() != null ? saved.getUsedETVersion() : configurationService.getVersion());
        fresh.setUuid(saved.getUuid());
        fresh.setTranscriptLocation(saved.getTranscriptLocation());
        fresh.setTranscriptionRuleSet(saved.getTranscriptionRuleSet());
        // Lists are added to the fresh object's own collections, not shared with the loaded
        // payload.
        fresh.getDomainDictionary().addAll(saved.getDomainDictionary());
        fresh.getPersons().addAll(saved.getPersons());
        fresh.setConfidenceThreshold(saved.getConfidenceThreshold());
        fresh.setAsrEngineKey(saved.getAsrEngineKey());
        this.currentInfo = fresh;
    }

    /**
     * Protected so a subclass can point the file elsewhere; every read, write and delete goes
     * through here.
     */
    protected Path getAutomaticTranscriptionInformationPath() {
        return AUTOMATIC_TRANSCRIPTION_INFORMATION_PATH;
    }
}
