/*
 * Checks that the startup cleanup of the program's temporary directory deletes entries whose
 * modification time lies in the past, but keeps a transcript folder that is created during the
 * test and so carries the current time.
 */
package eu.mimerix.easytranscript3.commons;

import static org.assertj.core.api.Assertions.assertThat;

import eu.mimerix.easytranscript3.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @TempDir
    Path tmp;

    /**
     * The startup cleanup runs alongside the startup: it removes what earlier runs left but not a
     * transcript this run is already unpacking.
     */
    @Test
    void startupCleanupKeepsWhatThisRunCreated() throws Exception {
        // The program reads its temporary directory from java.io.tmpdir, so pointing that property
        // at the JUnit folder keeps the cleanup away from the real one. The finally block restores
        // the old value even when an assertion fails.
        String systemTmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.toString());
        try {
            Path temp = Main.getEasytranscriptTempDirectory();
            FileTime earlier = FileTime.from(Instant.parse("2020-01-01T00:00:00Z"));
            Path oldZip = Files.createFile(temp.resolve("et3-old.zip"));
            Path transcripts = Files.createDirectories(temp.resolve("transcripts"));
            Path oldTranscript = Files.createDirectories(transcripts.resolve("old-uuid"));
            Files.createFile(oldTranscript.resolve("properties.json"));
            Path current = Files.createDirectories(transcripts.resolve("current-uuid"));
            Path currentDocument = Files.createFile(current.resolve("document.json"));
            // The old entries, including the transcripts folder itself, are backdated. The
            // current-uuid folder keeps the time it was created. Old and current entries differ
            // only in these times, so the assertions show the cleanup deciding by age.
            for (Path old : new Path[]{oldZip, oldTranscript.resolve("properties.json"), oldTranscript, transcripts}) {
                Files.setLastModifiedTime(old, earlier);
            }

            Utils.deleteAllLeftOverTempFiles();

            assertThat(oldZip).doesNotExist();
            assertThat(oldTranscript).doesNotExist();
            assertThat(currentDocument).exists();
        } finally {
            System.setProperty("java.io.tmpdir", systemTmp);
        }
    }
}
