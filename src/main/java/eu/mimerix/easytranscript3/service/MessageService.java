/*
 * Loads resource bundles and a Locale for the interface language held in the configuration. Each
 * call reads the configured program language again, normalizes it through UiLanguage and turns it
 * into a language tag, so a changed language takes effect on the next lookup.
 */
package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.commons.i18n.UiLanguage;

import java.util.Locale;
import java.util.ResourceBundle;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MessageService {

    private static final String GENERAL_LOCALE_BUNDLE = "bundles.easytranscript_i18n";
    private static final String TUTORIALS_LOCALE_BUNDLE = "bundles.tutorials_i18n";

    private final ConfigurationService configurationService;

    public ResourceBundle getLocaleBundle() {
        return getLocaleBundle(GENERAL_LOCALE_BUNDLE);
    }

    public ResourceBundle getTutorialLocaleBundle() {
        return getLocaleBundle(TUTORIALS_LOCALE_BUNDLE);
    }

    /**
     * Bundle lookup and its fallback for missing translations follow ResourceBundle.getBundle with
     * its default control.
     */
    public ResourceBundle getLocaleBundle(String bundle) {
        return ResourceBundle.getBundle(
                bundle,
                Locale.forLanguageTag(UiLanguage.normalize(configurationService.getConfiguration().getProgramLanguage()))
        );
    }

    /**
     * Builds the same Locale that the bundle lookups use, so text and locale-based formatting
     * agree.
     */
    public Locale getLocale() {
        return Locale.forLanguageTag(UiLanguage.normalize(configurationService.getConfiguration().getProgramLanguage()));
    }
}
