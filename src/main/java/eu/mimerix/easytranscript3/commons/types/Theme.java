package eu.mimerix.easytranscript3.commons.types;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Colour theme of the user interface.
 */
@Getter
@RequiredArgsConstructor
public enum Theme {
    /**
     * Each constant carries its bundle key, so a new theme needs a matching bundle entry.
     */
    LIGHT("programSettings.themeLight"),
    DARK("programSettings.themeDark"),
    /** Light or dark as the operating system is set. */
    SYNC_WITH_OS("programSettings.themeSyncWithOS");

    /**
     * Bundle key of the name shown for the theme.
     */
    private final String label;
}
