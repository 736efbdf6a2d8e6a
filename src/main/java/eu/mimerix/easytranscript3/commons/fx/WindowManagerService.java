/*
 * Keeps JavaFX window geometry across runs by writing a window's position, size and maximized flag
 * to a java.util.prefs node named by an identifier, then reading them back later.
 * storeSizeAndPosition prefers bounds the caller kept from before maximizing, so a maximized
 * window reopens at its normal size. setSizeAndPosition restores the values, pulls the window
 * inside the visible area of the screen it overlaps most, and records those clamped bounds as the
 * stage's pre-maximize properties, which getBoundsBeforeMaximizing reads back. It also finds open
 * windows by controller class and sets themed stage icons.
 */
package eu.mimerix.easytranscript3.commons.fx;

import com.jthemedetecor.util.OsInfo;

import eu.mimerix.easytranscript3.mvc.ExtendedController;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Optional;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.BoundingBox;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.reactfx.util.FxTimer;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class WindowManagerService {

    public static final String ET_IDENTIFIER = "/climbingperch/easytranscript";
    public static final String MAIN_WINDOW_IDENTIFIER = ET_IDENTIFIER + "/main";
    /**
     * These are keys in the stage's properties map, not preference keys; setSizeAndPosition writes
     * them as Double values and getBoundsBeforeMaximizing casts them back to Double.
     */
    public static final String BEFORE_MAXIMIZING_X = "beforeMaximizingX";
    public static final String BEFORE_MAXIMIZING_Y = "beforeMaximizingY";
    public static final String BEFORE_MAXIMIZING_WIDTH = "beforeMaximizingWidth";
    public static final String BEFORE_MAXIMIZING_HEIGHT = "beforeMaximizingHeight";
    /**
     * These are keys of the values stored inside each window's own preference node.
     */
    private static final String WINDOW_POSITION_X = "window_position_x";
    private static final String WINDOW_POSITION_Y = "window_position_y";
    private static final String WINDOW_WIDTH = "window_width";
    private static final String WINDOW_HEIGHT = "window_height";
    private static final String WINDOW_MAXIMIZED = "window_maximized";

    /**
     * Picks the screen whose bounds share the widest horizontal stretch with the window. The
     * search starts from the primary screen at zero overlap, so the primary screen is returned
     * when nothing overlaps. Only width counts, and the strict comparison keeps the earlier screen
     * on a tie. Example: a window at x=1800 with width 400, over screens spanning 0-1920 and
     * 1920-3840, overlaps them by 120 and 280, so the second screen wins.
     */
    public Screen getScreenWithBiggestOverlap(Window window) {
        ObservableList<Screen> screensForRectangle = Screen.getScreensForRectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight());
        // pair of overlap (width) and screen
        MutablePair<Double, Screen> screenWithBiggestOverlap = new MutablePair<>(0.0, Screen.getPrimary());
        for (Screen s : screensForRectangle) {
            // compute overlap
            Rectangle2D screenRect2d = s.getBounds();
            Rectangle screenRect = new Rectangle(screenRect2d.getMinX(), screenRect2d.getMinY(), screenRect2d.getWidth(), screenRect2d.getHeight());
            Rectangle windowRect = new Rectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight());
            Shape intersection = Shape.intersect(screenRect, windowRect);
            double horizontalOverlap = intersection.getBoundsInLocal().getWidth();
            if (screenWithBiggestOverlap.getKey() < horizontalOverlap) {
                screenWithBiggestOverlap.setLeft(horizontalOverlap);
                screenWithBiggestOverlap.setRight(s);
            }
        }
        return screenWithBiggestOverlap.getValue();
    }

    /**
     * Matches a window whose user data equals the controller class's fully qualified name, so it
     * finds only windows whose creator stored that name; the first match in JavaFX's window list
     * is returned.
     */
    public Optional<Window> findOpenWindowByController(Class<? extends ExtendedController> controllerClass) {
        return Window.getWindows().stream().filter(window -> window.getUserData() != null && window.getUserData().equals(controllerClass.getName())).findFirst();
    }

    /**
     * Replaces the icons of the given stage; a dark theme gets the light icons and vice versa.
     *
     * @param stage
     */
    public void addIconsToStage(Stage stage, boolean dark) {
        String folder = dark ? "light" : "dark";
        // Icons are replaced later on the FX application thread, so the change lands after this
        // method returns; a missing icon resource makes requireNonNull throw inside that task.
        Platform.runLater(() -> {
            stage.getIcons().clear();
            stage.getIcons().add(new Image(Objects.requireNonNull(WindowManagerService.class.getResourceAsStream("/images/" + folder + "/favicon_16.png"))));
            stage.getIcons().add(new Image(Objects.requireNonNull(WindowManagerService.class.getResourceAsStream("/images/" + folder + "/favicon_32.png"))));
            stage.getIcons().add(new Image(Objects.requireNonNull(WindowManagerService.class.getResourceAsStream("/images/" + folder + "/favicon_64.png"))));
            stage.getIcons().add(new Image(Objects.requireNonNull(WindowManagerService.class.getResourceAsStream("/images/" + folder + "/favicon_96.png"))));
            stage.getIcons().add(new Image(Objects.requireNonNull(WindowManagerService.class.getResourceAsStream("/images/" + folder + "/favicon_512.png"))));
        });
    }

    /**
     * Writes the four bounds plus the maximized flag and flushes the node, so the values reach the
     * store before returning; a flush failure surfaces as BackingStoreException. The window must
     * be a Stage, because it is cast to read isMaximized.
     */
    public void storeSizeAndPosition(Window window, BoundingBox beforeMaximizing, String identifier) throws BackingStoreException {
        log.debug("Storing size and position for window with identifier {} ...", identifier);
        Preferences preferences = Preferences.userRoot().node(identifier);
        double x;
        double y;
        double width;
        double height;
        // When pre-maximize bounds are given they are stored instead of the current maximized
        // geometry, so the next restore opens at the normal size.
        if (beforeMaximizing != null) {
            log.debug("Found before maximizing data...");
            x = beforeMaximizing.getMinX();
            y = beforeMaximizing.getMinY();
            width = beforeMaximizing.getWidth();
            height = beforeMaximizing.getHeight();
        } else {
            x = window.getX();
            y = window.getY();
            width = window.getWidth();
            height = window.getHeight();
        }
        preferences.putDouble(WINDOW_POSITION_X, x);
        preferences.putDouble(WINDOW_POSITION_Y, y);
        preferences.putDouble(WINDOW_WIDTH, width);
        preferences.putDouble(WINDOW_HEIGHT, height);
        preferences.putBoolean(WINDOW_MAXIMIZED, ((Stage) window).isMaximized());
        preferences.flush();
        log.debug("Stored Position and size: {},{},{},{} - {}", x, y, width, height, ((Stage) window).isMaximized());
    }

    /**
     * Each coordinate falls back on its own to the stage's current value when its property is
     * absent; a stored value that is not a Double makes the cast fail.
     */
    public BoundingBox getBoundsBeforeMaximizing(Stage stage) {
        var props = stage.getProperties();
        return new BoundingBox(
                (Double) props.getOrDefault(BEFORE_MAXIMIZING_X, stage.getX()),
                (Double) props.getOrDefault(BEFORE_MAXIMIZING_Y, stage.getY()),
                (Double) props.getOrDefault(BEFORE_MAXIMIZING_WIDTH, stage.getWidth()),
                (Double) props.getOrDefault(BEFORE_MAXIMIZING_HEIGHT, stage.getHeight())
        );
    }

    /**
     * A backing store error is logged and reported as no stored data.
     */
    public boolean hasStoredSizeAndPosition(String identifier) {
        try {
            return Preferences.userRoot().nodeExists(identifier);
        } catch (BackingStoreException e) {
            log.error("Could not check if there are sizes and positions stored.", e);
        }
        return false;
    }

    public void setSizeAndPosition(Window window, String identifier) {
        var pref = Preferences.userRoot().node(identifier);
        log.debug("Setting stored size and position for window with identifier {}: {}...", identifier, pref.toString());
        // Each read uses the window's current value as its default, so a missing key leaves that
        // part of the geometry unchanged.
        double x = pref.getDouble(WINDOW_POSITION_X, window.getX());
        double y = pref.getDouble(WINDOW_POSITION_Y, window.getY());
        double width = pref.getDouble(WINDOW_WIDTH, window.getWidth());
        double height = pref.getDouble(WINDOW_HEIGHT, window.getHeight());
        boolean maximized = pref.getBoolean(WINDOW_MAXIMIZED, ((Stage) window).isMaximized());
        log.debug("Restoring Position and size: {},{},{},{} - {}", x, y, width, height, maximized);
        // The window is moved before clamping so that getScreenWithBiggestOverlap measures the
        // restored position rather than the old one.
        window.setX(x);
        window.setY(y);
        window.setWidth(width);
        window.setHeight(height);
        // check if window fits on its biggest screen
        Screen screen = getScreenWithBiggestOverlap(window);
        var bounds = screen.getVisualBounds();
        // Clamping first shifts the window left or up to end at the visible edge, then pushes it
        // right or down to the visible start, then shrinks it to fit. Example: visible bounds
        // 0-1920 wide, stored x=1500 and width 600 give 2100 > 1920, so x=1320; with width 2500, x
        // becomes -580, then 0, and width becomes 1920.
        x = x + width > bounds.getMaxX() ? bounds.getMaxX() - width : x;
        y = y + height > bounds.getMaxY() ? bounds.getMaxY() - height : y;
        x = Math.max(bounds.getMinX(), x);
        y = Math.max(bounds.getMinY(), y);
        width = Math.min(bounds.getWidth(), width);
        height = Math.min(bounds.getHeight(), height);
        window.setX(x);
        window.setY(y);
        window.setWidth(width);
        window.setHeight(height);
        // The clamped bounds become the stage's pre-maximize bounds, which
        // getBoundsBeforeMaximizing returns and storeSizeAndPosition can then store.
        window.getProperties().put(BEFORE_MAXIMIZING_HEIGHT, height);
        window.getProperties().put(BEFORE_MAXIMIZING_WIDTH, width);
        window.getProperties().put(BEFORE_MAXIMIZING_X, x);
        window.getProperties().put(BEFORE_MAXIMIZING_Y, y);

        // The stored maximized state is applied 500 ms later through a reactfx timer, and not at
        // all on macOS Mojave or later.
        if (!OsInfo.isMacOsMojaveOrLater()) {
            FxTimer.runLater(Duration.of(500, ChronoUnit.MILLIS), () -> {
                ((Stage) window).setMaximized(maximized);
            });
        }
    }
}
