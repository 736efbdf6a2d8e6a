/*
 * Moves the auth bytes kept in the Java user preferences node into the store behind
 * CredentialsService, then removes that preference entry. isApplicable reports work when either
 * the auth or the token entry exists, while migrate copies only the auth entry. On a preferences
 * or I/O failure, migrate clears the stored credentials and both preference entries, then throws,
 * so the user starts with no login state. The version of change is 3.0.5 with pre-release BETA.2.
 */
package eu.mimerix.easytranscript3.migrations.upgrademigrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.migrations.MigrationException;
import eu.mimerix.easytranscript3.migrations.ProgramMigration;

import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class V3_0_5_BETA_2__Auth_Details_In_FS_again implements ProgramMigration {
    private static final String AUTH = "auth";
    private static final String TOKEN ="token";
    private final CredentialsService credentialsService;

    /**
     * The flush pushes the removal to the backing store. A failing flush raises
     * BackingStoreException, which each caller handles.
     */
    private static void deleteAndFlush(Preferences pref, String token) throws BackingStoreException {
        pref.remove(token);
        pref.flush();
    }

    private static Preferences getPreferences() {
        // Preferences.node creates the node if it is absent, which is why isApplicable asks
        // nodeExists before it calls this.
        return Preferences.userRoot().node("/climbingperch/easytranscript");
    }

    @Override
    public void migrate() throws MigrationException {
        log.debug("Migrating from prefs to fs ...");
        final Preferences pref = getPreferences();

        try {
            // getByteArray returns the null default when the key is missing or its value is not
            // valid Base64, so such entries are skipped without error.
            if (pref.getByteArray(AUTH, null) != null) {
                credentialsService.storeCredentials(pref.getByteArray(AUTH, null));
                deleteAndFlush(pref, AUTH);
            }
            log.info("Migrated from prefs to fs.");
        } catch (BackingStoreException | IOException e) {
            log.error("Could not migrate tokens; resetting credential state before surfacing.", e);
            // Each cleanup step has its own try, so a failure in one still lets the next run and
            // the MigrationException below is still thrown.
            try {
                credentialsService.clearCredentials();
            } catch (IOException e1) {
                log.error("Could not clear credentials.", e1);
            }
            try {
                deleteAndFlush(pref, TOKEN);
                deleteAndFlush(pref, AUTH);
            } catch (BackingStoreException ex) {
                log.error("Could not delete and flush prefs.", ex);
            }
            throw new MigrationException("Failed to migrate auth tokens from prefs to filesystem; user must re-login.", e);
        }
    }

    @Override
    public boolean isApplicable() {
        try {
            // nodeExists comes first and short-circuits, so a missing node is never created just
            // by checking for it.
            return Preferences.userRoot().nodeExists("/climbingperch/easytranscript") && (getPreferences().getByteArray(AUTH, null) != null || getPreferences().getByteArray(TOKEN, null) != null);
        } catch (BackingStoreException e) {
            return false;
        }
    }

    @Override
    public Version getVersionOfChange() {
        return new Version.Builder().setVersionCore(3L, 0L, 5L).setPreReleaseVersion("BETA.2").build();
    }
}
