package eu.mimerix.easytranscript3.mvc.main.progressbar;

import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.StatusService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Modal window that shows the progress of loading a transcript or, when loading is not running,
 * of saving it. The main controller shows and hides it.
 */
@FxmlView("progressBar.fxml")
@Component
@Lazy
@Slf4j
@RequiredArgsConstructor
public class ProgressBarController extends ExtendedController {

    private final StatusService statusService;
    @FXML
    private ProgressBar progressBar;

    @Override
    public void initializeController() {
        // The status may change on background threads, so the bar is updated on the FX thread.
        InvalidationListener update = observable -> Platform.runLater(this::updateProgress);
        statusService.loadingProgressProperty().addListener(update);
        statusService.savingProgressProperty().addListener(update);
        statusService.transcriptLoadingProperty().addListener(update);
        // Shows the current state at once, since the listeners only fire on later changes.
        updateProgress();
    }

    @Override
    public void reset() {
        // Re-reads the status only; the listeners stay the ones added in initializeController.
        updateProgress();
    }

    private void updateProgress() {
        // Loading progress wins while a transcript loads. Both are in percent: 45 becomes 0.45 on
        // the bar.
        int percent = statusService.isTranscriptLoading() ? statusService.getLoadingProgress() : statusService.getSavingProgress();
        progressBar.setProgress(percent / 100d);
    }
}
