/*
 * Deletes the token file kept in the application home directory and reports whether that file
 * still exists. A caller can check isApplicable before calling deleteToken; a failed delete is
 * only logged.
 */
package eu.mimerix.easytranscript3.migrations.manualmigrations;

import eu.mimerix.easytranscript3.commons.types.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class V3_1_0_BETA_1__Auth_flow_Migration {

    private static final Path OLD_TOKEN_PATH = Path.of(Configuration.ET_HOME).resolve("token");

    public static void deleteToken() {
        try {
            Files.deleteIfExists(OLD_TOKEN_PATH);
        } catch (IOException e) {
            log.error("", e);
        }
    }

    public static boolean isApplicable() {
        return Files.exists(OLD_TOKEN_PATH);
    }
}
