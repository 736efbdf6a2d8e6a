/*
 * Runs the welcome window: initialization locks the stage size, fills the recent-transcript list
 * from the configuration and shows the version. Clicking a list entry and the load button both
 * reach the private loadTranscript(String). It either opens the file and closes this stage, or,
 * when the file is gone, warns the user, drops the path from the configured list and the view, and
 * saves. The create and import actions open another screen through the GUI state controller and
 * close this stage.
 */
package eu.mimerix.easytranscript3.mvc.welcome;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.types.RecentLoaded;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.programsettings.ProgramSettingsController;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.CreateTranscriptController;
import eu.mimerix.easytranscript3.mvc.transcript.importtranscript.ImportTranscriptController;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashSet;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Controller for the welcome screen. Provides buttons to create, load or import transcripts, a list of
 * recently loaded transcripts and a link to the program settings.
 */
@FxmlView(value = "welcomeScreen.fxml")
@StageTitle("easytranscript")
@Component
@Lazy
@Slf4j
@RequiredArgsConstructor
public class WelcomeScreenController extends ExtendedController {

    private final LoadTranscriptService loadTranscriptService;

    private final ConfigurationService configurationService;

    private final TranscriptService transcriptService;

    private final DialogService dialogService;

    @FXML
    private Label versionLabel;

    @FXML
    private ListView<RecentLoaded> recentListView;

    @Override
    public void reset() {
    }

    @Override
    public void initializeController() {
        getStage().setResizable(false);
        log.debug("Initializing welcome screen.");
        fillRecentList();
        versionLabel.setText(configurationService.getVersion().toString());
    }

    private void fillRecentList() {
        log.debug("Filling recent loaded list.");
        // A live list of path strings held by the configuration; it is edited in place below and
        // by the delete listeners.
        var recent = configurationService.getConfiguration().getProgramRecentLoadedObservableList();
        // A LinkedHashSet keeps the configured order and skips any entry equal to one already
        // added.
        LinkedHashSet<RecentLoaded> recentLoaded = new LinkedHashSet<>();
        for (String path : recent) {
            // The title is the file name without its last extension, so
            // "/docs/interview.part1.etr" becomes "interview.part1" and a name without a dot is
            // kept whole.
            String name = Path.of(path).getFileName().toString();
            if (name.contains(".")) {
                name = name.substring(0, name.lastIndexOf("."));
            }
            RecentLoaded loaded = new RecentLoaded(name, path);
            recentLoaded.add(loaded);
            // The delete button of a RecentListCell sets this flag. Any change then removes the
            // entry from both the view and the configured list, matching by the original path
            // string.
            loaded.toBeDeletedProperty().addListener(((observable, oldValue, newValue) -> {
                recentListView.getItems().remove(loaded);
                configurationService.getConfiguration().getProgramRecentLoadedObservableList().remove(path);
            }));
        }
        // Clearing first keeps a repeated initialization from showing each entry twice.
        recentListView.getItems().clear();
        recentListView.getItems().addAll(recentLoaded);
        recentListView.setOnMouseClicked(event -> {
            // Only a single primary click on a selected entry loads it. A click on empty space
            // with no selection does nothing.
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 1 &&
                    recentListView.getSelectionModel().getSelectedItem() != null) {
                loadTranscript(recentListView.getSelectionModel().getSelectedItem().getPath());
            }
        });
        // The width is read each time a cell is created, and each cell sizes its text area 55
        // units narrower.
        recentListView.setCellFactory(listView -> new RecentListCell(recentListView.getWidth()));
    }

    /**
     * Show a screen to create a transcript with a name.
     */
    @FXML
    protected void createTranscript() {
        log.debug("User clicked createTranscript.");
        getGuiStateService().getController().showAdditionalScreen(CreateTranscriptController.class, Modality.WINDOW_MODAL, true);
        getStage().close();
    }

    /**
     * Show a screen to choose a file to load as a transcript.
     */
    @FXML
    protected void loadTranscript() {
        // An empty path tells loadTranscript(String) to ask the user through a file chooser.
        loadTranscript("");
    }

    private void loadTranscript(String path) {
        log.debug("User clicked loadTranscript.");
        // It stays null when the chooser is cancelled, and then nothing further happens.
        Path toUse = null;
        if (path.isEmpty()) {
            FileChooser fileChooser = new FileChooser();
            if (Main.getRecentOpenedFileChooserPath() != null) {
                fileChooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
            }
            fileChooser.getExtensionFilters().addAll(transcriptService.getTranscriptExtensionFilters());
            File file = fileChooser.showOpenDialog(getRoot().getScene().getWindow());
            if (file != null) {
                toUse = file.toPath();
            }
        } else {
            toUse = Path.of(path);
        }
        if (toUse != null) {
            // The check comes before closing the stage, so a missing file leaves the welcome
            // screen open.
            if (toUse.toFile().exists()) {
                getStage().close();
                loadTranscriptService.openTranscript(toUse);
            } else {
                dialogService.get(getMessageService().getLocaleBundle().getString("problems.transcriptFileNotFound")).showAndWait();
                log.warn("Transcript with path \"{}\" does not exist anymore.", path);
                configurationService.getConfiguration().getProgramRecentLoadedObservableList().remove(path);
                // An effectively final copy is needed for use inside the lambda.
                Path finalToUse = toUse;
                // Paths are compared as Path objects rather than strings before the change is
                // saved.
                recentListView.getItems().removeIf(recentLoaded -> Path.of(recentLoaded.getPath()).equals(finalToUse));
                configurationService.save();
            }
        }
    }

    /**
     * Show a screen to choose a file to import a transcript from.
     */
    @FXML
    protected void importTranscript() {
        log.debug("User clicked importTranscript.");
        getGuiStateService().getController().showAdditionalScreen(ImportTranscriptController.class, Modality.WINDOW_MODAL, false);
        getStage().close();
    }

    /**
     * Show a next stage to modify some program settings.
     */
    @FXML
    protected void openSettings() {
        log.debug("User clicked openSettings.");
        // Unlike the other actions, this keeps the welcome stage open and uses this controller's
        // own showAdditionalScreen.
        showAdditionalScreen(ProgramSettingsController.class, Modality.WINDOW_MODAL, false);
    }
}
