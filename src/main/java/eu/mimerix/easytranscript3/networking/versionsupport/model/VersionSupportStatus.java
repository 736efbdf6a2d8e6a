package eu.mimerix.easytranscript3.networking.versionsupport.model;

import com.github.zafarkhaja.semver.Version;

import java.time.Instant;

/**
 * Result of the version-support check, as seen by the UI. {@link Level#SUPPORTED} means no notice,
 * including every failure mode of the check.
 */
public record VersionSupportStatus(Level level, Version minimumVersion, Instant effectiveFrom) {

    public enum Level {
        /** Nothing to show — either there is no notice, or the check failed open. */
        SUPPORTED,
        /** An upcoming minimum is announced; still in the future. Dismissible. */
        ANNOUNCED,
        /** The running version is below the effective minimum. */
        UNSUPPORTED
    }

    /**
     * Also the result whenever the file is absent, unreadable or of another schema.
     */
    public static VersionSupportStatus supported() {
        return new VersionSupportStatus(Level.SUPPORTED, null, null);
    }

    /**
     * Both arguments are expected non-null; a dismissal id is built from them, and null yields
     * none.
     */
    public static VersionSupportStatus announced(Version minimumVersion, Instant effectiveFrom) {
        return new VersionSupportStatus(Level.ANNOUNCED, minimumVersion, effectiveFrom);
    }

    /**
     * No effectiveFrom here: the minimum is already in force. A server rejection passes null as
     * the minimum.
     */
    public static VersionSupportStatus unsupported(Version minimumVersion) {
        return new VersionSupportStatus(Level.UNSUPPORTED, minimumVersion, null);
    }
}
