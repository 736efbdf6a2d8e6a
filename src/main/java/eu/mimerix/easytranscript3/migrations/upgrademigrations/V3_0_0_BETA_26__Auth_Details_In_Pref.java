/*
 * Upgrade migration that moves stored credentials out of an encrypted vault file into
 * LicenseService and removes the old token and vault files. migrate runs three independent steps
 * in order: it deletes the token file, decrypts the vault bytes into a pair of strings and saves
 * them, then deletes the vault. An IOException in any step is logged and the next step still runs.
 */
package eu.mimerix.easytranscript3.migrations.upgrademigrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.migrations.ProgramMigration;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.service.EncryptionService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class V3_0_0_BETA_26__Auth_Details_In_Pref implements ProgramMigration {

    private static final Path VAULT_PATH = Path.of(Configuration.ET_HOME + "/vault");
    private static final Path TOKEN_PATH = Path.of(Configuration.ET_HOME + "/auth.token");

    private final LicenseService licenseService;
    private final EncryptionService encryptionService;

    @Override
    public void migrate() {
        log.debug("Deleting old token file ...");
        try {
            Files.deleteIfExists(TOKEN_PATH);
        } catch (IOException e) {
            log.error("Could not delete token file.", e);
        }
        log.debug("Deleted old token file.");

        log.debug("Saving credentials from file to pref ...");
        try {
            // Reading a missing vault throws NoSuchFileException, which is an IOException. So when
            // only the token file triggered the migration, this step logs an error and is skipped.
            Pair<String, String> decryptedPair = encryptionService.decrypt(Files.readAllBytes(VAULT_PATH));

            licenseService.saveCredentials(decryptedPair.getLeft(), decryptedPair.getRight());
        } catch (IOException e) {
            log.error("Could not migrate credentials from file to preferences.", e);
        }
        log.debug("Saved credentials.");

        log.debug("Deleting old vault ...");
        try {
            // The vault is deleted only after the save attempt, so it is read before it
            // disappears. It is also removed when reading it failed with an IOException.
            Files.deleteIfExists(VAULT_PATH);
        } catch (IOException e) {
            log.error("Could not delete vault file.", e);
        }
        log.debug("Deleted old vault ...");
    }

    @Override
    public boolean isApplicable() {
        // Returns true while either file remains, so a run that deleted only one of them is
        // applicable again.
        return Files.exists(VAULT_PATH) || Files.exists(TOKEN_PATH);
    }

    @Override
    public Version getVersionOfChange() {
        return new Version.Builder().setNormalVersion("3.0.0").setPreReleaseVersion("BETA.26").build();
    }
}
