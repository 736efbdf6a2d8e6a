/*
 * Sets up the main transcript window once its FXML view is loaded. A background task wires the
 * editor, the media player hooks, the drawer and theme, the timers and the progress modal. Work
 * that touches the scene graph is queued onto the FX thread with Platform.runLater, and those
 * runnables execute in the order they were queued. After that, window-level handlers are
 * installed, the splash screen is hidden, and either the launch transcript or the welcome screen
 * is opened. The first license validation and the notice toast come last. The notice banner, the
 * notice stack and the progress bar controller are created lazily and kept in fields, so later
 * callbacks can reach them.
 */
package eu.mimerix.easytranscript3.mvc.main;

import com.jthemedetecor.OsThemeDetector;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.SingleInstanceService;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.WindowManagerService;
import eu.mimerix.easytranscript3.commons.fx.controls.NoticeBanner;
import eu.mimerix.easytranscript3.commons.fx.controls.NoticeStack;
import eu.mimerix.easytranscript3.commons.fx.controls.PopOverService;
import eu.mimerix.easytranscript3.commons.fx.controls.jfoenix.CustomDrawer;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.types.Theme;
import eu.mimerix.easytranscript3.configs.ScheduledLicenseValidation;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.drawer.DrawerController;
import eu.mimerix.easytranscript3.mvc.main.drawer.DrawerService;
import eu.mimerix.easytranscript3.mvc.main.editor.InputMapService;
import eu.mimerix.easytranscript3.mvc.main.editor.TextAreaService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.menubar.MenuBarController;
import eu.mimerix.easytranscript3.mvc.main.menubar.MenuBarService;
import eu.mimerix.easytranscript3.mvc.main.playerbar.PlayerBarController;
import eu.mimerix.easytranscript3.mvc.main.progressbar.ProgressBarController;
import eu.mimerix.easytranscript3.mvc.player.Player;
import eu.mimerix.easytranscript3.mvc.player.PlayerChangedEvent;
import eu.mimerix.easytranscript3.mvc.player.PlayerService;
import eu.mimerix.easytranscript3.mvc.updater.UpdaterController;
import eu.mimerix.easytranscript3.mvc.welcome.WelcomeScreenController;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.networking.notice.NoticeService;
import eu.mimerix.easytranscript3.networking.versionsupport.VersionSupportService;
import eu.mimerix.easytranscript3.networking.notice.model.NoticeStatus;
import eu.mimerix.easytranscript3.service.ApplicationLifecycleService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.reactfx.EventStreams;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * A lazily created Spring component bound to main.fxml through FxWeaver; Lombok builds a
 * constructor that injects every final field below.
 */
@Slf4j
@Component
@FxmlView(value = "main.fxml")
@Lazy
@RequiredArgsConstructor
public class MainController extends ExtendedController {

    private final WindowTitleService windowTitleService;
    private final ApplicationLifecycleService applicationLifecycleService;
    private final LoadTranscriptService loadTranscriptService;
    private final TimerService timerService;
    private final PlayerService playerService;
    private final TextAreaService textAreaService;
    private final InputMapService inputMapService;
    private final MenuBarService menuBarService;
    private final StatusService statusService;
    private final DrawerService drawerService;
    private final DrawerController drawerController;
    private final ScheduledLicenseValidation scheduledLicenseValidation;
    /**
     * Runs the initialisation task and the first license validation off the FX application thread.
     */
    private final ExecutorService executorService;
    private final WindowManagerService windowManagerService;
    private final TranscriptTextArea transcriptTextArea;
    private final ConfigurationService configurationService;
    private final LicenseValidationService licenseValidationService;
    private final PopOverService popOverService;
    private final TranscriptService transcriptService;
    private final VideoWindowManager videoWindowManager;
    private final HelpMenuManager helpMenuManager;
    private final RunningAutomaticTranscriptionRecoveryService runningAutomaticTranscriptionRecoveryService;
    private final StagePositionTracker stagePositionTracker;
    private final TextAreaLayoutManager textAreaLayoutManager;
    private final NoticeService noticeService;
    private final VersionSupportService versionSupportService;
    private final VersionSupportNotice versionSupportNotice;
    private final AutomaticSaveProblemNotice automaticSaveProblemNotice;

    @FXML
    private Pane linenoBackground;
    /**
     * Not injected by FXML: it is assigned inside a runnable queued by initializeProgressBarModal,
     * so it stays null until that runnable runs, and readers must check for null.
     */
    @Getter
    private ProgressBarController progressBarController;
    @FXML
    private Button helpFab;
    @FXML
    private BorderPane mainBorderPane;
    @FXML
    private CustomDrawer drawer;
    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane leftAnchorPane;
    @FXML
    private AnchorPane rightAnchorPane;

    @FXML
    private StackPane leftStackPane;

    /**
     * Injected as the controller of an included FXML node; its player-bar setup runs only when a
     * player reaches LOADED.
     */
    @FXML
    private PlayerBarController playerBarController;

    @Getter
    @FXML
    private MenuBarController menuBarController;

    /**
     * Built once by setupNoticeToast; renderNotice and hideNoticeToast do nothing useful before
     * then.
     */
    private NoticeBanner noticeBanner;
    private NoticeStack noticeStack;
    /**
     * Guards the notice status listener so a repeated setupNoticeToast call does not register a
     * second listener that would render every change twice.
     */
    private boolean noticeWired;

    /**
     * Runs every setup step inside one Task on the executor. UI changes inside it are deferred
     * with runLater, so the task itself returns quickly. Its succeeded and failed callbacks then
     * run on the FX thread.
     */
    @Override
    public void initializeController() {
        log.debug("Initializing main...");

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                initializeTextArea();
                initPlayer();
                initView();
                timerService.listenToTranscriptLoadingForRestarting();
                timerService.restartTimeoutTimerOnRichChanges();
                initializeProgressBarModal();
                // Recovery of running automatic transcriptions needs a known license state. While
                // the license is still loading, only the next change is observed, and the check
                // runs only for a true-to-false transition with a valid license. If that first
                // change leaves the license invalid, no recovery check is made here.
                if (LicenseService.getLoading().get()) {
                    log.debug("License is currently loading.");
                    EventStreams.changesOf(LicenseService.getLoading()).subscribeForOne(booleanChange -> {
                        log.debug("Change in license loading: {}", booleanChange.getNewValue());
                        if (booleanChange.getOldValue() && !booleanChange.getNewValue() && licenseValidationService.isUserLicenseValid()) {
                            runningAutomaticTranscriptionRecoveryService.checkForRunningAutomaticTranscription();
                        }
                    });
                } else {
                    log.debug("License already loaded.");
                    runningAutomaticTranscriptionRecoveryService.checkForRunningAutomaticTranscription();
                }
                // Queued after the runnables from the earlier init steps, so the layout, drawer
                // and text area are in place before close handling, stage tracking and help setup
                // use getStage().
                Platform.runLater(() -> {
                    setOnCloseRequest();
                    stagePositionTracker.track(getStage());
                    textAreaLayoutManager.installScreenChangeListener(getStage());
                    helpMenuManager.initialize(getStage(), helpFab);
                    // The help button is visible unless the configuration asks to hide it. Binding
                    // managed to visible means a hidden button takes no layout space.
                    helpFab.visibleProperty().bind(configurationService.getConfiguration().hideFloatingActionButtonProperty().not());
                    helpFab.managedProperty().bind(helpFab.visibleProperty());
                    registerResumeRecoveryTrigger();
                    loadOnReset();
                    registerSingleInstanceHandler();
                    runFirstLicenseValidation();
                    setupNoticeToast();
                });
                return null;
            }
        };
        task.setOnScheduled(workerStateEvent -> log.debug("Init-Task scheduled."));
        task.setOnRunning(workerStateEvent -> log.debug("Init-Task running."));
        // Opens the drawer if the saved configuration says so, then forces layout passes.
        // Shrinking the main stage by one pixel causes a resize, so the final layout is recomputed
        // after all the deferred setup.
        task.setOnSucceeded(workerStateEvent -> Platform.runLater(() -> {
            if (configurationService.getConfiguration().isDrawerExpanded()) drawer.open();
            getGuiStateService().getController().root.layout();
            getGuiStateService().getController().root.requestLayout();
            getGuiStateService().getMainStage().setWidth(getGuiStateService().getMainStage().getWidth() - 1);
        }));
        // A failed initialisation is logged with the task's exception and reported to the user
        // through the modal exception alert.
        task.setOnFailed(workerStateEvent -> {
            log.error("Could not init main screen controller", task.getException());
            exceptionAlert.showModal();
        });

        executorService.execute(task);
    }

    /**
     * Does nothing unless the root is an AnchorPane. The stack is attached once, 16 px from the
     * right edge and 12 px below the menu region, and it follows the menu's height: a 30 px menu
     * gives a top anchor of 42. Without a menu region the top anchor is a fixed 48. It then shows
     * the current status, listens for later ones and asks both services to refresh.
     */
    private void setupNoticeToast() {
        if (!(getRoot() instanceof AnchorPane rootPane)) {
            return;
        }
        if (noticeBanner == null) {
            noticeBanner = new NoticeBanner();
            noticeBanner.getStyleClass().add("notice-toast");
            noticeBanner.setMaxWidth(360);
            hideNoticeToast();
            // The version support and automatic save notices stack below the toast.
            noticeStack = new NoticeStack(noticeBanner, versionSupportNotice.node(), automaticSaveProblemNotice.node());
        }
        if (!rootPane.getChildren().contains(noticeStack)) {
            rootPane.getChildren().add(noticeStack);
            AnchorPane.setRightAnchor(noticeStack, 16.0);
            // The top anchor is set from the current height right away, and the listener keeps it
            // aligned when the menu is resized later.
            if (mainBorderPane.getTop() instanceof Region menuRegion) {
                AnchorPane.setTopAnchor(noticeStack, menuRegion.getHeight() + 12);
                menuRegion.heightProperty().addListener((obs, old, val) ->
                        AnchorPane.setTopAnchor(noticeStack, val.doubleValue() + 12));
            } else {
                AnchorPane.setTopAnchor(noticeStack, 48.0);
            }
        }
        renderNotice(noticeService.getStatus());
        if (!noticeWired) {
            noticeService.statusProperty().addListener((obs, old, val) -> renderNotice(val));
            noticeWired = true;
        }
        noticeService.refresh();
        versionSupportService.refresh();
    }

    /**
     * Shows the banner only for a visible status that is not both dismissible and already
     * dismissed. A visible status that cannot be dismissed is always shown. A dismissible one that
     * the user has dismissed is hidden, for example after a restart, if noticeService remembers
     * it.
     */
    private void renderNotice(NoticeStatus status) {
        if (noticeBanner == null) {
            return;
        }
        boolean show = status != null && status.visible()
                && !(status.dismissible() && noticeService.isDismissed(status.notice()));
        if (!show) {
            hideNoticeToast();
            return;
        }
        var notice = status.notice();
        String language = configurationService.getConfiguration().getProgramLanguage();
        // A null tooltip goes with a non-dismissible notice, so the banner gets no dismiss text in
        // that case.
        String dismissTooltip = status.dismissible()
                ? getMessageService().getLocaleBundle().getString("notice.dismiss") : null;
        noticeBanner.render(status.severity(), noticeService.title(notice, language),
                noticeService.body(status, language), dismissTooltip, status.dismissible(),
                () -> {
                    noticeService.dismiss(notice);
                    hideNoticeToast();
                });
        noticeBanner.setVisible(true);
        noticeBanner.setManaged(true);
    }

    /**
     * Setting managed to false as well as visible makes the hidden banner take no room in the
     * stack, so the notices below it move up.
     */
    private void hideNoticeToast() {
        noticeBanner.setVisible(false);
        noticeBanner.setManaged(false);
    }

    /**
     * Marks the program as initialised before the first license validation is handed to the
     * executor, so the validation runs after that flag is set.
     */
    private void runFirstLicenseValidation() {
        Utils.setProgramInitialized(true);
        executorService.execute(scheduledLicenseValidation::validateLicense);
    }

    /**
     * Re-checks running automatic transcriptions whenever the window regains focus
     * while the user license is valid.
     */
    private void registerResumeRecoveryTrigger() {
        // Only a transition from unfocused to focused counts, so repeated focus events while the
        // window already has focus do not re-run the check.
        getStage().focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!wasFocused && isFocused && licenseValidationService.isUserLicenseValid()) {
                runningAutomaticTranscriptionRecoveryService.recheckOnAppResume();
            }
        });
    }

    /**
     * Everything runs on the FX thread. The final binding caps the transcript stack pane at the
     * split pane width minus the drawer width plus the mini-drawer size, so the editor never runs
     * under the open drawer. For example, 1200 − 300 + 60 gives a cap of 960 px.
     */
    private void initView() {
        Platform.runLater(() -> {

            // Set the title
            windowTitleService.setTitle();

            // Sets the FXML node (menu bar) to the system menu bar
            menuBarService.getUseSystemBarMenu().set(true);

            // The drawer content comes from DrawerController's view and is loaded with the current
            // locale bundle.
            drawer.setSidePane(getFxWeaver().loadView(DrawerController.class, messageService.getLocaleBundle()));
            drawer.setResizableOnDrag(false);
            drawer.setResizeContent(false);

            // bind drawer to drawerExpanded
            drawerService.getDrawerExpandedProperty().addListener((observable, wasExpanded, expanded) -> {
                // Boolean.TRUE.equals treats a null value as collapsed. The new state is also
                // written to the configuration, which the succeeded callback later uses to reopen
                // the drawer.
                if (Boolean.TRUE.equals(expanded)) {
                    drawer.open();
                } else {
                    drawer.close();
                }
                configurationService.getConfiguration().setDrawerExpanded(expanded);
            });

            try {
                // If detecting the OS theme fails, the theme is forced to DARK and reapplied, so a
                // theme is still set.
                OsThemeDetector detector = OsThemeDetector.getDetector();
                detector.registerListener(isDark -> {
                    // Only follow OS theme changes when the theme is synced with the OS.
                    if (configurationService.getConfiguration().getTheme() != Theme.SYNC_WITH_OS) return;

                    getThemeService().reapplyTheme();
                });
            } catch (Exception e) {
                log.error("Failed to detect theme.", e);
                configurationService.getConfiguration().setTheme(Theme.DARK);
                getThemeService().reapplyTheme();
            }

            // Use the stack pane width as the max size of the anchor pane for the transcript
            // because this is the main container for the main part of the application
            leftStackPane.maxWidthProperty().bind(splitPane.widthProperty()
                    .subtract(drawer.widthProperty())
                    .add(drawer.getMiniDrawerSize())); // mini drawer

        });
    }

    private void initPlayer() {
        // The player is created first, because videoWindowManager and the LOADED listener below
        // both depend on it.
        playerService.createPlayer();

        // initialize videoWindowManager with the needed nodes
        videoWindowManager.initialize(splitPane, leftAnchorPane, rightAnchorPane);

        // Set anchor, to have left anchorPane taking all space.
        Platform.runLater(() -> AnchorPane.setRightAnchor(splitPane, drawer.getMiniDrawerSize() + 5));
        videoWindowManager.setAnchorPanePropertiesForPlayerPane();

        attachPlayerLoadedListener(Main.getPlayer());

        // Reacts when a transcript is unloaded (new value false). It closes the drawer and the
        // separate video window and resets the split pane position.
        EventStreams.changesOf(statusService.transcriptLoadedProperty()).subscribe(booleanChange -> {
            if (!booleanChange.getNewValue()) {
                drawerController.closeDrawer();
                videoWindowManager.closeSeparateVideoWindow();
                videoWindowManager.setSplitPanePosition();
            }
        });

        // The integrated-player setting is applied and saved only while the transcript text area
        // is visible. When it is hidden, this listener neither re-layouts nor saves.
        configurationService.getConfiguration().integrateVideoplayerProperty().addListener((observable, oldValue, newValue) -> {
            if (transcriptTextArea.isVisible()) {
                videoWindowManager.handleVideoWindowChange();
                videoWindowManager.setSplitPanePosition();
                configurationService.saveAsync();
            }
        });

    }

    /**
     * <p>Arms the player-bar and video-pane initialisation for the given player once it is loaded.
     * {@link #onPlayerChanged} re-attaches when the player is swapped.</p>
     */
    private void attachPlayerLoadedListener(Player player) {
        // Nothing is attached when no player exists yet. Only the LOADED state triggers work, and
        // that work is queued on the FX thread.
        if (player == null) return;
        player.stateProperty().addListener((observable, oldState, newState) -> {
            switch (newState) {
                case LOADED -> Platform.runLater(() -> {
                    playerBarController.initializePlayerBar();
                    playerBarController.resetSliders();
                    log.debug("Removing and adding video pane...");
                    // The right pane is emptied before the video window manager places the video
                    // pane again for the newly loaded media.
                    rightAnchorPane.getChildren().clear();
                    videoWindowManager.handleVideoWindowChange();
                    videoWindowManager.setSplitPanePosition();
                });
            }
        });
    }

    @EventListener(PlayerChangedEvent.class)
    void onPlayerChanged(PlayerChangedEvent event) {
        log.debug("Player swapped — re-attaching LOADED listener to the new player.");
        attachPlayerLoadedListener(Main.getPlayer());
    }

    /**
     * The progress modal is application-modal, transparent and owned by the main stage. One
     * subscription covers changes to both loading and saving.
     */
    private void initializeProgressBarModal() {
        Platform.runLater(() -> progressBarController = (ProgressBarController) getGuiStateService().getController().prepareAdditionalScreen(ProgressBarController.class, Modality.APPLICATION_MODAL, StageStyle.TRANSPARENT, getGuiStateService().getMainStage(), false));

        EventStreams.changesOf(statusService.transcriptLoadingProperty()).or(EventStreams.changesOf(statusService.savingProperty())).subscribe(booleanChange -> {
            // && binds tighter than ||, so the modal shows while loading, or while saving if
            // progress for saving is enabled. Saving with that option off shows nothing.
            if (statusService.isTranscriptLoading() || statusService.isSaving() && statusService.isShowProgressForSaving()) {
                log.debug("Transcript is loading or saving, showing loading bar ...");
                Platform.runLater(() -> {
                    progressBarController.show();
                    progressBarController.getStage().sizeToScene();
                    progressBarController.getStage().centerOnScreen();
                    progressBarController.getStage().toFront();
                });
            }
            // Called after every change, so the modal is hidden once both loading and saving have
            // finished.
            showTranscriptWasMigrated();
        });
    }

    /**
     * Runs only when nothing is loading or saving. The null check covers a change that arrives
     * before the queued runnable has created progressBarController. The migration snackbar shows
     * for 5 seconds, then the flag is cleared so it appears only once per migration.
     */
    private void showTranscriptWasMigrated() {
        if (!statusService.isSaving() && !statusService.isTranscriptLoading()) {
            Platform.runLater(() -> {
                if (progressBarController != null) {
                    progressBarController.getStage().hide();
                }
                if (statusService.isTranscriptWasMigrated()) {
                    popOverService.showSnackbar(messageService.getLocaleBundle().getString("general.transcriptUpdated"), messageService.getLocaleBundle().getString("general.transcriptUpdatedDetails"), Duration.ofSeconds(5));
                    statusService.setTranscriptWasMigrated(false);
                }
            });
        }

    }

    private void initializeTextArea() {

        log.debug("Initializing Transcript TextArea.");

        var vsPane = transcriptTextArea.getVsPane();

        // The layout manager gets the line-number background and transcript pane before the
        // virtual scroll pane is added to that pane.
        textAreaLayoutManager.initialize(linenoBackground, leftAnchorPane);

        log.debug("Adding virtual scroll to transcript anchor pane.");
        Platform.runLater(() -> {
            // Index 1 puts the scroll pane right after the first existing child in z-order. The
            // four zero anchors make it fill the pane, and the width and paragraph numbers are set
            // up only after it is in the scene.
            leftAnchorPane.getChildren().add(1, vsPane);
            AnchorPane.setLeftAnchor(vsPane, 0d);
            AnchorPane.setRightAnchor(vsPane, 0d);
            AnchorPane.setTopAnchor(vsPane, 0d);
            AnchorPane.setBottomAnchor(vsPane, 0d);
            textAreaLayoutManager.setWidthOfTranscriptTextArea();
            textAreaLayoutManager.configureParagraphNumbers();
        });

        Platform.runLater(() -> {
            // The editor's right-click menu reuses the edit menu items that menuBarService builds.
            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(menuBarService.createEditMenuItems(false));
            transcriptTextArea.setContextMenu(contextMenu);
        });

        // The text area listeners and input maps are registered on the task thread rather than
        // through runLater.
        textAreaService.initializeListeners();

        inputMapService.addInputMaps();
    }

    @Override
    public void reset() {

    }

    private void setOnCloseRequest() {
        log.debug("Adding close request handler ...");
        // Consuming the event stops the window from closing by default. Closing is left to the
        // lifecycle service after the separate video window is shut. If any step throws, the error
        // is logged and the window stays open.
        mainBorderPane.getScene().getWindow().setOnCloseRequest(windowEvent -> {
            log.debug("Received close request.");
            try {
                windowEvent.consume();
                videoWindowManager.closeSeparateVideoWindow();
                applicationLifecycleService.closeProgram();
            } catch (Exception e) {
                log.error("Could not close.", e);
            }
        });
    }

    /**
     * Routes forwarded launch-file args and duplicate-launch focus requests into the
     * running app.
     */
    private void registerSingleInstanceHandler() {
        // When Main holds no single-instance service, no handlers are registered and duplicate
        // launches are not routed here.
        SingleInstanceService singleInstance = Main.getSingleInstanceService();
        if (singleInstance == null) {
            return;
        }
        // The first handler gets a file path forwarded from another launch: it focuses the window
        // and opens the file behind the close guard. The second handler only brings the window
        // forward.
        singleInstance.setHandlers(
                path -> Platform.runLater(() -> {
                    focusMainWindow();
                    loadTranscriptService.openTranscriptWithCloseGuard(path);
                }),
                () -> Platform.runLater(this::focusMainWindow)
        );
    }

    /** Un-iconifies, raises to front and focuses the main stage. */
    private void focusMainWindow() {
        var stage = getStage();
        // Returns without doing anything when no stage is available, for example if it is called
        // before the window exists.
        if (stage == null) return;
        if (stage.isIconified()) {
            stage.setIconified(false);
        }
        stage.toFront();
        stage.requestFocus();
    }

    /**
     * Hides the splash screen, then decides what opens first.
     */
    private void loadOnReset() {
        // Other screens are hidden by default, here the loading screen will be hidden.
        getGuiStateService()
                .getSplashScreenStage()
                .hide();

        // A transcript passed at launch takes precedence; the path is consumed so it is opened only once.
        Optional<Path> startupPath = getGuiStateService().consumePendingStartupTranscriptPath();
        boolean hasStartupPath = startupPath.isPresent();
        // A launch path that is set but no longer exists on disk counts as absent, so the welcome
        // screen opens instead.
        boolean exists = hasStartupPath && Files.exists(startupPath.get());
        log.debug("Loading transcript on reset. Startup path set: {}, exists: {}", hasStartupPath, exists);

        if (exists) {
            loadTranscriptService.openTranscript(startupPath.get());
        } else {
            // Welcome screen
            showAdditionalScreen(WelcomeScreenController.class, Modality.WINDOW_MODAL, false);
            // Bring the updater to the front
            windowManagerService
                    .findOpenWindowByController(UpdaterController.class)
                    .ifPresent(window -> ((Stage) window).toFront());

        }
    }

    /**
     * Public entry point that hands the request straight to helpMenuManager.
     */
    public void openHelpMenu() {
        helpMenuManager.openHelpMenu();
    }

}
