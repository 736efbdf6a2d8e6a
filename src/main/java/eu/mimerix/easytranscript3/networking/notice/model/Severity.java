package eu.mimerix.easytranscript3.networking.notice.model;

import java.util.Locale;

/**
 * Style of a notice banner.
 */
public enum Severity {
    INFO,
    WARNING;

    /**
     * Parses the severity of the notice file case-insensitively; a missing or unknown value is
     * {@link #INFO}, so only an explicit "warning" escalates the banner.
     */
    public static Severity fromString(String value) {
        // Trimmed and upper-cased with the root locale, so " Warning " matches on any system
        // language.
        if (value != null && value.trim().toUpperCase(Locale.ROOT).equals(WARNING.name())) {
            return WARNING;
        }
        return INFO;
    }
}
