/*
 * Loads English and German message services from mocked configurations. For both the main and the
 * tutorial bundle, it checks that every English key exists in the German bundle itself. It also
 * checks that both texts give the same set of placeholders after MessageFormat formatting.
 */
package eu.mimerix.easytranscript3.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import eu.mimerix.easytranscript3.commons.types.Configuration;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GermanBundlesTest {

    /**
     * Matches a filled argument marker such as #1#, a brace MessageFormat left in place, or an
     * HTML-like tag.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("#\\d#|\\{\\d+}|</?\\w+[^>]*>");

    /**
     * A key the German bundle lacks shows in English; a lost or swallowed placeholder shows raw or
     * without its value.
     */
    @Test
    void everyEnglishTextHasAGermanTextWithTheSamePlaceholders() {
        MessageService english = messageService("en");
        MessageService german = messageService("de");
        List<Function<MessageService, ResourceBundle>> bundles =
                List.of(MessageService::getLocaleBundle, MessageService::getTutorialLocaleBundle);
        for (Function<MessageService, ResourceBundle> bundle : bundles) {
            ResourceBundle en = bundle.apply(english);
            // The cast gives access to handleGetObject, which looks only in this bundle and not in
            // its parents, so an English fallback cannot hide a missing German key.
            PropertyResourceBundle de = (PropertyResourceBundle) bundle.apply(german);
            // Guards against the German lookup resolving to another locale's file.
            assertThat(de.getLocale()).isEqualTo(Locale.GERMAN);
            for (String key : en.keySet()) {
                assertThat(de.handleGetObject(key)).as(key).isNotNull();
                // Compared as sets, so order and repeats don't count: a German text using {0}
                // twice matches an English one using it once.
                assertThat(placeholders(de.getString(key))).as(key).isEqualTo(placeholders(en.getString(key)));
            }
        }
    }

    private static MessageService messageService(String language) {
        Configuration configuration = new Configuration();
        configuration.setProgramLanguage(language);
        ConfigurationService configurationService = mock(ConfigurationService.class);
        when(configurationService.getConfiguration()).thenReturn(configuration);
        return new MessageService(configurationService);
    }

    /** The arguments MessageFormat fills in (#n#), and the braces and tags it leaves. */
    private static Set<String> placeholders(String text) {
        // Only four arguments are given, so {4} and higher stay literal and are still compared.
        // For example, "Hallo {0}" becomes "Hallo #0#" and gives the set {#0#}.
        String formatted = MessageFormat.format(text, "#0#", "#1#", "#2#", "#3#");
        return PLACEHOLDER.matcher(formatted).results().map(MatchResult::group).collect(Collectors.toSet());
    }
}
