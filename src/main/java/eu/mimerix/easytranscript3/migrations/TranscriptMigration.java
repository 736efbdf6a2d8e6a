package eu.mimerix.easytranscript3.migrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.types.Transcript;

/**
 * A change to the transcript file format. Implementations are Spring beans;
 * {@link MigrationService#applyTranscriptMigrations(Transcript)} applies every migration whose
 * {@link #getTargetVersion()} is newer than the version that last saved the transcript, oldest first.
 */
public interface TranscriptMigration {

    /**
     * Brings the transcript up to {@link #getTargetVersion()}.
     */
    void migrate(Transcript transcript);

    /**
     * The version of the transcript format this migration produces.
     */
    Version getTargetVersion();
}
