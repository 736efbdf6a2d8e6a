package eu.mimerix.easytranscript3.commons.io;

import eu.mimerix.easytranscript3.commons.types.Configuration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.file.PathUtils;
import org.springframework.stereotype.Service;

/**
 * Keeps the recovery snapshots (backups) of transcripts under {@code <ET home>/backups}.
 * <p>
 * Each transcript file has a folder of its own, named after the hash of its absolute path. The folder holds
 * {@value #ORIGINAL_FILE_NAME} (the absolute path of the transcript, so a backup can be restored to where its
 * transcript lives) and one {@code .ett} archive per snapshot, named after the moment it was taken in UTC, e.g.
 * {@code 20261212T135301.123Z.ett}. Older program versions kept one backup per transcript as
 * {@code <ET home>/backups/<transcript uuid>.ett}; {@link #migrateLegacyBackup} moves such a file into the folder.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BackupService {

    /**
     * Renaming this makes existing folders unreadable, and cleanupOrphans then deletes them as
     * orphans.
     */
    static final String ORIGINAL_FILE_NAME = "original.txt";

    static final String SNAPSHOT_EXTENSION = ".ett";

    /**
     * The format must read back through snapshotTimestamp. Names that stop parsing fall back to
     * their modification time. The resolution is one millisecond, so two snapshots in the same
     * millisecond get the same name.
     */
    private static final DateTimeFormatter SNAPSHOT_NAME_FORMAT =
            DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final ZipService zipService;

    /**
     * One snapshot of a transcript.
     *
     * @param snapshot  the snapshot archive
     * @param original  the transcript file the snapshot was taken of
     * @param timestamp when the snapshot was taken
     */
    public record Backup(Path snapshot, Path original, Instant timestamp) {
    }

    /**
     * Protected, so a subclass can point the backups elsewhere.
     */
    protected Path getBackupsDirectory() {
        return Path.of(Configuration.ET_HOME).resolve("backups");
    }

    /**
     * Allocates the file a new snapshot of {@code original} taken at {@code time} is written to. Creates the
     * transcript's backup folder and records the original location in it.
     *
     * @throws UncheckedIOException if the folder cannot be created
     */
    public Path newSnapshotTarget(Path original, Instant time) {
        Path folder = folderOf(original);
        try {
            Files.createDirectories(folder);
            // This is rewritten on every call with the same content, since the folder name is the
            // hash of this same normalized path.
            Files.writeString(folder.resolve(ORIGINAL_FILE_NAME), normalize(original).toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not prepare backup folder " + folder, e);
        }
        // Two calls with the same original and instant return the same path.
        return folder.resolve(SNAPSHOT_NAME_FORMAT.format(time) + SNAPSHOT_EXTENSION);
    }

    /**
     * @return the newest snapshot of {@code original}, if there is one
     */
    public Optional<Path> findNewest(Path original) {
        return snapshotsNewestFirst(original).stream().findFirst();
    }

    /**
     * @return the snapshots of {@code original} whose archives can be read completely, newest first
     */
    public List<Path> verifiableSnapshots(Path original) {
        // Newest-first order is kept; only archives the zip service can read remain.
        return snapshotsNewestFirst(original).stream().filter(zipService::isReadableZip).toList();
    }

    /**
     * The moment a snapshot was taken, read from its file name.
     *
     * @return empty if the name carries no timestamp (e.g. a file not written by this service)
     */
    public Optional<Instant> snapshotTimestamp(Path snapshot) {
        String name = snapshot.getFileName().toString();
        if (!name.endsWith(SNAPSHOT_EXTENSION)) {
            return Optional.empty();
        }
        try {
            // The formatter carries the UTC zone, so the parsed name converts straight to an
            // Instant.
            return Optional.of(Instant.from(SNAPSHOT_NAME_FORMAT.parse(name.substring(0, name.length() - SNAPSHOT_EXTENSION.length()))));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    /**
     * Deletes all but the {@code keep} newest snapshots of {@code original}. Files that cannot be deleted are logged and
     * left.
     */
    public void pruneGenerations(Path original, int keep) {
        // The list is newest first, so skipping keeps the newest. A keep of zero or below deletes
        // every snapshot.
        snapshotsNewestFirst(original).stream().skip(Math.max(keep, 0)).forEach(snapshot -> {
            try {
                Files.deleteIfExists(snapshot);
                log.debug("Deleted old backup generation {}.", snapshot);
            } catch (IOException e) {
                log.warn("Could not delete old backup generation {}.", snapshot, e);
            }
        });
    }

    /**
     * Moves the backup an older program version kept for the transcript with the given uuid into the transcript's
     * backup folder. The snapshot is named after the legacy file's modification time, so it keeps its age.
     */
    public void migrateLegacyBackup(String uuid, Path original) {
        if (uuid == null || uuid.isBlank() || original == null) {
            return;
        }
        Path legacy = getBackupsDirectory().resolve(uuid + SNAPSHOT_EXTENSION);
        if (!Files.isRegularFile(legacy)) {
            return;
        }
        try {
            // The time is read before the move, which would change nothing but could fail later.
            Instant modified = Files.getLastModifiedTime(legacy).toInstant();
            Path target = newSnapshotTarget(original, modified);
            // Without REPLACE_EXISTING, an existing target throws FileAlreadyExistsException. It
            // is logged below and the legacy file stays.
            Files.move(legacy, target);
            log.info("Moved legacy backup {} to {}.", legacy, target);
        } catch (IOException | UncheckedIOException e) {
            log.warn("Could not move legacy backup {}.", legacy, e);
        }
    }

    /**
     * All snapshots of all transcripts, newest first.
     */
    public List<Backup> listBackups() {
        // A folder with an unreadable original.txt contributes no entries here.
        return backupFolders().stream()
                .flatMap(folder -> readOriginal(folder).stream()
                        .flatMap(original -> snapshotsIn(folder).stream()
                                .map(snapshot -> new Backup(snapshot, original, timestampOf(snapshot)))))
                .sorted(Comparator.comparing(Backup::timestamp).reversed())
                .toList();
    }

    /**
     * Deletes the backup folders no transcript can be matched with any more: folders without a readable record of
     * their transcript, folders without snapshots, and folders whose transcript is gone from a directory that still
     * exists (deleted or moved away; a transcript on a drive that is not attached right now keeps its backups).
     */
    public void cleanupOrphans() {
        for (Path folder : backupFolders()) {
            Optional<Path> original = readOriginal(folder);
            boolean orphan = original.isEmpty()
                    || snapshotsIn(folder).isEmpty()
                    || (!Files.exists(original.get()) && original.get().getParent() != null && Files.isDirectory(original.get().getParent()));
            if (!orphan) {
                continue;
            }
            try {
                // Removes the whole folder, files other than snapshots included.
                PathUtils.deleteDirectory(folder);
                log.info("Deleted orphaned backups {} (transcript: {}).", folder, original.map(Path::toString).orElse("unknown"));
            } catch (IOException e) {
                log.warn("Could not delete orphaned backups {}.", folder, e);
            }
        }
    }

    private Path folderOf(Path original) {
        // toAbsolutePath().normalize() resolves no symbolic links, so two paths to one file
        // through a link get two folders.
        return getBackupsDirectory().resolve(DigestUtils.sha256Hex(normalize(original).toString()));
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private List<Path> snapshotsNewestFirst(Path original) {
        if (original == null) {
            return List.of();
        }
        return snapshotsIn(folderOf(original)).stream()
                .sorted(Comparator.comparing(this::timestampOf).reversed())
                .toList();
    }

    private List<Path> snapshotsIn(Path folder) {
        // A transcript that never had a backup gives an empty list, not an error.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(SNAPSHOT_EXTENSION))
                    .toList();
        } catch (IOException e) {
            log.warn("Could not list backups in {}.", folder, e);
            return List.of();
        }
    }

    private List<Path> backupFolders() {
        Path directory = getBackupsDirectory();
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.filter(Files::isDirectory).toList();
        } catch (IOException e) {
            log.warn("Could not list backup folders in {}.", directory, e);
            return List.of();
        }
    }

    private static Optional<Path> readOriginal(Path folder) {
        try {
            // strip drops a trailing newline or spaces, such as those left by editing the file by
            // hand.
            String original = Files.readString(folder.resolve(ORIGINAL_FILE_NAME), StandardCharsets.UTF_8).strip();
            return original.isEmpty() ? Optional.empty() : Optional.of(Path.of(original));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * The snapshot's own timestamp, or its modification time if its name carries none.
     */
    private Instant timestampOf(Path snapshot) {
        return snapshotTimestamp(snapshot).orElseGet(() -> {
            try {
                return Files.getLastModifiedTime(snapshot).toInstant();
            } catch (IOException e) {
                // An unreadable time sorts as oldest, so such a file is pruned first.
                return Instant.EPOCH;
            }
        });
    }
}
