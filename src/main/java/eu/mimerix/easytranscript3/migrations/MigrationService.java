package eu.mimerix.easytranscript3.migrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.migrations.manualmigrations.V3_1_0_BETA_1__Auth_flow_Migration;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Finds the {@link ProgramMigration} and {@link TranscriptMigration} beans and runs them in version order.
 * <p>
 * Nothing records which program migrations already ran: each one checks the state it migrates away from
 * ({@link ProgramMigration#isApplicable()}) and is skipped once that state is gone. Transcript migrations are selected
 * by the version stored in the transcript ({@link Transcript#getUsedETVersion()}).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationService {

    /**
     * Looked up on use, so the lazy migration beans (and the services they need) are only created when a migration is
     * about to run.
     */
    private final ObjectProvider<ProgramMigration> programMigrations;

    /**
     * Also looked up on every call, so each call streams the beans known at that moment.
     */
    private final ObjectProvider<TranscriptMigration> transcriptMigrations;

    /**
     * Runs every applicable program migration, oldest version first, after the auth flow migration, which is no bean.
     * A failing migration is logged and does not stop the ones after it.
     */
    public void runProgramMigrations() {
        // Not a bean, so it runs first on every call, ahead of every bean migration and regardless
        // of version order.
        if (V3_1_0_BETA_1__Auth_flow_Migration.isApplicable()) {
            V3_1_0_BETA_1__Auth_flow_Migration.deleteToken();
        }
        // Version order lets a later change rely on the state an earlier one leaves.
        List<ProgramMigration> migrations = programMigrations.stream()
                .sorted(Comparator.comparing(ProgramMigration::getVersionOfChange))
                .toList();
        for (ProgramMigration migration : migrations) {
            // Checked right before migrating, so each migration sees what the earlier ones in this
            // run left behind.
            if (!migration.isApplicable()) {
                log.debug("Program migration {} ({}) is not applicable.", migration.getVersionOfChange(), migration.getDescription());
                continue;
            }
            log.info("Running program migration {} ({}) ...", migration.getVersionOfChange(), migration.getDescription());
            try {
                migration.migrate();
                log.info("Program migration {} done.", migration.getVersionOfChange());
            } catch (Exception e) {
                log.error("Program migration {} ({}) failed.", migration.getVersionOfChange(), migration.getDescription(), e);
            }
        }
    }

    /**
     * Applies, oldest first, every transcript migration whose target version is newer than the version that last
     * saved the transcript. A transcript without a version counts as older than every migration.
     *
     * @return whether any migration was applied
     */
    public boolean applyTranscriptMigrations(Transcript transcript) {
        // Read once, so the selection below is fixed before any migration runs.
        Version used = transcript.getUsedETVersion();
        List<TranscriptMigration> pending = transcriptMigrations.stream()
                .filter(migration -> used == null || migration.getTargetVersion().isHigherThan(used))
                .sorted(Comparator.comparing(TranscriptMigration::getTargetVersion))
                .toList();
        for (TranscriptMigration migration : pending) {
            log.info("Migrating transcript {} from {} to {} ...", transcript.getUuid(), transcript.getUsedETVersion(), migration.getTargetVersion());
            // Not caught: a failure stops the later migrations and reaches the caller.
            migration.migrate(transcript);
        }
        // True as soon as one migration ran, even if it changed nothing.
        return !pending.isEmpty();
    }
}
