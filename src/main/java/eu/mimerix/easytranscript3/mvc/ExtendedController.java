/*
 * Base class for Spring-injected JavaFX controllers that FxWeaver loads from FXML. When loading
 * calls initialize, the controller takes either a new stage or the shared main stage, wraps its
 * root in a themed scene, adds icons matching the OS theme and runs the subclass hook. On a later
 * FX pulse it then restores stored main-window bounds or applies default size, minimum sizes and
 * centering. showAdditionalScreen loads another controller the same way and sets its stage's
 * modality, owner, style, resizability, title and user data before showing it and fitting it to
 * the screen. Subscriptions collected by subclasses can be cancelled together.
 */
package eu.mimerix.easytranscript3.mvc;

import com.jthemedetecor.OsThemeDetector;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.fx.WindowManagerService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.ThemeService;

import java.util.HashSet;
import java.util.MissingResourceException;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxWeaver;

import org.reactfx.Subscription;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
@Getter
public abstract class ExtendedController {

    /**
     * Assigned in initialize, so it is null until FXML loading has run; loadController checks it
     * right after loading.
     */
    @Setter
    public Stage stage;
    /**
     * Not assigned in this class, yet initialize builds the scene from it and
     * applyMinSizesWithDecoration casts it to Region, so it must hold a Region before initialize
     * runs.
     */
    public Parent root;

    @Autowired
    public FxWeaver fxWeaver;
    @Autowired
    public MessageService messageService;
    @Autowired
    public ExceptionAlert exceptionAlert;
    @Autowired
    private WindowManagerService windowManagerService;
    @Autowired
    private ThemeService themeService;
    @Autowired
    private GuiStateService guiStateService;

    /**
     * Null until getSubscriptions first creates it.
     */
    private HashSet<Subscription> subscriptions;

    /**
     * Final so every controller goes through the same stage setup; subclasses add their own work
     * in initializeController, which runs only after the stage already has its scene and icons.
     */
    @FXML
    public final void initialize() {

        log.debug("Initializing stage for '{}' ...", getClass().getName());

        // While the GUI state is not free a separate stage is created; otherwise this controller
        // takes over the main stage.
        if (!guiStateService.isFree()) {
            stage = new Stage();
            log.debug("Created new stage.");
        } else {
            stage = guiStateService.getMainStage();
            log.debug("Used main stage.");
        }

        Scene scene = new Scene(getRoot());
        themeService.setStyleSheets(scene);
        log.debug("Initialized stage for '{}'.", getClass().getName());

        stage.setScene(scene);

        // The registered listener updates the icons whenever the OS theme changes; if any step
        // here throws, light icons are set instead.
        try {
            OsThemeDetector detector = OsThemeDetector.getDetector();
            detector.registerListener(this::addIconsToStage);
            addIconsToStage(detector.isDark());
        } catch (Exception e) {
            log.warn("Could not detect os theme for stage icons. Adding light icons.");
            addIconsToStage(false);
        }

        initializeController();

        // Deferred to a later pulse, so it runs after the code that triggered FXML loading, such
        // as loadController, has finished configuring the stage. Stored bounds are restored only
        // for the main stage when it belongs to the registered main controller; every other case
        // gets default sizing, and only the main stage is shown here, other stages being left to
        // show().
        Platform.runLater(() -> {
            if (stage == guiStateService.getMainStage() && this.getClass() == guiStateService.getController().getClass() && windowManagerService.hasStoredSizeAndPosition("/climbingperch/easytranscript/main")) {
                windowManagerService.setSizeAndPosition(stage, "/climbingperch/easytranscript/main");
            } else {
                setDefaultSizeAndPosition();
                if (stage == guiStateService.getMainStage()) {
                    stage.show();
                }
            }
        });
    }

    private void addIconsToStage(boolean dark) {
        windowManagerService.addIconsToStage(getStage(), dark);
    }

    /**
     * Minimum sizes need the window decoration size, which is only known once the stage is
     * showing, so for a hidden stage that step waits for its first showing.
     */
    private void setDefaultSizeAndPosition() {
        stage.sizeToScene();
        if (stage.isShowing()) {
            applyMinSizesWithDecoration();
        } else {
            stage.showingProperty().addListener(new ChangeListener<>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (Boolean.TRUE.equals(newValue)) {
                        // Removes itself so the minimums are applied only once, and defers again
                        // so the stage and scene sizes have settled after showing.
                        stage.showingProperty().removeListener(this);
                        Platform.runLater(ExtendedController.this::applyMinSizesWithDecoration);
                    }
                }
            });
        }
        stage.centerOnScreen();
    }

    /**
     * Decoration is stage size minus scene size, clamped at zero, and counted as zero when NaN or
     * when the scene has no size yet. Example: stage 820x640 with scene 800x600 gives 20x40; a
     * root minimum of 400x300 then yields stage minimums of 420x340. A root minimum left at
     * USE_COMPUTED_SIZE (-1) counts as 0.
     */
    private void applyMinSizesWithDecoration() {
        Scene scene = stage.getScene();
        double decorationWidth = 0;
        double decorationHeight = 0;
        if (scene != null && scene.getWidth() > 0 && scene.getHeight() > 0) {
            double dw = stage.getWidth() - scene.getWidth();
            double dh = stage.getHeight() - scene.getHeight();
            decorationWidth = Double.isNaN(dw) ? 0 : Math.max(0, dw);
            decorationHeight = Double.isNaN(dh) ? 0 : Math.max(0, dh);
        }

        stage.setMinWidth(Math.max(0, ((Region) getRoot()).getMinWidth()) + decorationWidth);
        stage.setMinHeight(Math.max(0, ((Region) getRoot()).getMinHeight()) + decorationHeight);
    }

    /**
     * Subclass setup hook, called once from initialize after the stage has its scene and icons.
     */
    public abstract void initializeController();

    /**
     * Called by show before every showing of the stage.
     */
    public abstract void reset();

    public final void show() {
        log.debug("Resetting {} ...", getClass().getName());
        reset();
        log.debug("Showing {}.", getClass().getName());
        stage.show();
    }

    /**
     * The new stage is owned by this controller's stage, keeps the default style, is not resizable
     * and gets null user data.
     */
    public final void showAdditionalScreen(Class<? extends ExtendedController> additionalController, Modality modality) {
        showAdditionalScreen(additionalController, modality, null, stage, false, null);
    }

    /**
     * Like the overload above, but passes userData on to the new stage.
     */
    public final void showAdditionalScreen(Class<? extends ExtendedController> additionalController, Modality modality, Object userData) {
        showAdditionalScreen(additionalController, modality, null, stage, false, userData);
    }

    /**
     * Resizable variant that also returns the shown controller.
     */
    public final ExtendedController showAdditionalScreen(Class<? extends ExtendedController> additionalController, Modality modality, boolean resizable) {
        return showAdditionalScreen(additionalController, modality, null, stage, resizable, null);
    }

    /**
     * Order matters: the stage is loaded and configured before it can be shown. The class name
     * that loadController stored as user data is then replaced with userData, even when that is
     * null. Only after show does the stage have its real size to fit against the screen.
     */
    public final ExtendedController showAdditionalScreen(Class<? extends ExtendedController> additionalController, Modality modality, StageStyle stageStyle, Window owner, boolean resizable, Object userData) {
        log.debug("Showing additional screen {}...", additionalController.getName());
        ExtendedController extendedController = prepareAdditionalScreen(additionalController, modality, stageStyle, owner, resizable);
        extendedController.getStage().setUserData(userData);
        extendedController.show();
        ensureStageFitsOnScreen(extendedController);
        return extendedController;
    }

    /**
     * On any failure, including a null stage, the error is logged, the modal exception alert is
     * shown and null is returned.
     */
    public final ExtendedController prepareAdditionalScreen(Class<? extends ExtendedController> additionalController, Modality modality, StageStyle stageStyle, Window owner, boolean resizable) {
        ExtendedController controller = null;
        try {
            controller = loadController(additionalController, modality, stageStyle, owner, resizable);
            controller.getStage().sizeToScene();
        } catch (Exception e) {
            log.error("Could not prepare controller {}", additionalController, e);
            exceptionAlert.showModal();
        }
        return controller;
    }

    /**
     * Only a dimension that exceeds the screen is changed, to the larger of the screen size minus
     * 10 and the stage minimum.
     */
    public final void ensureStageFitsOnScreen(ExtendedController controller) {
        // Example: on a 1920x1080 screen, a stage 2000 wide with minimum width 800 becomes 1910
        // wide; with minimum width 1950 it becomes 1950 and still exceeds the screen. The stage is
        // recentred in every case.
        Rectangle2D bounds = windowManagerService.getScreenWithBiggestOverlap(controller.getStage()).getBounds();
        if (controller.getStage().getWidth() > bounds.getWidth()) {
            controller.getStage().setWidth(Math.max(bounds.getWidth() - 10, controller.getStage().getMinWidth()));
        }
        if (controller.getStage().getHeight() > bounds.getHeight()) {
            controller.getStage().setHeight(Math.max(bounds.getHeight() - 10, controller.getStage().getMinHeight()));
        }
        controller.getStage().centerOnScreen();
    }

    private ExtendedController loadController(Class<? extends ExtendedController> controllerClass, Modality modality, StageStyle stageStyle, Window owner, boolean resizable) {
        // Loading the FXML runs initialize, so the stage is created by the time it is checked
        // below; a null stage throws, and prepareAdditionalScreen catches that.
        ExtendedController controller = fxWeaver.loadController(controllerClass, messageService.getLocaleBundle());
        if (controller.getStage() != null) {
            if (modality != null) {
                controller.getStage().initModality(modality);
            }
            if (owner != null) {
                controller.getStage().initOwner(owner);
            }
            if (stageStyle != null) {
                // TRANSPARENT is applied only where the platform supports transparent windows,
                // with a transparent fill and padding around the root, which must then be a Pane;
                // elsewhere the stage falls back to UNDECORATED.
                if (stageStyle == StageStyle.TRANSPARENT) {
                    if (Platform.isSupported(ConditionalFeature.TRANSPARENT_WINDOW)) {
                        controller.getStage().initStyle(StageStyle.TRANSPARENT);
                        controller.getStage().getScene().setFill(Color.TRANSPARENT);
                        ((Pane) controller.getStage().getScene().getRoot()).setPadding(new Insets(0, 5, 10, 5));
                    } else {
                        controller.getStage().initStyle(StageStyle.UNDECORATED);
                    }
                } else {
                    controller.getStage().initStyle(stageStyle);
                }
            }
            controller.getStage().setResizable(resizable);
            controller.getStage().setTitle(getTitleField(controllerClass));
            controller.getStage().setUserData(controllerClass.getName());
            return controller;
        } else {
            throw new NullPointerException("Stage of controller for class %s is null.".formatted(controllerClass.getName()));
        }
    }

    /**
     * A class without StageTitle gets an empty title. A value starting with % is a key in the
     * locale bundle, so "%x" looks up "x". A missing key is logged, and the raw value, % included,
     * becomes the title.
     */
    private String getTitleField(Class<? extends ExtendedController> clazz) {
        if (!clazz.isAnnotationPresent(StageTitle.class)) {
            return "";
        }
        String title = clazz.getAnnotation(StageTitle.class).value();
        if (title.startsWith("%")) {
            try {
                return messageService.getLocaleBundle().getString(title.substring(1));
            } catch (MissingResourceException e) {
                log.error("String with key {} could not be found for controller {}", title, clazz.getName());
                return title;
            }
        } else {
            return title;
        }
    }

    /**
     * Uses the runtime class, so a subclass gets the title from its own annotation.
     */
    public void loadTitle() {
        stage.setTitle(getTitleField(this.getClass()));
    }

    /**
     * Created on first call, so subclasses can add subscriptions without setting up the set
     * themselves.
     */
    public HashSet<Subscription> getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new HashSet<>();
        }
        return subscriptions;
    }

    public void unsubscribeAllSubscriptions() {
        // getSubscriptions runs first, so the clear below never meets a null set; the emptied set
        // stays in place for new subscriptions.
        getSubscriptions().forEach(Subscription::unsubscribe);
        subscriptions.clear();
    }
}
