/*
 * Tests BackupService against a JUnit folder; an overriding subclass points the backups directory
 * there. Snapshots are real zip files, written by ZipService to the paths newSnapshotTarget
 * returns for a transcript and a time. Listing, verification, pruning, orphan cleanup and legacy
 * migration therefore all run on actual files.
 */
package eu.mimerix.easytranscript3.commons.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class BackupServiceTest {

    @TempDir
    Path dir;

    final ZipService zipService = new ZipService();

    final BackupService backupService = new BackupService(zipService) {
        @Override
        protected Path getBackupsDirectory() {
            return dir.resolve("backups");
        }
    };

    /**
     * The three times also differ in their milliseconds. The timestamp assertions below show that
     * a snapshot keeps its time to the millisecond.
     */
    final Instant t1 = Instant.parse("2026-01-01T10:00:00.100Z");
    final Instant t2 = Instant.parse("2026-01-01T11:00:00.200Z");
    final Instant t3 = Instant.parse("2026-01-01T12:00:00.300Z");

    private Path transcript(String name) throws IOException {
        Path transcript = dir.resolve(name);
        Files.writeString(transcript, "transcript");
        return transcript;
    }

    private Path snapshot(Path original, Instant time) throws IOException {
        // The same document.xml is overwritten before each zip, so each archive holds the content
        // of its own time.
        Path content = dir.resolve("document.xml");
        Files.writeString(content, "content of " + time);
        Path target = backupService.newSnapshotTarget(original, time);
        zipService.zipFiles(List.of(content.toFile()), target.toFile());
        return target;
    }

    @Test
    void offersOnlyReadableSnapshotsNewestFirstButFindsTheNewestOfAll() throws IOException {
        Path original = transcript("a.ett");
        Path first = snapshot(original, t1);
        Path second = snapshot(original, t2);
        // The newest target holds plain text instead of a zip. verifiableSnapshots leaves it out,
        // newest first, yet findNewest still returns it, so that lookup does not check whether the
        // file is readable.
        Path broken = backupService.newSnapshotTarget(original, t3);
        Files.writeString(broken, "no zip");

        assertThat(backupService.verifiableSnapshots(original)).containsExactly(second, first);
        assertThat(backupService.findNewest(original)).contains(broken);
        assertThat(backupService.snapshotTimestamp(second)).contains(t2);
        assertThat(backupService.findNewest(transcript("b.ett"))).isEmpty();
    }

    @Test
    void pruningKeepsTheNewestGenerations() throws IOException {
        Path original = transcript("a.ett");
        // The snapshots are written out of time order. Keeping t3 shows that pruning goes by
        // snapshot time, not by the order of creation.
        snapshot(original, t2);
        Path newest = snapshot(original, t3);
        snapshot(original, t1);

        // A limit of 1 keeps only the newest generation of this transcript.
        backupService.pruneGenerations(original, 1);

        assertThat(backupService.listBackups()).extracting(BackupService.Backup::snapshot).containsExactly(newest);
    }

    @Test
    void cleanupDeletesOnlyBackupsWhoseTranscriptIsGoneFromAnExistingFolder() throws IOException {
        Path kept = transcript("kept.ett");
        Path deleted = transcript("deleted.ett");
        // This transcript's folder never exists, like a drive that is not attached. Its backup
        // must stay, unlike the one whose transcript was deleted from a folder that still exists.
        Path unreachable = dir.resolve("unplugged-drive").resolve("c.ett");
        snapshot(kept, t1);
        snapshot(deleted, t1);
        snapshot(unreachable, t1);
        Files.delete(deleted);

        backupService.cleanupOrphans();

        assertThat(backupService.listBackups()).extracting(BackupService.Backup::original)
                .containsExactlyInAnyOrder(kept.toAbsolutePath(), unreachable.toAbsolutePath());
    }

    @Test
    void legacyBackupIsMovedToItsTranscriptAndKeepsItsAge() throws IOException {
        Path original = transcript("a.ett");
        // A legacy backup lies directly in the backups folder, named by an identifier plus .ett.
        // The migration is given that identifier without the extension.
        Path legacy = dir.resolve("backups").resolve("1234-uuid.ett");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, "old backup");
        Files.setLastModifiedTime(legacy, FileTime.from(t2));

        backupService.migrateLegacyBackup("1234-uuid", original);

        assertThat(legacy).doesNotExist();
        Path moved = backupService.findNewest(original).orElseThrow();
        assertThat(moved).hasContent("old backup");
        // The moved snapshot takes its time from the legacy file's modification time, so it keeps
        // its age.
        assertThat(backupService.snapshotTimestamp(moved)).contains(t2);
    }
}
