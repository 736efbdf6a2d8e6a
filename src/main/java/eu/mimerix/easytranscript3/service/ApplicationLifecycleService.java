package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.fx.WindowManagerService;
import eu.mimerix.easytranscript3.mvc.main.CloseDialog;

import java.util.prefs.BackingStoreException;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * This service handles the basic high-level behaviour of the application:
 * closing, shutting down, etc.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApplicationLifecycleService {

    private final CloseDialog closeDialog;
    private final WindowManagerService windowManagerService;
    private final GuiStateService guiStateService;

    /**
     * Stores the main window's size and position, then shows the close dialog,
     * which exits JavaFX when the user confirms.
     */
    public void closeProgram() {
        log.info("Closing program ...");
        // A failure to store the window bounds is only logged, so the close dialog is still shown.
        try {
            // Stores the bounds from before maximizing, so the saved size is the restored window
            // size, not the full screen.
            windowManagerService.storeSizeAndPosition(guiStateService.getMainStage(),
                    windowManagerService.getBoundsBeforeMaximizing(guiStateService.getMainStage()),
                    "/climbingperch/easytranscript/main");
        } catch (BackingStoreException e) {
            log.error("Could not store size and position of main window.", e);
        }
        // Platform::exit is handed to the dialog, which runs it only when the user confirms.
        closeDialog.showAndWait(Platform::exit);
    }
}
