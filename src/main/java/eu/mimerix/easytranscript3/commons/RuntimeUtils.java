package eu.mimerix.easytranscript3.commons;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Facts about the Java runtime the program runs on.
 */
@Slf4j
public final class RuntimeUtils {

    /**
     * Keys of the runtime's {@code release} file that the program reads.
     */
    public enum ReleaseKey {
        /** "JDK" or "JRE" on runtimes whose vendor states it. */
        IMAGE_TYPE
    }

    private RuntimeUtils() {
    }

    /**
     * The properties of the {@code release} file in {@code java.home}, with the quotes around
     * the values removed ({@code IMAGE_TYPE="JDK"} gives {@code JDK}). Empty when the file is
     * missing or unreadable.
     */
    public static Properties getRuntimeProperties() {
        Properties properties = new Properties();
        Path release = Path.of(System.getProperty("java.home"), "release");
        // A missing or unreadable file gives empty properties without a log entry.
        if (!Files.isReadable(release)) {
            return properties;
        }
        try (InputStream in = Files.newInputStream(release)) {
            properties.load(in);
        } catch (IOException e) {
            // Falls through and returns what could be loaded, possibly nothing.
            log.warn("Could not read {}.", release, e);
        }
        // Only one leading and one trailing quote are removed; quotes inside a value stay.
        properties.replaceAll((key, value) -> value.toString().replaceAll("^\"|\"$", ""));
        return properties;
    }

    /**
     * Whether the program runs on the runtime bundled by its installer: the launcher that
     * jpackage generates sets {@code jpackage.app-path}, a plain {@code java} start does not.
     */
    public static boolean isBundledJRE() {
        return System.getProperty("jpackage.app-path") != null;
    }
}
