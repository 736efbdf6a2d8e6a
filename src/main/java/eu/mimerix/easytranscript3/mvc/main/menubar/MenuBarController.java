/*
 * JavaFX controller, loaded from menuBar.fxml, for the main window's menu bar and toolbar. It
 * binds the enabled state of menu items and buttons to StatusService properties, so they follow
 * whether a transcript is loaded, saved or being saved. It hands each menu action to a dedicated
 * service. initializeController does most binding at once, defers some window setup to
 * Platform.runLater, and binds the zoom buttons only after the first change of the
 * transcript-loading flag. Several actions first check the license, the transcript's location or
 * whether the text area is visible.
 */
package eu.mimerix.easytranscript3.mvc.main.menubar;

import com.jthemedetecor.util.OsInfo;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.ScenicView;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.controls.Tooltip;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.io.SaveKind;
import eu.mimerix.easytranscript3.commons.io.SaveRequest;
import eu.mimerix.easytranscript3.commons.io.SaveTranscriptService;
import eu.mimerix.easytranscript3.commons.io.exporters.ExportService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.about.AboutController;
import eu.mimerix.easytranscript3.mvc.backups.BackupsOverviewController;
import eu.mimerix.easytranscript3.mvc.license.LicenseController;
import eu.mimerix.easytranscript3.mvc.main.CloseDialog;
import eu.mimerix.easytranscript3.mvc.main.TranscriptLifecycleService;
import eu.mimerix.easytranscript3.mvc.main.WindowTitleService;
import eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.ZoomService;
import eu.mimerix.easytranscript3.mvc.programsettings.ProgramSettingsController;
import eu.mimerix.easytranscript3.mvc.timetracking.TimeTrackingController;
import eu.mimerix.easytranscript3.mvc.transcript.TranscriptCreationUIHelperService;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.CreateTranscriptController;
import eu.mimerix.easytranscript3.mvc.transcript.importtranscript.ImportTranscriptController;
import eu.mimerix.easytranscript3.mvc.updater.UpdaterService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.ApplicationLifecycleService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.reactfx.EventStreams;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@FxmlView("menuBar.fxml")
@Component
@Lazy
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Slf4j
public class MenuBarController extends ExtendedController {

  private final LicenseService licenseService;
  private final ExportService exportService;
  private final SaveTranscriptService saveTranscriptService;
  private final WindowTitleService windowTitleService;
  private final TranscriptLifecycleService transcriptLifecycleService;
  private final ApplicationLifecycleService applicationLifecycleService;
  private final CloseDialog closeDialog;
  private final UpdaterService updaterService;
  private final StatusService statusService;
  private final MenuBarService menuBarService;
  private final LoadTranscriptService loadTranscriptService;
  private final TranscriptPrintService transcriptPrintService;
  private final AutomaticTranscriptionStatusUIManager automaticTranscriptionStatusUIManager;
  private final RecentFilesMenuPopulator recentFilesMenuPopulator;
  /**
   * Filled once in initializeController, with one Tooltip per Button found in the toolbar, and
   * kept for the controller's lifetime.
   */
  private final List<Tooltip> tooltipList = new ArrayList<>();
  private final STTStatusService sttStatusService;
  private final TranscriptTextArea transcriptTextArea;
  private final ZoomService zoomService;
  private final ConfigurationService configurationService;
  private final LicenseValidationService licenseValidationService;
  private final TranscriptCreationUIHelperService transcriptCreationUIHelperService;
  private final DocumentSerializer documentSerializer;
  private final TranscriptService transcriptService;
  private final DialogService dialogService;
  private final GuiStateService guiStateService;
  @FXML
  private MenuItem changeMediaFileMenuItem;
  @FXML
  private MenuItem closeTranscriptMenuItem;
  @FXML
  @Getter
  private MenuItem newMenuItem;
  @FXML
  private MenuItem printMenuItem;
  @FXML
  private MenuItem timeTrackingMenuItem;
  @FXML
  private Menu viewMenu;
  @FXML
  private MenuItem saveAsMenuItem;
  @FXML
  @Getter
  private Menu fileMenu;
  @Getter
  @FXML
  private MenuBar menuBar;
  @FXML
  private Button undoButton;
  @FXML
  private Button redoButton;
  @FXML
  private Button cutButton;
  @FXML
  private Button copyButton;
  @FXML
  private Button pasteButton;
  @FXML
  private CheckMenuItem restrictWidthMenuItem;
  @FXML
  private CheckMenuItem showParagraphsNumberingMenuItem;
  @FXML
  private MenuItem saveMenuItem;
  @FXML
  private Button saveButton;
  @FXML
  private Menu recentlyOpenedMenu;
  @FXML
  private CheckMenuItem integrateVideoplayerMenuItem;
  @FXML
  private Button zoomInButton;
  @FXML
  private Button zoomOutButton;
  @FXML
  private Menu editMenu;
  @FXML
  private ToolBar toolBar;
  @FXML
  private Button automaticTranscriptionStatusButton;

  /**
   * Falls back to false when the property is absent; the ScenicView key filter reads it on every
   * key press, not once at registration.
   */
  @Value("${easytranscript.debug-tools.enabled:false}")
  private boolean debugToolsEnabled;

  @Override
  public void reset() {
    // Nothing to reset
  }

  @Override
  public void initializeController() {
    // Runs on a later FX pulse, after initializeController returns, while all the bindings below
    // are set up synchronously.
    Platform.runLater(() -> {
      // Keep the system menu bar option in sync with the menu bar service
      menuBar.useSystemMenuBarProperty().bindBidirectional(menuBarService.getUseSystemBarMenu());

      // -1 is the marker for an unrestricted width; any other value, such as the 22 set by
      // toggleWidthRestriction, shows the item as checked.
      restrictWidthMenuItem.setSelected(configurationService.getConfiguration().getWidthOfTextAreaInCm() != -1);
      showParagraphsNumberingMenuItem.setSelected(configurationService.getConfiguration().getShowParagraphNumbers());

      // setManaged(false) also removes the hidden menu bar from layout, so it takes no space in
      // the window.
      if (OsInfo.isMacOsMojaveOrLater()) {
        menuBar.setVisible(false);
        menuBar.setManaged(false);
      }

      // Startup passes false, whereas the checkForUpdates menu action passes true.
      updaterService.startUpdateCheck(false);
    });

    // Appended after whatever items the FXML already declares for the Edit menu.
    editMenu.getItems().addAll(menuBarService.createEditMenuItems(true));

    log.debug("Binding properties.");

    // Save is enabled only when the transcript is loaded, unsaved and not currently being saved;
    // for example, loaded=true, saved=false, saving=false gives false OR false OR false, so the
    // item is enabled, and the saving flag blocks repeated saves while one is running.
    saveMenuItem.disableProperty().bind(statusService.savedProperty().or(statusService.transcriptLoadedProperty()
            .not())
            .or(statusService.savingProperty()));
    // Same expression for the toolbar button; each control gets its own binding object.
    saveButton.disableProperty().bind(statusService.savedProperty().or(statusService.transcriptLoadedProperty()
            .not())
            .or(statusService.savingProperty()));

    // Unlike Save, these need only a loaded transcript and stay enabled after it has been saved.
    saveAsMenuItem.disableProperty().bind(statusService.transcriptLoadedProperty().not());
    changeMediaFileMenuItem.disableProperty().bind(statusService.transcriptLoadedProperty().not());
    closeTranscriptMenuItem.disableProperty().bind(statusService.transcriptLoadedProperty().not());
    timeTrackingMenuItem.disableProperty().bind(statusService.transcriptLoadedProperty().not());
    printMenuItem.disableProperty().bind(statusService.transcriptLoadedProperty().not());

    // Disabling the toolbar disables every child node, so the undo and redo buttons managed below
    // stay unusable without a transcript whatever their own flag says.
    toolBar.disableProperty().bind(statusService.transcriptLoadedProperty().not());
    editMenu.disableProperty().bind(statusService.transcriptLoadedProperty().not());
    viewMenu.disableProperty().bind(statusService.transcriptLoadedProperty().not());
    // Copy and cut share the selection binding; paste has no binding and depends only on the
    // toolbar being enabled.
    copyButton.disableProperty().bind(menuBarService.getSelectionBinding());
    cutButton.disableProperty().bind(menuBarService.getSelectionBinding());
    recentFilesMenuPopulator.initialize(recentlyOpenedMenu);

    // Bidirectional, so ticking the item writes the configuration property and a change in the
    // configuration updates the tick.
    integrateVideoplayerMenuItem.selectedProperty().bindBidirectional(configurationService.getConfiguration().integrateVideoplayerProperty());

    // subscribeForOne handles only the first change of the loading flag and then unsubscribes; the
    // zoom bindings made then stay in place for every later transcript, and before that first
    // change the zoom buttons have no binding.
    EventStreams.changesOf(statusService.transcriptLoadingProperty()).subscribeForOne(change -> {
      // Zoom in is disabled once the x scale is exactly MAX_ZOOM and zoom out once it is exactly
      // MIN_ZOOM (tolerance 0), so ZoomService's steps must land on these limits, or the buttons
      // never disable.
      zoomInButton.disableProperty().bind(transcriptTextArea.getScaledVirtualized().getZoom().xProperty().isEqualTo(ZoomService.MAX_ZOOM, 0));
      zoomOutButton.disableProperty().bind(transcriptTextArea.getScaledVirtualized().getZoom().xProperty().isEqualTo(ZoomService.MIN_ZOOM, 0));
    });

    // Listeners, not bindings: the buttons change only when availability changes, so until the
    // first change they keep the disabled state they had from FXML.
    transcriptTextArea.redoAvailableProperty().addListener(((observable, oldValue, newValue) -> redoButton.setDisable(!newValue)));
    transcriptTextArea.undoAvailableProperty().addListener(((observable, oldValue, newValue) -> undoButton.setDisable(!newValue)));

    // Only Button items get a tooltip, using the button's accessible text as its content; other
    // toolbar nodes are skipped.
    toolBar.getItems().forEach(item -> {
      if (item instanceof Button) {
        tooltipList.add(new Tooltip(item, item.getAccessibleText()));
      }
    });

    automaticTranscriptionStatusUIManager.initialize(automaticTranscriptionStatusButton);

    // Add ScenicView shortcut (ctrl shift S), active only if debug tools are enabled
    initializeScenicViewShortCut();
  }

  /**
   * Registers the Ctrl+Shift+S shortcut to open ScenicView, a JavaFX UI inspection tool.
   * <p>
   * The key filter is added to every scene the menu bar is attached to, but only reacts if the
   * property {@code easytranscript.debug-tools.enabled} is set to {@code true}.
   */
  private void initializeScenicViewShortCut() {
    // A ChangeListener fires only on later changes, so the filter is added each time the menu bar
    // moves into a new non-null scene, but not to a scene it already had when the listener was
    // registered.
    menuBar.sceneProperty().addListener((observable, oldScene, newScene) -> {
      if (newScene != null) {
        // A filter rather than a handler sees the key press before the focused node, such as the
        // text area, and consume() stops it from reaching that node.
        newScene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
          if (debugToolsEnabled &&
                  event.isControlDown() &&
                  event.isShiftDown() &&
                  event.getCode() == KeyCode.S) {
            ScenicView.tryOpenScenicView(guiStateService.getMainStage());
            event.consume();
          }
        });
      }
    });
  }

  public void createNewTranscript() {
    showAdditionalScreen(CreateTranscriptController.class, Modality.WINDOW_MODAL, true);
  }

  public void loadTranscriptWithFileChooser() {
    loadTranscriptService.openTranscriptWithFileChooser();
  }

  /**
   * Opening goes through the close dialog as a callback rather than directly. Path.of throws
   * InvalidPathException for a string that is not a valid path.
   */
  public void loadOnOpenFilesAction(String path) {
    closeDialog.showAndWait(() -> loadTranscriptService.openTranscript(Path.of(path)));
  }

  public void closeTranscript() {
    transcriptLifecycleService.closeCurrentTranscript();
  }

  public void saveTranscript(ActionEvent e) {
    e.consume();

    log.info("Save triggered.");

    Transcript currentTranscript = transcriptService.getCurrentTranscript();
    boolean hasTranscript = currentTranscript != null;
    // Short-circuits on hasTranscript, so a null transcript is never dereferenced.
    boolean hasLocation = hasTranscript && currentTranscript.getTranscriptLocation() != null;

    if (hasTranscript && hasLocation) {
      // Sends the whole serialized document as a FULL save; the final flag is passed as false.
      saveTranscriptService.submit(new SaveRequest(
              currentTranscript,
              documentSerializer.serializeContent(transcriptTextArea.getDocument()),
              SaveKind.FULL,
              false
      ));
    } else {
      log.error("Could not save transcript because transcript or location is null. " +
              "Transcript != null? {}, " +
              "Location != null? {}", hasTranscript, hasLocation);
    }

    // Focus returns to the editor whether the save was submitted or only logged as an error.
    transcriptTextArea.requestFocus();
  }

  public void saveAs() {
    // With an invalid license the dialog is queued for a later pulse and no file chooser is shown.
    if (!licenseValidationService.isUserLicenseValid()) {
      Platform.runLater(licenseService::showLicenseNotValidDialog);
      return;
    }

    FileChooser fileChooser = new FileChooser();

    // Without a remembered directory the chooser opens in the platform default.
    if (Main.getRecentOpenedFileChooserPath() != null) {
      fileChooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
    }
    fileChooser.getExtensionFilters().add(transcriptService.getEttFilter());
    // Blocks until the user chooses; a cancel returns null and nothing further happens.
    File file = fileChooser.showSaveDialog(guiStateService.getMainStage());

    if (file != null) {
      // Only a different path updates the location, adds it to the recent list, persists the
      // configuration and refreshes the title; choosing the current path skips all that and just
      // saves.
      if (!file.toPath().equals(transcriptService.getCurrentTranscript().getTranscriptLocation())) {
        transcriptService.getCurrentTranscript().setTranscriptLocation(file.toPath());
        configurationService.getConfiguration().addToRecentLoaded(transcriptService.getCurrentTranscript());
        configurationService.saveAsync();
        windowTitleService.setTitle();
      }

      // Reuses saveTranscript with a fresh event; its location check now passes because the
      // location was set above.
      saveTranscript(new ActionEvent());
    }
  }

  public void changeMediaFile() {
    String selectedMedia = transcriptCreationUIHelperService.openMediaFile(guiStateService.getMainStage());
    // A cancelled or blank selection leaves the media location unchanged.
    if (selectedMedia == null || selectedMedia.isBlank()) return;
    Path path = Path.of(selectedMedia);
    // Requires a parent directory and an existing regular file; for example a bare "clip.mp3" has
    // a null parent and goes to the error dialog even if such a file exists.
    if (path.getParent() != null &&
            path.toFile().exists() &&
            path.toFile().isFile()) {
      transcriptService.getCurrentTranscript().setMediaLocation(path);
      log.debug("Media location set to {}", path);
      // Marking the transcript unsaved re-enables Save through the bindings in
      // initializeController.
      statusService.mediaNeedsReloadProperty().set(true);
      statusService.setSaved(false);
    } else
      dialogService.get(getMessageService().getLocaleBundle().getString("problems.mediaFileNotFound"))
              .showAndWait();
  }

  public void importTranscript() {
    showAdditionalScreen(ImportTranscriptController.class, Modality.WINDOW_MODAL, false);
  }

  public void export() {
    log.debug("Triggered export menu item ...");
    // Returns without any message when the current transcript has no file location yet.
    if (transcriptService.getCurrentTranscript().getTranscriptLocation() == null) return;
    exportService.showExportDialog(transcriptTextArea.getDocument());
  }

  public void openTimeTracking() {
    // Same location guard as export.
    if (transcriptService.getCurrentTranscript().getTranscriptLocation() == null) return;
    // This overload passes the main stage explicitly as the window owner.
    showAdditionalScreen(
            TimeTrackingController.class,
            Modality.WINDOW_MODAL,
            null,
            guiStateService.getMainStage(),
            true,
            null);
  }

  public void openBackups() {
    showAdditionalScreen(BackupsOverviewController.class, Modality.WINDOW_MODAL, true);
  }

  public void print() {
    transcriptPrintService.printCurrentTranscript();
  }

  public void openSettings() {
    showAdditionalScreen(ProgramSettingsController.class, Modality.WINDOW_MODAL);
  }

  public void closeProgram() {
    applicationLifecycleService.closeProgram();
  }

  public void toggleWidthRestriction() {
    // Does nothing while the text area is hidden.
    if (!transcriptTextArea.isVisible()) return;

    // Switches between -1 (unrestricted) and 22 cm.
    if (configurationService.getConfiguration().getWidthOfTextAreaInCm() == -1) {
      configurationService.getConfiguration().setWidthOfTextAreaInCm(22);
    } else {
      configurationService.getConfiguration().setWidthOfTextAreaInCm(-1);
    }
  }

  public void toggleParagraphsNumbering() {
    if (!transcriptTextArea.isVisible()) return;

    // Inverts the stored flag, then persists the configuration in the background.
    configurationService.getConfiguration().setShowParagraphNumbers(!configurationService.getConfiguration()
            .getShowParagraphNumbers());
    configurationService.saveAsync();
  }

  public void showSupportRequest() {
    // exceptionAlert comes from ExtendedController.
    exceptionAlert.showModalForSupport();
  }

  public void showSendErrorReport() {
    exceptionAlert.showModal(true);
  }

  public void showAbout() {
    transcriptTextArea.requestFocus();
    showAdditionalScreen(AboutController.class, Modality.WINDOW_MODAL);
  }

  public void checkForUpdates() {
    // Passes true, whereas the check started in initializeController passes false.
    updaterService.startUpdateCheck(true);
  }

  public void registerEasytranscript() {
    transcriptTextArea.requestFocus();
    // Opened through the controller returned by guiStateService, not this one, and its stage is
    // then hidden and shown again.
    ExtendedController extendedController = guiStateService.getController().showAdditionalScreen(LicenseController.class, Modality.WINDOW_MODAL, false);
    extendedController.getStage().hide();
    extendedController.getStage().show();
  }

  public void zoomOut() {
    if (transcriptTextArea.isVisible()) {
      // The zoom bindings in initializeController disable this button once the scale reaches
      // MIN_ZOOM.
      zoomService.zoom(false);
      transcriptTextArea.requestFocus();
    }
  }

  public void zoomIn() {
    if (transcriptTextArea.isVisible()) {
      // Likewise disabled through the binding once the scale reaches MAX_ZOOM.
      zoomService.zoom(true);
      transcriptTextArea.requestFocus();
    }
  }

  public void undo() {
    // The edit actions go to MenuBarService, which also builds the extra Edit menu items and the
    // selection binding used above.
    menuBarService.undo();
  }

  public void redo() {
    menuBarService.redo();
  }

  public void cut() {
    menuBarService.cut();
  }

  public void copy() {
    menuBarService.copy();
  }

  public void paste() {
    menuBarService.paste();
  }

  public void openSearch() {
    menuBarService.showSearch();
  }
}
