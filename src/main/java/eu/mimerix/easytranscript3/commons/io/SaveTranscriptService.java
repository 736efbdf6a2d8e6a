package eu.mimerix.easytranscript3.commons.io;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Saves the transcript to the location stored in the transcript object. The
 * save operation runs on a dedicated <b>single-thread</b> executor ("the edge")
 * so saves touching the same object graph can never run concurrently; callers
 * get a {@link CompletableFuture} back and may wait on it ({@link #saveBlocking})
 * or attach callbacks. The transcript is snapshotted before being handed to the
 * edge, so post-submit edits to the live object cannot tear the save.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@Lazy
public class SaveTranscriptService {

    private final StatusService statusService;
    private final LicenseService licenseService;
    private final ZipService zipService;
    private final ConfigurationService configurationService;
    private final LicenseValidationService licenseValidationService;
    private final MessageService messageService;
    private final DialogService dialogService;
    private final TranscriptService transcriptService;
    private final ExceptionAlert exceptionAlert;

    private ExecutorService saveExecutor;

    /**
     * Futures still queued or running on the edge. Each removes itself on completion, so the set
     * only holds unfinished saves.
     */
    private final Set<CompletableFuture<Boolean>> pending = ConcurrentHashMap.newKeySet();

    @PostConstruct
    void init() {
        saveExecutor = createSaveExecutor();
    }

    /**
     * The save "edge": one single thread so two saves touching the same object
     * graph can never run concurrently. Daemon thread so it never blocks JVM
     * exit.
     */
    protected ExecutorService createSaveExecutor() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "save-transcript");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Enqueues a save on the edge and returns immediately.
     *
     * @param request the save request; never {@code null}
     * @return a future that completes with the save result (or carries the
     *      failure). A request blocked by the license check completes immediately
     *      with {@code false} without touching the edge.
     */
    public CompletableFuture<Boolean> submit(SaveRequest request) {
        // The license gate runs before the snapshot, so a blocked request never reads the player,
        // copies the transcript or reaches the executor.
        if (isBlockedByLicense(request)) {
            return CompletableFuture.completedFuture(false);
        }
        Transcript live = request.transcript();
        // Snapshot so edits made to the live object after submit cannot tear
        // the in-progress save. Remember the live object's pre-save media
        // location so the packaged name can be propagated back to it on
        // success.
        Path preSaveMedia = (live == null) ? null : live.getMediaLocation();
        // A null transcript is passed through unchanged, so saveAction logs it, resets the saving
        // flag and completes with false.
        SaveRequest effective = (live == null) ? request : snapshot(request);
        CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> saveAction(effective), saveExecutor);
        pending.add(future);
        // The callback runs on the edge thread, or on the caller if the future is already done. It
        // therefore only hands the live-object update to the FX thread inside
        // propagateMediaLocation.
        future.whenComplete((result, throwable) -> {
            pending.remove(future);
            propagateMediaLocation(live, preSaveMedia, effective, result);
        });
        return future;
    }

    /** Creates the copy of the transcript that is handed to the edge. */
    private SaveRequest snapshot(SaveRequest request) {
        Transcript live = request.transcript();
        // Set the player time before copying, since the live player time is
        // needed for the property snapshot.
        if (Main.getPlayer() != null && Main.getPlayer().getMediaPlayer() != null) {
            // This writes the player time into the live object, not the copy, so the copy taken
            // next carries the current position.
            live.setLastPlayerTime(Main.getPlayer().getTime());
        }
        Transcript copy = live.deepCopy();
        copy.setUsedETVersion(configurationService.getVersion());
        // The configured author is added to the copy on every save. saveAction only ever sees this
        // copy, not the live object.
        copy.getAuthor().add(configurationService.getConfiguration().getAuthor());
        return new SaveRequest(copy, request.document(), request.kind(), request.skipLicenseCheck());
    }

    /**
     * After a successful <i>full</i> save that packaged the media under a bare
     * file name, align the live object with the saved package. When the live
     * object's media location is unchanged since submission, point it at the
     * packaged file name. A live object edited mid-save is left untouched.
     */
    private void propagateMediaLocation(Transcript live, Path preSaveMedia, SaveRequest effective, Boolean result) {
        // Only a successful FULL save changes the live object. Recovery snapshots and failed or
        // cancelled saves (result null or false) leave it alone.
        if (live == null || !Boolean.TRUE.equals(result) || effective.kind() != SaveKind.FULL) {
            return;
        }
        Path packaged = effective.transcript().getMediaLocation();
        // A path with a parent means the media was not re-pointed to a packaged bare name, so
        // there is nothing to align.
        if (packaged == null || packaged.getParent() != null) {
            return;
        }
        Platform.runLater(() -> {
            // If the user picked other media while the save ran, the location differs from
            // preSaveMedia and their choice is kept.
            if (Objects.equals(live.getMediaLocation(), preSaveMedia)) {
                live.setMediaLocation(packaged);
            }
        });
    }

    /**
     * Saves synchronously for callers that must know the result before
     * proceeding. The calling thread blocks until the edge has finished this
     * save; it must therefore never be called on the JavaFX Application Thread.
     *
     * @return {@code true} on success
     */
    public boolean saveBlocking(SaveRequest request) {
        // This repeats the gate submit applies, so a blocked request returns false here without
        // creating a future.
        if (isBlockedByLicense(request)) {
            return false;
        }
        try {
            // Only an explicit TRUE counts as success. A null or false result both yield false.
            return Boolean.TRUE.equals(submit(request).get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for a blocking save.", e);
            return false;
        } catch (ExecutionException e) {
            log.error("Blocking save failed.", e.getCause());
            return false;
        }
    }

    /** Cancels all still-pending saves. */
    public void cancelPending() {
        log.info("Cancelling pending saves...");
        // cancel(false) does not interrupt a save already running on the edge; that save runs to
        // the end. Cancelled futures still drop out of the set through their whenComplete
        // callback.
        pending.forEach(future -> future.cancel(false));
        pending.clear();
    }

    /** @return {@code true} when the request must be aborted by the license gate. */
    private boolean isBlockedByLicense(SaveRequest request) {
        // skipLicenseCheck bypasses only the license check. A null document is merely logged here;
        // saveAction then writes it as an empty document.
        if (!request.skipLicenseCheck() && !licenseValidationService.isUserLicenseValid()) {
            log.warn("License is not valid anymore.");
            Platform.runLater(licenseService::showLicenseNotValidDialog);
            return true;
        }
        if (request.document() == null) {
            log.warn("Rich document was null when trying to save.");
        }
        return false;
    }

    /**
     * Gets the available space on transcript location storage and the space
     * needed for the transcript.
     *
     * @return pair: left = space available, right = space needed
     */
    private Pair<Long, Long> getAvailableAndNeededSpace(Transcript transcript) throws IOException {
        Path transcriptPath = transcript.getTranscriptLocation();
        Path mediaPath = transcript.getMediaLocation();

        // Prefer the transcript archive path when it already exists, otherwise
        // its parent directory; fall back to the media path only when neither
        // is usable.
        Path pathForStoreCheck = null;
        if (transcriptPath != null) {
            // Example: for a new archive /x/y/t.zip that does not exist yet, the free space of
            // /x/y is measured.
            pathForStoreCheck = Files.exists(transcriptPath)
                    ? transcriptPath
                    : transcriptPath.getParent();
        }
        if ((pathForStoreCheck == null || !Files.exists(pathForStoreCheck))
                && mediaPath != null && Files.exists(mediaPath)) {
            pathForStoreCheck = mediaPath;
            log.debug("Transcript path not available/existing. Using media location for space check: {}", mediaPath);
        }
        if (pathForStoreCheck == null) {
            log.warn("Neither transcript location nor media location could be used to determine disk space.");
            // A null pair tells saveAction to skip the space check and continue saving.
            return null;
        }

        FileStore fileStore = Files.getFileStore(pathForStoreCheck);
        long availableSpace = fileStore.getUsableSpace();

        // The estimate is the sum of the uncompressed input sizes, not the size of the resulting
        // archive.
        long neededSpace = getEstimatedFileSize(transcript);

        log.debug("Space check - path: {}, needed: {}, available: {}", pathForStoreCheck, neededSpace, availableSpace);
        return new ImmutablePair<>(availableSpace, neededSpace);
    }

    /**
     * Gets the estimated file size of the files to be zipped.
     *
     * @param transcript the transcript
     * @return the estimated file size
     */
    private long getEstimatedFileSize(Transcript transcript) {
        Path mediaLocation = transcript.getMediaLocation();
        // A bare, safe media file name refers to the media staged in the temp
        // working directory; resolve it there. Paths with a parent are used as-is.
        if (mediaLocation.getParent() == null && isSafePackagedMediaName(mediaLocation)) {
            mediaLocation = transcriptService.getTemporaryTranscriptLocation(transcript.getUnzipUuid())
                    .resolve(mediaLocation);
        }
        Path transcriptLocation = transcriptService.getTemporaryDocumentLocation(transcript);
        Path propertiesLocation = transcriptService.getTemporaryPropertiesLocation(transcript.getUnzipUuid());
        // Files that do not exist are skipped and unreadable ones count as 0, so the estimate can
        // be lower than the real size but never fails.
        Stream<Path> files = Stream.of(mediaLocation, transcriptLocation, propertiesLocation);
        return files.filter(Files::exists).mapToLong(path -> {
            try {
                return Files.size(path);
            } catch (IOException e) {
                return 0;
            }
        }).sum();
    }

    /**
     * The actual save implementation, executed on the save edge thread.
     *
     * @return true, if saving was successful
     */
    private boolean saveAction(SaveRequest request) {
        log.debug("Started transcript save action.");
        boolean saved = false;
        Transcript transcript = request.transcript();
        String richDocument = request.document();
        boolean fullSave = request.kind() == SaveKind.FULL;

        if (transcript == null) {
            log.warn("Transcript is not set.");
            Platform.runLater(() -> statusService.setSaving(false));
            return false;
        } else if (transcript.getUuid().isBlank()) {
            log.error("Transcript uuid is empty!");
            Platform.runLater(() -> statusService.setSaving(false));
            exceptionAlert.showModal();
            return false;
        }

        // Check if enough space is left on the device.
        try {
            Pair<Long, Long> spaceLeftAndNeeded = getAvailableAndNeededSpace(transcript);
            // A null pair, meaning no usable path, lets the save go ahead.
            if (spaceLeftAndNeeded != null && spaceLeftAndNeeded.getLeft() < spaceLeftAndNeeded.getRight()) {
                log.warn("Not enough space left on device.");
                Platform.runLater(() -> dialogService
                        .get(MessageFormat.format(messageService.getLocaleBundle().getString("problems.notEnoughSpace"),
                                Utils.formatFileSize(spaceLeftAndNeeded.getLeft()),
                                Utils.formatFileSize(spaceLeftAndNeeded.getRight())))
                        .showAndWait());
                // This return comes before setSaving(true) below, so there is no saving flag to
                // reset.
                return false;
            }
        } catch (IOException | IllegalArgumentException e) {
            // The space check is best-effort; the save continues.
            log.error("Could not determine if there is enough space left on device.", e);
        }

        Platform.runLater(() -> {
            statusService.setSaving(true);
            statusService.setSavingProgress(0);
        });

        try {
            // Save recovery snapshots
            // in their own files
            // so that the rest of the save() method does not
            // overwrite data used by the current transcript
            // with transient data
            if (request.kind() == SaveKind.RECOVERY_SNAPSHOT && transcript.getTranscriptLocation() != null) {
                // Only the snapshot's location is redirected, so the real archive path on the live
                // object stays as it was.
                transcript.setTranscriptLocation(transcriptService.allocateRecoverySnapshotTarget(transcript.getTranscriptLocation()));
            }

            // Set transcript properties.
            log.debug("Setting transcript properties...");

            // Checked after the recovery redirect, because that step may only apply when a
            // location exists.
            if (transcript.getTranscriptLocation() == null) {
                Platform.runLater(() -> statusService.setSaving(false));
                log.warn("Transcript location unset. Not saved.");
                return false;
            }

            List<File> filesToZip = new ArrayList<>();
            // These two paths are listed before their contents are written further down. Their
            // contents are read when zipFiles runs, so they reflect this save's property and
            // document writes.
            filesToZip.add(transcriptService.getTemporaryPropertiesLocation(transcript.getUnzipUuid()).toFile());
            filesToZip.add(transcriptService.getTemporaryDocumentLocation(transcript).toFile());

            Platform.runLater(() -> statusService.setSavingProgress(5));

            if (fullSave) {
                // This may re-point the transcript's media location to the bare name
                // "media.<ext>". The safety check below therefore validates the name that will
                // actually be packaged.
                copyMediaFile(transcript);
                Path packagedName = transcript.getMediaLocation();
                if (!isSafePackagedMediaName(packagedName)) {
                    throw new IOException("Refusing to save: unsafe packaged media name: " + packagedName);
                }
                // Resolve the packaged media name against the temp working
                // directory, matching getEstimatedFileSize above.
                Path packagedMedia = transcriptService.getTemporaryTranscriptLocation(transcript.getUnzipUuid()).resolve(packagedName);
                if (!Files.exists(packagedMedia)) {
                    // The staged media is missing. Re-derive it from the
                    // existing source archive before deciding to drop it.
                    recoverPackagedMedia(transcript);
                }
                // Checked again because recoverPackagedMedia may have just extracted the file.
                if (Files.exists(packagedMedia)) {
                    filesToZip.add(packagedMedia.toFile());
                } else if (Files.isRegularFile(transcript.getTranscriptLocation())) {
                    // Re-save of an existing archive whose media could not be
                    // recovered. Overwriting it would permanently strip the
                    // media from it, so refuse and leave the file untouched.
                    log.warn("Skipping full save of {}: packaged media '{}' is missing and could not be recovered from the existing file; refusing to overwrite it media-less.",
                            transcript.getTranscriptLocation(), transcript.getMediaLocation());
                    Platform.runLater(() -> statusService.setSaving(false));
                    return false;
                } else {
                    log.warn("Saving transcript without media: packaged media '{}' is missing and there is no source archive to recover it from.", transcript.getMediaLocation());
                }
            }

            Platform.runLater(() -> statusService.setSavingProgress(15));

            // saved comes only from the property write. A false result here stays false even if
            // the zip step succeeds, while a later exception forces it to false in the catch
            // block.
            saved = transcriptService.saveProperties(transcript);

            Platform.runLater(() -> statusService.setSavingProgress(20));

            // A null document is stored as an empty string so the write below always has content.
            if (richDocument != null) {
                transcript.setDocument(richDocument);
            } else {
                transcript.setDocument("");
                log.warn("Rich document is null.");
            }

            Platform.runLater(() -> statusService.setSavingProgress(25));

            // TRUNCATE_EXISTING ensures that a shorter document leaves no stale bytes from the
            // previous save.
            Files.writeString(transcriptService.getTemporaryDocumentLocation(transcript), transcript.getDocument(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

            Platform.runLater(() -> statusService.setSavingProgress(35));

            // zipFiles replaces the archive through a temp sibling and a move, so a failure here
            // leaves the previous archive at this path in place.
            zipService.zipFiles(filesToZip, transcript.getTranscriptLocation().toFile());

            Platform.runLater(() -> statusService.setSavingProgress(95));

            if (fullSave) {
                // Recovery-snapshot saves must not touch production status
                // bindings.
                Platform.runLater(() -> {
                    statusService.setRecovered(false);
                    statusService.setSaved(true);
                });
            }

            Platform.runLater(() -> statusService.setSavingProgress(100));
        } catch (Exception e) {
            // Every failure ends here, including the untrusted, unsafe or '..' media refusals
            // thrown as IOException, and it always yields false.
            saved = false;
            if (e instanceof ETReplaceExistingFailedException) {
                Platform.runLater(() -> dialogService.get(messageService.getLocaleBundle().getString("problems.cannotSaveFileExists")).showAndWait());
            } else if (e instanceof ETDestinationLockedException) {
                // Distinct message: the destination stayed locked by another
                // program across all move attempts.
                log.warn("Could not save transcript: destination {} is locked by another program.",
                        transcript.getTranscriptLocation(), e);
                Platform.runLater(() -> dialogService.get(messageService.getLocaleBundle().getString("problems.cannotSaveFileLocked")).showAndWait());
            } else if (e instanceof NoSuchFileException) {
                log.error("", e);
                Platform.runLater(() -> dialogService.get(messageService.getLocaleBundle().getString("problems.cannotSaveFileDestinationDoesNotExist")).showAndWait());
            } else {
                log.error("", e);
                exceptionAlert.showModal();
            }
        }

        // This runs after success and after any caught failure. The early returns above reset the
        // flag themselves.
        Platform.runLater(() -> statusService.setSaving(false));
        log.info("Transcript save action completed. Response is {}", saved);
        return saved;
    }

    /**
     * Restores packaged media that is missing from the temp working dir by
     * extracting the entry named by {@code mediaLocation} from the existing
     * source archive, so the full save can re-zip it instead of dropping it.
     * Best-effort: failures are logged and left for the caller to handle.
     */
    private void recoverPackagedMedia(Transcript transcript) {
        Path archive = transcript.getTranscriptLocation();
        Path media = transcript.getMediaLocation();
        // Only a bare name can be an entry name in the archive, and only an existing archive file
        // can be read, so everything else is a no-op.
        if (archive == null || !Files.isRegularFile(archive)
                || media == null || media.getParent() != null) {
            return;
        }
        try {
            Path workingDir = transcriptService.getTemporaryTranscriptLocation(transcript.getUnzipUuid());
            if (zipService.extractSingleEntry(archive, media.toString(), workingDir)) {
                log.info("Recovered packaged media '{}' from {} before saving.", media, archive.getFileName());
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Could not recover packaged media '{}' from {}.", media, archive, e);
        }
    }

    /**
     * Checks whether the media name may be packaged into the archive; delegates
     * to {@link PackagedMediaPaths#isSafePackagedName(Path)}.
     */
    static boolean isSafePackagedMediaName(Path mediaLocation) {
        return PackagedMediaPaths.isSafePackagedName(mediaLocation);
    }

    /**
     * Copies the media to the temporary folder so it can be packaged. A media
     * location that is only a file name is left as it is. Any other media file is
     * copied under a constant {@code media.<ext>} name into the transcript's
     * working directory, and {@link Transcript#getMediaLocation()} is updated to
     * that bare name. Only a trusted source (see
     * {@link Transcript#isMediaLocationTrusted()}) may be copied.
     */
    private void copyMediaFile(Transcript transcript) throws IOException {
        Path mediaLocation = transcript.getMediaLocation();
        // A bare name means the media is already staged in the working directory from an earlier
        // save or unzip.
        if (mediaLocation.getParent() == null) {
            return;
        }

        // This check comes before any path inspection or copy, so nothing is read from an
        // untrusted source.
        if (!transcript.isMediaLocationTrusted()) {
            throw new IOException("Refusing to package media from an untrusted external source "
                    + "(media location came from a loaded archive and was not chosen by the user): "
                    + mediaLocation);
        }

        // Reject source paths containing '..' segments before copying.
        for (Path element : mediaLocation) {
            if ("..".equals(element.toString())) {
                throw new IOException("Refusing to copy media from a path containing '..': " + mediaLocation);
            }
        }

        String extension = StringUtils.getFilenameExtension(mediaLocation.toString());
        // The packaged name is fixed per extension. Example: /home/u/interview.mp3 is staged as
        // media.mp3.
        Path newLocation = transcriptService.getTemporaryTranscriptLocation(transcript.getUnzipUuid()).resolve("media." + extension);
        Files.createDirectories(newLocation.getParent());
        // REPLACE_EXISTING lets a repeated full save overwrite media staged by an earlier save.
        Files.copy(mediaLocation, newLocation, StandardCopyOption.REPLACE_EXISTING);
        // Re-point the transcript at the packaged (constant-named) media by its
        // bare file name; the save path resolves it against the temp working dir.
        transcript.setMediaLocation(newLocation.getFileName());
    }

}
