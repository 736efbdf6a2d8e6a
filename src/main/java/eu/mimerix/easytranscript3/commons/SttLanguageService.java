package eu.mimerix.easytranscript3.commons;

import eu.mimerix.easytranscript3.commons.types.automatictranscript.AsrEngine;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.SttLanguage;
import eu.mimerix.easytranscript3.service.MessageService;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The recording languages each speech recognition engine supports, labelled in the language of
 * the user interface.
 */
@Service
@RequiredArgsConstructor
public class SttLanguageService {

    /**
     * Language tags per engine, as the engine expects them.
     */
    private static final Map<AsrEngine, List<String>> LANGUAGE_TAGS = Map.of(
            AsrEngine.AZURE_SPEECH_TO_TEXT, List.of(
                    "ar-EG", "ar-SA", "bg-BG", "ca-ES", "cs-CZ", "da-DK", "de-AT", "de-CH", "de-DE",
                    "el-GR", "en-AU", "en-CA", "en-GB", "en-IE", "en-IN", "en-NZ", "en-US", "es-ES",
                    "es-MX", "et-EE", "fi-FI", "fr-CA", "fr-CH", "fr-FR", "he-IL", "hi-IN", "hr-HR",
                    "hu-HU", "id-ID", "it-IT", "ja-JP", "ko-KR", "lt-LT", "lv-LV", "nb-NO", "nl-BE",
                    "nl-NL", "pl-PL", "pt-BR", "pt-PT", "ro-RO", "ru-RU", "sk-SK", "sl-SI", "sv-SE",
                    "th-TH", "tr-TR", "uk-UA", "vi-VN", "zh-CN", "zh-TW")
    );

    private final MessageService messageService;

    /**
     * @return the languages of the engine sorted by label, or an empty list for no engine
     */
    public List<SttLanguage> getSupportedLanguages(AsrEngine engine) {
        if (engine == null) {
            return List.of();
        }
        Locale uiLocale = messageService.getLocale();
        // The collator sorts by the rules of the UI language, so accented labels land where
        // readers expect them rather than in code point order.
        Collator collator = Collator.getInstance(uiLocale);
        // An engine without an entry in the table gives an empty list. Labels are display names in
        // the UI language, e.g. "de-AT" gives "German (Austria)" in an English UI.
        return LANGUAGE_TAGS.getOrDefault(engine, List.of()).stream()
                .map(tag -> new SttLanguage(tag, Locale.forLanguageTag(tag).getDisplayName(uiLocale)))
                .sorted(Comparator.comparing(SttLanguage::label, collator))
                .toList();
    }

    /**
     * @return the language of the engine shown with this label, or {@code null} when the label is
     * not one of them (e.g. free text typed into the combo box)
     */
    public SttLanguage getLanguageByLabel(String label, AsrEngine engine) {
        if (label == null) {
            return null;
        }
        // Labels depend on the UI locale, so a label kept from before a language change no longer
        // matches. When two tags share a label, the first in label order wins.
        return getSupportedLanguages(engine).stream()
                .filter(language -> language.label().equals(label))
                .findFirst()
                .orElse(null);
    }
}
