package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.player.Player;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.IOException;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.reactfx.Subscription;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TranscriptLifecycleService {

    private final CloseDialog closeDialog;
    private final TranscriptTextArea transcriptTextArea;
    private final TranscriptService transcriptService;
    private final StatusService statusService;
    private final WindowTitleService windowTitleService;

    public void closeCurrentTranscript() {
        // The reset runs only through the callback the dialog invokes.
        closeDialog.showAndWait(this::resetCurrentTranscriptState);
    }

    /**
     * Resets the state once the current transcript is closed.
     */
    void resetCurrentTranscriptState() {
        // Stop playback of the closed transcript.
        getPlayer().stop();

        transcriptTextArea.clear();

        // Delete the folder where the transcript files were unzipped.
        try {
            // A failed delete is logged and the reset continues, so the transcript still closes.
            clearFolder(transcriptService
                    .getTemporaryTranscriptLocation(transcriptService.getCurrentTranscript().getUnzipUuid()));
        } catch (IOException e) {
            log.error("Could not delete transcript folder", e);
        }

        // Release the subscriptions of the closed transcript.
        transcriptService.getCurrentTranscript().getSubscriptions().forEach(Subscription::unsubscribe);

        // Replaced with an empty transcript rather than null, so later readers of the current
        // transcript get an object.
        transcriptService.setCurrentTranscript(new Transcript());
        this.statusService.setTranscriptLoaded(false);
        windowTitleService.setTitle();
        log.info("Closed transcript.");
    }

    // Returns the application's player; can be overridden.
    protected Player getPlayer() {
        return Main.getPlayer();
    }

    // Deletes the given folder; can be overridden.
    protected void clearFolder(Path path) throws IOException {
        Utils.clearFolder(path);
    }
}
