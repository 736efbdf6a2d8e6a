// Stand-in server, not the real services (see stubs/server/README.md).
package stubs.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-in server (not the real services): plays the licence server, the automatic-transcription
 * server, the log uploader, the notice and version-support files and the updater on this machine.
 */
@SpringBootApplication
public class StandInServer {

    public static void main(String[] args) {
        SpringApplication.run(StandInServer.class, args);
    }
}
