/*
 * Checks how MigrationService selects and orders the migrations it obtains from a Spring
 * StaticListableBeanFactory. Transcript migrations are filtered by the transcript's recorded
 * version, program migrations by isApplicable, and both are expected to run in version order. The
 * anonymous migrations append their version string to the shared ran list, which each test
 * compares with containsExactly to see which ran and in what order. The last test runs the real
 * keyring migration against files it writes under Configuration.ET_HOME and deletes afterwards.
 */
package eu.mimerix.easytranscript3.migrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.migrations.upgrademigrations.V3_4_2_BETA_1__Move_Creds_To_Keyring;
import eu.mimerix.easytranscript3.service.EncryptionService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class MigrationServiceTest {

    /**
     * Shared by every migration a test creates; since JUnit builds a fresh instance per test
     * method, each test starts with this list empty.
     */
    final List<String> ran = new ArrayList<>();

    private TranscriptMigration transcriptMigration(String version) {
        return new TranscriptMigration() {
            @Override
            public void migrate(Transcript transcript) {
                ran.add(version);
            }

            @Override
            public Version getTargetVersion() {
                return Version.parse(version);
            }
        };
    }

    /**
     * When fails is set, migrate throws after recording its version, so ran still shows the
     * attempt.
     */
    private ProgramMigration programMigration(String version, boolean applicable, boolean fails) {
        return new ProgramMigration() {
            @Override
            public void migrate() throws IOException {
                ran.add(version);
                if (fails) {
                    throw new IOException("disk full");
                }
            }

            @Override
            public boolean isApplicable() {
                return applicable;
            }

            @Override
            public Version getVersionOfChange() {
                return Version.parse(version);
            }
        };
    }

    /**
     * Map.of has no defined iteration order, so any order the tests assert must come from
     * MigrationService and not from the bean map.
     */
    private static MigrationService service(Map<String, Object> beans) {
        StaticListableBeanFactory factory = new StaticListableBeanFactory(beans);
        return new MigrationService(factory.getBeanProvider(ProgramMigration.class), factory.getBeanProvider(TranscriptMigration.class));
    }

    @Test
    void appliesOnlyTranscriptMigrationsNewerThanTheTranscriptOldestFirst() {
        MigrationService service = service(Map.of(
                "c", transcriptMigration("3.0.0"),
                "b", transcriptMigration("3.0.0-BETA.17"),
                "a", transcriptMigration("3.0.0-BETA.16")));
        Transcript transcript = new Transcript();
        // The transcript is at BETA.16, so the BETA.16 migration is skipped as not newer. BETA.17
        // and 3.0.0 then run in ascending semver order, where a prerelease sorts before its
        // release.
        transcript.setUsedETVersion(Version.parse("3.0.0-BETA.16"));

        assertThat(service.applyTranscriptMigrations(transcript)).isTrue();
        assertThat(ran).containsExactly("3.0.0-BETA.17", "3.0.0");

        ran.clear();
        // 3.1.0 is newer than every migration, so none runs and the method reports false.
        transcript.setUsedETVersion(Version.parse("3.1.0"));
        assertThat(service.applyTranscriptMigrations(transcript)).isFalse();
        assertThat(ran).isEmpty();
    }

    @Test
    void runsApplicableProgramMigrationsInVersionOrderPastAFailure() {
        // b is not applicable and never runs. a throws IOException, yet c at 3.4.2-BETA.1 still
        // runs after it, so one failure neither stops the run nor escapes runProgramMigrations.
        MigrationService service = service(Map.of(
                "c", programMigration("3.4.2-BETA.1", true, false),
                "b", programMigration("3.0.5-BETA.2", false, false),
                "a", programMigration("3.0.0-BETA.25", true, true)));

        service.runProgramMigrations();

        assertThat(ran).containsExactly("3.0.0-BETA.25", "3.4.2-BETA.1");
    }

    @Test
    void keepsTheOldCredentialFilesWhenTheKeyringHasNoBackend() throws IOException {
        EncryptionService encryption = mock(EncryptionService.class);
        // Decrypting any input yields device-1, and encrypting device-1 gives back the same bytes
        // already written to the instance file.
        when(encryption.decryptString(any())).thenReturn("device-1");
        when(encryption.encryptString("device-1")).thenReturn("encrypted id".getBytes());
        Path creds = Files.createDirectories(Path.of(Configuration.ET_HOME)).resolve(".creds");
        Path deviceId = creds.resolveSibling(".instance_info.dat");
        Files.writeString(creds, "login");
        Files.writeString(deviceId, "encrypted id");
        // The finally block removes both files even when an assertion fails.
        try {
            service(Map.of("k", new V3_4_2_BETA_1__Move_Creds_To_Keyring(new CredentialsService(encryption), encryption)))
                    .runProgramMigrations();

            // Both files are expected to keep their content after the run, in the case the test
            // name gives: a keyring without a backend.
            assertThat(creds).hasContent("login");
            assertThat(deviceId).hasContent("encrypted id");
        } finally {
            Files.deleteIfExists(creds);
            Files.deleteIfExists(deviceId);
        }
    }
}
