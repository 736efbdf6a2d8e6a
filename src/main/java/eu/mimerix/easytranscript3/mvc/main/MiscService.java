/*
 * Closes or restarts the program, closes the current transcript and sets the main window title.
 * Before a close or restart, the main stage's size and position are stored through
 * WindowManagerService. Where the stage's properties hold the BEFORE_MAXIMIZING_* values, those
 * bounds are used instead of the current ones. The remaining work is handed as a callback to
 * CloseDialog.showAndWait. The title is built from the current transcript's file name and the
 * saved and recovered flags in StatusService.
 */
package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.WindowManagerService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.IOException;
import java.util.prefs.BackingStoreException;

import javafx.application.Platform;
import javafx.collections.ObservableMap;
import javafx.geometry.BoundingBox;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MiscService {

    /**
     * These are keys in the Stage properties map read by getBoundBoxBeforeMaximizing. Each stored
     * value must be a Double, or the cast there fails.
     */
    public static final String BEFORE_MAXIMIZING_X = "beforeMaximizingX";
    public static final String BEFORE_MAXIMIZING_Y = "beforeMaximizingY";
    public static final String BEFORE_MAXIMIZING_WIDTH = "beforeMaximizingWidth";
    public static final String BEFORE_MAXIMIZING_HEIGHT = "beforeMaximizingHeight";

    private final CloseDialog closeDialog;
    private final StatusService statusService;
    private final TranscriptTextArea transcriptTextArea;
    private final WindowManagerService windowManagerService;
    private final TranscriptService transcriptService;
    private final MessageService messageService;
    private final GuiStateService guiStateService;

    public void closeProgram() {
        log.info("Closing program ...");

        try {
            // A failure to store the bounds is only logged, so the close dialog is still shown.
            windowManagerService.storeSizeAndPosition(guiStateService.getMainStage(), getBoundBoxBeforeMaximizing(guiStateService.getMainStage()), "/climbingperch/easytranscript/main");
        } catch (BackingStoreException e) {
            log.error("Could not store size and position of main window.", e);
        }

        closeDialog.showAndWait(Platform::exit);
    }

    public void closeTranscript(){
        closeDialog.showAndWait(() -> {
            Main.getPlayer().stop();
            transcriptTextArea.clear();
            try {
                // This must run before setCurrentTranscript below, because the temporary folder is
                // found by the current transcript's unzip UUID. After the swap it would name the
                // new empty transcript's folder.
                Utils.clearFolder(transcriptService.getTemporaryTranscriptLocation(transcriptService.getCurrentTranscript().getUnzipUuid()));
            } catch (IOException e) {
                log.error("Could not delete transcript folder", e);
            }
            transcriptService.setCurrentTranscript(new Transcript());
            statusService.setTranscriptLoaded(false);
            setTitle();
            log.info("Closed transcript.");
        });
    }

    /**
     * With a location, the title is "easytranscript – " plus the file name. It gains "*" if
     * unsaved and the localized general.recovered text in parentheses if recovered, so an unsaved
     * "notes" gives "easytranscript – notes*". Without a location it is plain "easytranscript".
     */
    public void setTitle() {
        if (transcriptService.getCurrentTranscript().getTranscriptLocation() != null) {
            guiStateService.getMainStage().setTitle("easytranscript – " + transcriptService.getCurrentTranscript().getTranscriptLocation().getFileName()
                    + (statusService.isSaved() ? "" : "*") + (statusService.isRecovered() ? " (" + messageService.getLocaleBundle().getString("general.recovered") + ")" : ""));
        } else {
            guiStateService.getMainStage().setTitle("easytranscript");
        }
    }

    public void restartProgram() {
        try {
            windowManagerService.storeSizeAndPosition(guiStateService.getMainStage(), getBoundBoxBeforeMaximizing(guiStateService.getMainStage()), "/climbingperch/easytranscript/main");
        } catch (BackingStoreException e) {
            log.error("Could not store size and position of main window.", e);
        }
        // An empty action is passed, so nothing further runs here after the dialog.
        closeDialog.showAndWait(() -> {});
    }

    /**
     * Each coordinate falls back to the stage's current value when its key is absent. For example,
     * a stored width of 800.0 with no stored x gives width 800.0 and the stage's current x.
     */
    private BoundingBox getBoundBoxBeforeMaximizing(Stage stage){
        ObservableMap<Object, Object> props = stage.getProperties();
        return new BoundingBox((Double) props.getOrDefault(BEFORE_MAXIMIZING_X, stage.getX()), (Double) props.getOrDefault(BEFORE_MAXIMIZING_Y, stage.getY()),
                (Double) props.getOrDefault(BEFORE_MAXIMIZING_WIDTH, stage.getWidth()), (Double) props.getOrDefault(BEFORE_MAXIMIZING_HEIGHT, stage.getHeight()));
    }
}
