/*
 * The migration runs only where CredentialsService reports a keyring-capable platform and at least
 * one old file under ET_HOME remains. migrate handles the credentials file first and the device id
 * file second. The credentials bytes are passed on as read, while the device id is decrypted
 * through EncryptionService and stored as a string. Both steps share one try, so any failure in
 * reading, decrypting or storing is wrapped in a MigrationException, and a failure in the first
 * step skips the second. The version of change is 3.4.2 with pre-release BETA.1.
 */
package eu.mimerix.easytranscript3.migrations.upgrademigrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.migrations.MigrationException;
import eu.mimerix.easytranscript3.migrations.ProgramMigration;
import eu.mimerix.easytranscript3.service.EncryptionService;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Moves the file-based credentials and the encrypted device id into the system keyring; each old
 * file is deleted only after its value was stored there.
 */
@Service
@Slf4j
public class V3_4_2_BETA_1__Move_Creds_To_Keyring implements ProgramMigration {
    /**
     * Both paths are resolved once, when the class loads, against ET_HOME.
     */
    private static final Path OLD_CREDS_PATH = Path.of(Configuration.ET_HOME).resolve(".creds");
    private static final Path OLD_DEVICE_ID_PATH = Path.of(Configuration.ET_HOME).resolve(".instance_info.dat");

    private final CredentialsService credentialsService;
    private final EncryptionService encryptionService;

    public V3_4_2_BETA_1__Move_Creds_To_Keyring(CredentialsService credentialsService, EncryptionService encryptionService) {
        this.credentialsService = credentialsService;
        this.encryptionService = encryptionService;
    }

    @Override
    public void migrate() throws MigrationException {
        log.info("Starting migration of credentials to system keyring...");
        try {
            // A missing file just skips this step, so a run that finished only the device id part
            // earlier can be repeated safely.
            if (Files.exists(OLD_CREDS_PATH)) {
                byte[] auth = Files.readAllBytes(OLD_CREDS_PATH);
                // Without a keyring the value is stored in this very file, which then stays.
                if (credentialsService.storeCredentials(auth)) {
                    log.debug("Credentials successfully moved to keyring.");
                    Files.delete(OLD_CREDS_PATH);
                    log.info("Old credentials file deleted.");
                }
            }

            if (Files.exists(OLD_DEVICE_ID_PATH)) {
                log.info("Migrating Device ID...");
                byte[] encrypted = Files.readAllBytes(OLD_DEVICE_ID_PATH);
                String deviceId = encryptionService.decryptString(encrypted);

                // When storeDeviceId returns false, the encrypted file stays in place, so
                // isApplicable keeps reporting work on a supported platform and a later run can
                // try again.
                if (credentialsService.storeDeviceId(deviceId)) {
                    log.debug("Device ID successfully moved to keyring.");
                    Files.delete(OLD_DEVICE_ID_PATH);
                    log.info("Old Device ID file deleted.");
                }
            }
        } catch (Exception e) {
            throw new MigrationException("Failed to migrate credentials/device-id to keyring.", e);
        }
    }

    @Override
    public boolean isApplicable() {
        // Only applicable on supported platforms and if at least one old file exists
        return credentialsService.isKeyringSupportedPlatform() && (Files.exists(OLD_CREDS_PATH) || Files.exists(OLD_DEVICE_ID_PATH));
    }

    @Override
    public Version getVersionOfChange() {
        return new Version.Builder().setVersionCore(3L, 4L, 2L).setPreReleaseVersion("BETA.1").build();
    }

    @Override
    public String getDescription() {
        return "Move credentials from insecure .creds file to System Keyring";
    }
}
