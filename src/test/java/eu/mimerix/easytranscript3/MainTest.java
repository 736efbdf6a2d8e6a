/*
 * Checks single-instance hand-off: a SingleInstanceService in the temporary folder becomes the
 * primary instance and queues every path it receives, then Main.main is called with a Spring
 * option and a file name. The running instance is expected to receive that file as an absolute,
 * normalized path within ten seconds. The JVM's temporary-folder property is pointed at the same
 * folder and restored in the finally block.
 */
package eu.mimerix.easytranscript3;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path tmp;

    /**
     * A second start hands its file to the running instance and ends instead of launching the
     * program (which would block here); a named argument is no file.
     */
    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void secondStartForwardsItsFileToTheRunningInstance() throws Exception {
        String systemTmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.toString());
        SingleInstanceService running = new SingleInstanceService(tmp);
        try {
            assertThat(running.acquire(List.of())).isEqualTo(SingleInstanceService.AcquireResult.PRIMARY);
            BlockingQueue<Path> received = new LinkedBlockingQueue<>();
            // A focus request arrives as the marker path FOCUS, so it fails the equality check
            // below instead of passing unnoticed.
            running.setHandlers(received::add, () -> received.add(Path.of("FOCUS")));

            Main.main(new String[]{"--spring.main.banner-mode=off", "interview.ett"});

            // poll gives null after ten seconds, which fails the assertion. The expected path is
            // resolved against the working directory, and the Spring option is not taken for a
            // file.
            assertThat(received.poll(10, TimeUnit.SECONDS))
                    .isEqualTo(Path.of("interview.ett").toAbsolutePath().normalize());
        } finally {
            running.shutdown();
            System.setProperty("java.io.tmpdir", systemTmp);
        }
    }
}
