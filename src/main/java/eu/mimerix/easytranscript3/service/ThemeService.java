/*
 * Chooses and applies the application's stylesheets and reads CSS variables from them, based on
 * the theme in the configuration. For SYNC_WITH_OS the OS dark mode decides between the dark and
 * the light sheet. setStyleSheets installs the chosen theme sheet and the base theme.css on one
 * scene, and reapplyTheme does this for the known stages and the showing windows on the JavaFX
 * thread. getCssVariable reads a declared value from a parsed sheet and keeps each parsed sheet in
 * readStylesheets, keyed by URI.
 */
package eu.mimerix.easytranscript3.service;

import com.jthemedetecor.OsThemeDetector;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.types.Theme;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.main.MainController;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.css.CssParser;
import javafx.css.Declaration;
import javafx.css.ParsedValue;
import javafx.css.Rule;
import javafx.css.Stylesheet;
import javafx.scene.Scene;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ThemeService {

    private final ConfigurationService configurationService;
    /**
     * Filled lazily by readCssFile and never cleared in this class, so changes to a sheet after
     * its first read are not seen.
     */
    private final HashMap<URI, Stylesheet> readStylesheets = new HashMap<>();
    private final GuiStateService guiStateService;

    public void setStyleSheets(Scene scene) {
        // Clearing first keeps repeated calls, as made by reapplyTheme, from stacking sheets on
        // the same scene; it also drops any other sheets the scene held.
        scene.getStylesheets().clear();

        String themePath, dark = "eu/mimerix/easytranscript3/darcula.css", light = "eu/mimerix/easytranscript3/light.css";
        if (configurationService.getConfiguration().getTheme().equals(Theme.SYNC_WITH_OS)) {
            if (!OsThemeDetector.isSupported()) {
                // When the OS theme cannot be detected, the setting is switched to DARK and saved,
                // so later calls take the DARK branch.
                configurationService.getConfiguration().setTheme(Theme.DARK);
                configurationService.save();
                themePath = dark;
            } else {
                themePath = isOsThemeDark() ? dark : light;
            }
        } else {
            if (configurationService.getConfiguration().getTheme().equals(Theme.DARK)) {
                themePath = dark;
            } else {
                themePath = light;
            }
        }

        // Looked up through the class loader, whose paths carry no leading slash, unlike the
        // getClass().getResource paths further down.
        URL baseSheet = ExtendedController.class.getClassLoader().getResource("eu/mimerix/easytranscript3/theme.css");
        URL themeSheet = ExtendedController.class.getClassLoader().getResource(themePath);

        if (baseSheet != null) {
            scene.getStylesheets().addFirst(baseSheet.toExternalForm());
        }

        // Because addFirst is used twice, the theme sheet ends up before theme.css in the list. A
        // resource that is not found is skipped without an error.
        if (themeSheet != null) {
            scene.getStylesheets().addFirst(themeSheet.toExternalForm());
        }
    }

    public void reapplyTheme() {
        // The work is queued on the JavaFX application thread, so callers may use any thread; the
        // method returns before any sheet is applied.
        Platform.runLater(() -> {
            // Main stage.
            if (guiStateService.getMainStage() != null && guiStateService.getMainStage().getScene() != null) {
                setStyleSheets(guiStateService.getMainStage().getScene());
            }

            ExtendedController controller = guiStateService.getController();
            if (controller instanceof MainController mainController) {
                // Progress bar stage.
                if (mainController.getProgressBarController() != null &&
                        mainController.getProgressBarController().stage != null) {
                    // The loop below may restyle the main and progress stages again if they are
                    // showing; the result is the same, because each call clears the list first.
                    setStyleSheets(mainController.getProgressBarController().stage.getScene());
                }

            }

            // Any other stages.
            Window.getWindows().forEach(window -> {
                if (window.getScene() != null) {
                    setStyleSheets(window.getScene());
                }
            });
        });
    }

    /**
     * DARK, and SYNC_WITH_OS while the OS theme is dark, select darcula.css; otherwise light.css is
     * read. A variable missing
     * there is looked up in theme.css. The caller's T must match the parsed value type, or a
     * ClassCastException occurs where the result is used.
     */
    public <T> T getCssVariable(String variable) throws URISyntaxException {
        T result;

        Theme configuredTheme = configurationService.getConfiguration().getTheme();
        if (configuredTheme.equals(Theme.DARK)
                || (configuredTheme.equals(Theme.SYNC_WITH_OS) && isOsThemeDark())) {
            result = getVariableFromUrl(variable, getDarculaThemeResource());
        } else {
            result = getVariableFromUrl(variable, getLightThemeResource());
        }

        // A null from the theme sheet, whether the variable is missing or the sheet could not be
        // read, leads to the lookup in theme.css.
        if (result == null) {
            result = getVariableFromUrl(variable, getRootThemeResource());
        }

        return result;
    }

    /**
     * Unsupported detection and any exception from the detector both count as dark, matching the
     * DARK fallback in setStyleSheets.
     */
    private boolean isOsThemeDark() {
        if (!OsThemeDetector.isSupported()) {
            return true;
        }
        try {
            return OsThemeDetector.getDetector().isDark();
        } catch (Exception e) {
            log.error("Failed to detect theme.", e);
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T getVariableFromUrl(String variable, URI uri) {
        Stylesheet stylesheet = readCssFile(uri);
        return getVariableFromStylesheet(variable, stylesheet);
    }

    @SuppressWarnings("unchecked")
    private <T> T getVariableFromStylesheet(String variable, Stylesheet stylesheet) {
        if (stylesheet == null) {
            log.error("Could not get variable '{}'. Stylesheet is null.", variable);
            return null;
        }

        if (stylesheet.getRules().isEmpty()) {
            return null;
        }

        // Only the first rule of the sheet is searched, so a variable declared in a later rule
        // yields null.
        Rule rootRule = stylesheet.getRules().getFirst();
        ObservableList<Declaration> declarations = rootRule.getDeclarations();

        // The first declaration with a matching name wins, and later duplicates in the same rule
        // are ignored.
        for (Declaration d : declarations) {
            if (d.getProperty().equals(variable)) {
                ParsedValue<T, T> parsedValue = (ParsedValue<T, T>) d.getParsedValue();
                return parsedValue.getValue();
            }
        }

        return null;
    }

    /**
     * A failed parse is not cached, so the next call for the same URI tries to read the file
     * again.
     */
    private Stylesheet readCssFile(URI uri) {
        if (!readStylesheets.containsKey(uri)) {
            try {
                Stylesheet stylesheet = new CssParser().parse(uri.toURL());
                readStylesheets.put(uri, stylesheet);
                return stylesheet;
            } catch (IOException e) {
                log.error("Could not read root theme resource.", e);
                return null;
            }
        } else {
            return readStylesheets.get(uri);
        }
    }

    /**
     * The leading slash resolves the path from the classpath root, and requireNonNull turns a
     * missing resource into a NullPointerException here instead of a null later on.
     */
    public URI getDarculaThemeResource() throws URISyntaxException {
        return Objects.requireNonNull(
                        getClass()
                                .getResource("/eu/mimerix/easytranscript3/darcula.css")
                )
                .toURI();
    }

    public URI getLightThemeResource() throws URISyntaxException {
        return Objects.requireNonNull(
                        getClass()
                                .getResource("/eu/mimerix/easytranscript3/light.css")
                )
                .toURI();
    }

    /**
     * The base sheet that getCssVariable falls back to when the theme sheet does not declare a
     * variable.
     */
    public URI getRootThemeResource() throws URISyntaxException {
        return Objects.requireNonNull(
                        getClass()
                                .getResource("/eu/mimerix/easytranscript3/theme.css")
                )
                .toURI();
    }
}
