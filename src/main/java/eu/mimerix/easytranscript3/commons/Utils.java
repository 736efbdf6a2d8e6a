package eu.mimerix.easytranscript3.commons;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.SpringBootJavaFxApplication;
import eu.mimerix.easytranscript3.commons.i18n.UiLanguage;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.scene.text.Font;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * Static helpers used all over the program.
 */
@Slf4j
public final class Utils {

    private static final String GENERAL_LOCALE_BUNDLE = "bundles.easytranscript_i18n";
    private static final String PROGRAM_PACKAGE = "eu.mimerix.easytranscript3";
    /**
     * Immutable; getFontSizes hands out this same list.
     */
    private static final List<Integer> FONT_SIZES = List.of(8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72);

    /**
     * Set once the main window is up; the scheduled license validation waits for it.
     */
    private static volatile boolean programInitialized;

    private Utils() {
    }

    public static boolean isProgramInitialized() {
        return programInitialized;
    }

    public static void setProgramInitialized(boolean programInitialized) {
        // Volatile, so a write on one thread is seen by the scheduled validation running on
        // another.
        Utils.programInitialized = programInitialized;
    }

    /**
     * The general bundle in the default locale, which the bootstrap sets to the configured program
     * language. For code without access to the MessageService bean.
     */
    public static ResourceBundle getLocaleBundle() {
        return ResourceBundle.getBundle(GENERAL_LOCALE_BUNDLE,
                Locale.forLanguageTag(UiLanguage.normalize(Locale.getDefault().toLanguageTag())));
    }

    /**
     * Opens the URL in the system browser.
     *
     * @param url the address to open
     * @return false when the address is invalid or no browser could be started; never throws
     */
    public static boolean safeBrowse(String url) {
        try {
            // An invalid address throws URISyntaxException, which is caught below and gives false.
            URI uri = new URI(url);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                return true;
            }
            // Used only when AWT cannot browse on this desktop.
            SpringBootJavaFxApplication application = SpringBootJavaFxApplication.getApplication();
            if (application != null) {
                application.getHostServices().showDocument(uri.toString());
                return true;
            }
            log.warn("No way to open a browser for {}.", url);
        } catch (Exception e) {
            log.error("Could not open {} in the browser.", url, e);
        }
        return false;
    }

    /**
     * Sets the log level of the program's own loggers.
     *
     * @param level a logback level name such as "DEBUG"; an unknown name gives DEBUG
     */
    public static void setLoggingLevel(String level) {
        // A level set on the package logger applies to every logger below it that has no level of
        // its own.
        Logger logger = (Logger) LoggerFactory.getLogger(PROGRAM_PACKAGE);
        // An unknown or null name gives DEBUG.
        logger.setLevel(Level.toLevel(level));
        log.info("Log level set to {}.", logger.getLevel());
    }

    /**
     * Removes the control characters U+0000 to U+001F, which JSON does not allow unescaped inside
     * strings. Between tokens they can only be line breaks and tabs, which JSON does not need.
     */
    public static String removeControlCharactersFromJSON(String json) {
        // Escaped sequences such as \n are plain text and stay; only raw control characters are
        // dropped.
        return json.replaceAll("[\\x00-\\x1F]", "");
    }

    /**
     * Hides the file: on Windows through the DOS attribute; elsewhere files are hidden by a
     * leading dot in their name, so nothing is done. A failure is only logged.
     */
    public static void markAsHidden(Path path) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        try {
            // NOFOLLOW_LINKS sets the attribute on a link itself, not on its target.
            Files.setAttribute(path, "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not mark {} as hidden.", path, e);
        }
    }

    /**
     * Deletes the folder with all its content; a missing folder is no error.
     */
    public static void clearFolder(Path path) throws IOException {
        FileSystemUtils.deleteRecursively(path);
    }

    /**
     * Deletes the temp folder with all its content; a failure is only logged.
     */
    public static void clearTmp(Path path) {
        try {
            clearFolder(path);
        } catch (IOException e) {
            log.error("Could not clear temp folder {}.", path, e);
        }
    }

    /**
     * Deletes what earlier runs left in the program's temp directory: everything last modified
     * before this JVM started. What this run already created there is kept, so the cleanup can run
     * alongside the startup.
     */
    public static void deleteAllLeftOverTempFiles() {
        // Milliseconds since the epoch; everything written by this run has a time at or after it.
        FileTime jvmStart = FileTime.fromMillis(ManagementFactory.getRuntimeMXBean().getStartTime());
        Path tempDirectory = Main.getEasytranscriptTempDirectory();
        log.debug("Deleting left-over temp files in {} ...", tempDirectory);
        deleteOlderThan(tempDirectory, jvmStart);
    }

    private static void deleteOlderThan(Path directory, FileTime time) {
        List<Path> entries;
        try (Stream<Path> stream = Files.list(directory)) {
            entries = stream.toList();
        } catch (IOException e) {
            log.warn("Could not list {}.", directory, e);
            return;
        }
        for (Path entry : entries) {
            try {
                // Read before the content is deleted, which changes a directory's time.
                boolean old = Files.getLastModifiedTime(entry, LinkOption.NOFOLLOW_LINKS).compareTo(time) < 0;
                // A link to a directory does not count as a directory here; if old, the link
                // itself is deleted and its target left alone.
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    // Contents first, so that an old directory can be removed once it is empty.
                    deleteOlderThan(entry, time);
                    try (Stream<Path> rest = Files.list(entry)) {
                        // An old directory stays while it still holds entries of this run or ones
                        // that could not be deleted.
                        if (old && rest.findAny().isEmpty()) {
                            Files.delete(entry);
                        }
                    }
                } else if (old) {
                    Files.delete(entry);
                }
            } catch (IOException e) {
                // One failed entry does not stop the rest.
                log.warn("Could not delete left-over temp file {}.", entry, e);
            }
        }
    }

    /**
     * The extension without the dot, e.g. "csv" for "keys.backup.csv"; "" when the name has none.
     */
    public static String getFileExtension(String fileName) {
        // Takes the last dot, so ".bashrc" gives "bashrc" and "a." gives "".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * Size in bytes with a decimal unit and one decimal, e.g. "1.5 MB" for 1,500,000 bytes; sizes
     * under 1000 bytes are given in whole bytes.
     */
    public static String formatFileSize(long bytes) {
        // Negative sizes are handled like positive ones, with a minus sign.
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        String units = "kMGTPE";
        int unit = 0;
        // Stops below 999,950 so that rounding to one decimal never shows "1000.0".
        while (bytes <= -999_950 || bytes >= 999_950) {
            // Integer division drops the remainder: 1,234,567 becomes 1,234 with unit "M" and is
            // shown as "1.2 MB". Long.MAX_VALUE stops at "E" ("9.2 EB"), so the unit index stays
            // in range.
            bytes /= 1000;
            unit++;
        }
        // Formatted in the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %cB", bytes / 1000.0, units.charAt(unit));
    }

    /**
     * Rounds half up to two decimal places, e.g. 0.456 gives 0.46.
     */
    public static double round2Places(double value) {
        // Halves round toward positive infinity, so -0.125 gives -0.12; NaN gives 0.0.
        return Math.round(value * 100.0D) / 100.0D;
    }

    /**
     * Families of the fonts installed on this system.
     */
    public static List<String> getFontFamilies() {
        return Font.getFamilies();
    }

    /**
     * Font sizes offered in the formatting controls.
     */
    public static List<Integer> getFontSizes() {
        // Immutable; callers that need to change it must copy it.
        return FONT_SIZES;
    }

    /**
     * Gets the value of a supplier that must not return null.
     *
     * @throws NullPointerException when it does
     */
    public static <T> @NotNull T getFromNonNullableSupplier(@NotNull Supplier<? extends T> supplier) {
        return Objects.requireNonNull(supplier.get(), "Supplier returned null.");
    }
}
