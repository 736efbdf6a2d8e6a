/*
 * Checks that reading through ObservableFileSystemResource reports read and total byte counts to
 * its listener, ending with both at the file length. It also checks that a missing file fails with
 * FileNotFoundException.
 */
package eu.mimerix.easytranscript3.commons.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ObservableFileSystemResourceTest {

    @TempDir
    Path dir;

    @Test
    void reportsReadProgressUpToTheFileLength() throws IOException {
        Path file = dir.resolve("media.bin");
        Files.write(file, new byte[10_000]);
        ObservableFileSystemResource resource = new ObservableFileSystemResource(file);
        List<long[]> progress = new ArrayList<>();
        // Each report is stored as a read/total pair, so the last one can be compared with the
        // full length of 10,000 bytes.
        resource.setListener((read, total) -> progress.add(new long[] {read, total}));

        try (InputStream in = resource.getInputStream()) {
            assertThat(in.readAllBytes()).hasSize(10_000);
        }

        assertThat(progress).isNotEmpty().last().isEqualTo(new long[] {10_000, 10_000});
        assertThatThrownBy(() -> new ObservableFileSystemResource(dir.resolve("missing")).getInputStream())
                .isInstanceOf(FileNotFoundException.class);
    }
}
