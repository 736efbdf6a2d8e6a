/*
 * Rewrites a transcript into a new file format. It moves the existing file aside as a .old backup,
 * then saves the transcript fully at the original location with a blocking call to
 * SaveTranscriptService. After a successful save it reloads the transcript's properties through
 * TranscriptService and deletes the backup. If a step throws an IOException before migrated is
 * set, the backup is restored and the error is rethrown unchecked.
 */
package eu.mimerix.easytranscript3.migrations.transcriptmigrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.io.SaveKind;
import eu.mimerix.easytranscript3.commons.io.SaveRequest;
import eu.mimerix.easytranscript3.commons.io.SaveTranscriptService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.migrations.TranscriptMigration;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Lazy
@RequiredArgsConstructor
public class V3_0_0_BETA17__File_Format_Change implements TranscriptMigration {

    private final SaveTranscriptService saveTranscriptService;
    private final TranscriptService transcriptService;

    @Override
    public void migrate(Transcript transcript) {
        log.debug("Migrating to zipped transcript file format...");
        Path transcriptLocation = transcript.getTranscriptLocation();
        Path backup = null;
        boolean migrated = false;

        try {
            // The backup sits next to the transcript with .old appended, so /data/talk becomes
            // /data/talk.old. The location must have a parent directory, or getParent returns
            // null.
            backup = transcriptLocation.getParent().resolve(transcriptLocation.getFileName() + ".old");

            // A media path with no parent is a bare file name, and it is resolved against the
            // transcript's folder, so clip.mp3 beside /data/talk becomes /data/clip.mp3.
            if (transcript.getMediaLocation().getParent() == null) {
                transcript.setMediaLocation(transcriptLocation.getParent().resolve(transcript.getMediaLocation()));
            }
            // The move frees the original path for the save. With no REPLACE option, it throws if
            // a .old file already exists.
            Files.move(transcriptLocation, backup);
            if (!saveTranscriptService.saveBlocking(new SaveRequest(transcript, transcript.getDocument(), SaveKind.FULL, true))) {
                throw new IOException("Could not save the migrated transcript " + transcriptLocation);
            }

            transcriptService.reloadTranscriptProperties(transcript);
            migrated = true;

            // Reached only when saving and reloading succeed; on failure the .old backup is moved
            // back to the original location and the error is passed to the caller.
            Files.delete(backup);
        } catch (IOException e) {
            log.error("Failed to migrate.", e);
            // The backup is restored only if it was created and the new file is not yet in place.
            if (backup != null && !migrated && Files.exists(backup)) {
                try {
                    Files.move(backup, transcriptLocation, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException restoreError) {
                    e.addSuppressed(restoreError);
                }
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public Version getTargetVersion() {
        return new Version.Builder().setNormalVersion("3.0.0").setPreReleaseVersion("BETA.17").build();
    }
}
