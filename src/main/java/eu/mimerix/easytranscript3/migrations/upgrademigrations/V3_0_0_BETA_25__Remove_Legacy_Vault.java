/*
 * Upgrade migration that deletes a legacy vault file from the application home directory.
 * isApplicable reports whether that file exists, and getVersionOfChange ties this step to
 * 3.0.0-BETA.25.
 */
package eu.mimerix.easytranscript3.migrations.upgrademigrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.migrations.ProgramMigration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class V3_0_0_BETA_25__Remove_Legacy_Vault implements ProgramMigration {
    /**
     * The path is built by joining strings with a forward slash, which Path.of accepts as a
     * separator.
     */
    private static final String VAULT_PATH_OLD = Configuration.ET_HOME + "/l.kdbx";

    @Override
    public void migrate() throws IOException {
        Files.deleteIfExists(Path.of(VAULT_PATH_OLD));
    }

    @Override
    public boolean isApplicable() {
        return Files.exists(Path.of(VAULT_PATH_OLD));
    }

    @Override
    public Version getVersionOfChange() {
        return new Version.Builder().setNormalVersion("3.0.0").setPreReleaseVersion("BETA.25").build();
    }
}
