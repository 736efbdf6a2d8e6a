package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.commons.Utils;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.beans.value.ChangeListener;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JavaType;
import tools.jackson.databind.ObjectMapper;

/**
 * Owns misspelling-correction state: the corrections read from
 * {@code substitutions/misspellings_&lt;lang&gt;.json}, together with the language
 * they were loaded for.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CorrectionService {

    private final ObjectMapper objectMapper;
    private final ConfigurationService configurationService;
    private final TranscriptService transcriptService;
    /**
     * Published as a whole-map reassignment, not mutated in place: readers (possibly
     * on background threads) always see a complete map.
     */
    private volatile Map<String, String> corrections = Map.of();

    /**
     * Null until the first load; getMisspellingCorrections then always reloads, because no
     * language equals null.
     */
    private volatile String loadedLanguage;

    /**
     * Re-reads the corrections whenever the program language changes so a runtime
     * language switch takes effect without a restart.
     */
    private final ChangeListener<String> languageListener = (obs, oldVal, newVal) -> loadCorrections();

    @PostConstruct
    public void init() {
        loadCorrections();
        // Loads once at startup, then reloads on each change of program language.
        configurationService.getConfiguration().programLanguageProperty().addListener(languageListener);
    }

    /**
     * Reloads the corrections for the effective correction language (the open
     * transcript's language if set, else the configured program language).
     */
    private void loadCorrections() {
        loadCorrectionsForLanguage(resolveActiveLanguage());
    }

    /**
     * The correction language currently in effect: the open transcript's language
     * when it carries one, otherwise the configured program language, normalised
     * to the bare language code. Free of any side effect, so both the loader and
     * consumers can call it.
     */
    private String resolveActiveLanguage() {
        // Assumes getCurrentTranscript never returns null; a blank language counts as no language.
        String transcriptLanguage = transcriptService.getCurrentTranscript().getLanguage();
        String tag = (transcriptLanguage == null || transcriptLanguage.isBlank())
                ? configurationService.getConfiguration().getProgramLanguage()
                : transcriptLanguage;
        return normalizeLanguageTag(tag);
    }

    /**
     * (Re)loads the corrections for the given language. A null or unsupported
     * language yields an empty map, which a consumer treats as "no corrections".
     */
    void loadCorrectionsForLanguage(String languageTag) {
        String language = normalizeLanguageTag(languageTag);
        Map<String, String> loaded = readCorrections(language);
        // Corrections are set before the language, so a reader between the two writes can see the
        // new map with the old language.
        this.corrections = loaded;
        this.loadedLanguage = language;
    }

    /**
     * Reads the misspelling resource for the given language, returning an empty map
     * when there is no correction list (empty language, or a language without
     * a list) or when reading fails. An empty result means "no corrections".
     */
    private Map<String, String> readCorrections(String language) {
        // Empty covers both a null tag and a blank one, since both normalise to an empty string.
        if (language.isEmpty()) {
            log.debug("No language given; misspelling corrections disabled");
            return Map.of();
        }
        String resourcePath = "/substitutions/misspellings_" + language + ".json";
        try (InputStream resource = Utils.class.getResourceAsStream(resourcePath)) {
            if (resource == null) {
                log.debug("No misspelling list for language '{}' ({}); corrections disabled", language, resourcePath);
                return Map.of();
            }
            JavaType pairType = objectMapper.getTypeFactory().constructArrayType(
                    objectMapper.getTypeFactory().constructParametricType(Pair.class, String.class, String.class));
            // The file is an array of key/value pairs; if a key appears twice, the later value
            // wins.
            Pair<String, String>[] pairs = objectMapper.readValue(resource, pairType);
            Map<String, String> result = new HashMap<>();
            for (Pair<String, String> pair : pairs) {
                // Asterisks are removed from both sides, and keys are lowercased, so lookups must
                // lowercase their input the same way.
                result.put(pair.getKey().replace("*", "").toLowerCase(Locale.ROOT), pair.getValue().replace("*", ""));
            }
            log.info("Loaded {} misspelling corrections for language {}", result.size(), language);
            return result;
        } catch (Exception e) {
            log.error("Could not read misspellings from {}", resourcePath, e);
            return Map.of();
        }
    }

    /**
     * Normalises a tag to the bare lowercase language code used to key the
     * correction lists: everything from the first {@code -} (or, if there is none,
     * the first {@code _}) on is dropped, so {@code pt-BR}, {@code pt_BR} and
     * {@code pt} all map to {@code pt}.
     */
    static String normalizeLanguageTag(String languageTag) {
        if (languageTag == null) {
            return "";
        }
        String tag = languageTag.trim();
        int separator = tag.indexOf('-');
        if (separator < 0) {
            separator = tag.indexOf('_');
        }
        // A separator at position 0, as in "-x", is kept, so such a tag is only trimmed and
        // lowercased.
        if (separator > 0) {
            tag = tag.substring(0, separator);
        }
        return tag.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns a copy of the corrections for the current effective language,
     * reloading first if the loaded corrections belong to a different language.
     */
    public Map<String, String> getMisspellingCorrections() {
        String desired = resolveActiveLanguage();
        // Checked on every call, so a change in the open transcript's language is picked up
        // without a listener.
        if (!desired.equals(loadedLanguage)) {
            loadCorrectionsForLanguage(desired);
        }
        // Returns a copy, so callers can change it without touching the shared map.
        return new HashMap<>(corrections);
    }
}
