package eu.mimerix.easytranscript3.commons.i18n;

import java.util.Locale;

/**
 * The languages the user interface is translated to.
 */
public enum UiLanguage {
    GERMAN("de"),
    ENGLISH("en");

    /**
     * Used for any language the interface is not translated to.
     */
    private static final UiLanguage FALLBACK = ENGLISH;

    private final String code;

    UiLanguage(String code) {
        this.code = code;
    }

    /**
     * Maps a language tag to the code of the interface language: its language part when the
     * interface is translated to it, else English. E.g. "de-AT" and "de_DE" give "de"; "fr", ""
     * and null give "en".
     */
    public static String normalize(String languageTag) {
        // Guards the replace below, which would throw on null.
        if (languageTag == null) {
            return FALLBACK.code;
        }
        // forLanguageTag reads only hyphen-separated tags, so "de_DE" would not give "de" without
        // the replace.
        String language = Locale.forLanguageTag(languageTag.replace('_', '-')).getLanguage();
        for (UiLanguage uiLanguage : values()) {
            if (uiLanguage.code.equals(language)) {
                return uiLanguage.code;
            }
        }
        // An empty tag also ends here, since it yields no language.
        return FALLBACK.code;
    }
}
