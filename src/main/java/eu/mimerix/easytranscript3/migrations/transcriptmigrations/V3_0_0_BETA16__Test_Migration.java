/*
 * Test transcript migration that Spring creates lazily. Its migrate only stamps the transcript
 * with version 3.0.0-BETA.16 and logs that. getTargetVersion builds the same version, so after
 * migrate the transcript's used version equals the migration's target.
 */
package eu.mimerix.easytranscript3.migrations.transcriptmigrations;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.migrations.TranscriptMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Lazy
public class V3_0_0_BETA16__Test_Migration implements TranscriptMigration {

    @Override
    public void migrate(Transcript transcript) {
        transcript.setUsedETVersion(new Version.Builder().setNormalVersion("3.0.0").setPreReleaseVersion("BETA.16").build());

        log.debug("Executed test migration and set version to BETA16.");
    }

    @Override
    public Version getTargetVersion() {
        return new Version.Builder().setNormalVersion("3.0.0").setPreReleaseVersion("BETA.16").build();
    }
}
