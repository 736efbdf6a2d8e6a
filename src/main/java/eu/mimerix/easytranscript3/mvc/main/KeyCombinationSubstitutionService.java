package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.commons.fx.controls.KeyCombinationTextField;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.CorrectionService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCombination;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Getter
@Setter
@Slf4j
public class KeyCombinationSubstitutionService extends javafx.concurrent.Service<Void> {

    /**
     * Size of the text window searched for a word when applying auto-correction.
     */
    private static final int WORD_LOOKBACK_WINDOW = 100;

    private final TranscriptTextArea transcriptTextArea;
    private final ConfigurationService configurationService;
    private final CorrectionService correctionService;
    private final TranscriptService transcriptService;

    private Map<String, String> misspellingCorrections = new HashMap<>();
    private HashMap<String, String> characterCombinations = new HashMap<>();
    private int caret = -1;

    @PostConstruct
    public void setup() {
        setOnFailed(
                workerStateEvent ->
                        log.error("KeyCombinationSubstitutionService has failed.", getException())
        );

        configurationService.getConfiguration().autoCorrectionActiveProperty()
                .addListener((obs, oldValue, isActive) -> {
                    if(Boolean.TRUE.equals(isActive)) {
                        initAutoCorrection();
                    } else {
                        disableAutoCorrection();
                    }
                });
    }

    @Override
    protected Task<Void> createTask() {
        // createTask runs on the FX thread when the service is restarted, so caret, text and the
        // word's end are read here, as they were when the word ended, and not while typing goes on.
        final int caretPos = transcriptTextArea.getCaretPosition();
        final int wordEnd = caret;
        // Only scan a bounded window before the caret.
        final int windowStart = Math.max(0, caretPos - WORD_LOOKBACK_WINDOW);
        final String window = transcriptTextArea.getText(windowStart, caretPos);
        return new Task<>() {
            @Override
            protected Void call() {
                // At the start of the text there is nothing before the caret to substitute.
                if (caretPos <= 0) return null;

                final BreakIterator wordBreakIterator = BreakIterator.getWordInstance(
                        Locale.forLanguageTag(configurationService.getConfiguration().getProgramLanguage()));
                wordBreakIterator.setText(window);

                // preceding(length) gives the last word boundary before the caret, and previous()
                // the one before it, so the slice is the last token before the caret; a trailing
                // space or punctuation mark is itself that token.
                final int end = wordBreakIterator.preceding(window.length());
                final int start = Math.max(wordBreakIterator.previous(), 0);
                if (end == BreakIterator.DONE || end < start) { // no word found
                    return null;
                }

                final String text = window.substring(start, end);
                // Key combinations match case-sensitively, misspellings match case-insensitively
                // via the lowercased text.
                final String characterCombination = characterCombinations.get(text);
                final String textLower = text.toLowerCase(Locale.ROOT);
                final String misspellingCorrection = misspellingCorrections.get(textLower);

                try {
                    if (characterCombination != null) {
                        substituteWord(text, characterCombination, wordEnd);
                    } else if (misspellingCorrection != null) {
                        // The lowercased key is used here because its length equals the typed
                        // word's length, which is all the replacement range needs.
                        substituteWord(textLower, misspellingCorrection, wordEnd);
                    }
                } catch (Exception e) {
                    log.warn("Could not replace text with substitution.", e);
                }

                return null;
            }
        };
    }

    /**
     * Replaces the misspelled word right before the current caret with the given substitution.
     * <pre>
     * |00000|00000|
     *    1       1 ^
     *            C(aret)
     * </pre>
     * 1 to 1 is the word. Caret is the typical position of the caret after the word has been typed. After the
     * substitution, the caret has to be set to the position of the new character after the substitution.
     *
     * @param key misspelled word or character combination
     * @param substitution substitution
     * @param wordEnd the caret field when the task was created: where the word ended
     */
    private void substituteWord(String key, String substitution, int wordEnd) {
        // All text area mutations run on the FX thread, since the task runs on a background
        // thread.
        Platform.runLater(() -> {
            final int oldCaret = transcriptTextArea.getCaretPosition();

            // Replaces relative to where the word ended, not to caretPos; text typed after the word
            // since then leaves that range in place.
            transcriptTextArea.replaceTextWithoutMovingCaret(wordEnd - key.length(), wordEnd, substitution);
            // Keeps the caret where the user left it, shifted by the length change: replacing
            // "teh" (3) with "the" (3) moves it by 0, "u" with "you" by +2.
            transcriptTextArea.moveTo(oldCaret + (substitution.length() - key.length()));

            if (configurationService.getConfiguration().isAutocompletionActive()) {
                final List<String> words = Arrays.stream(substitution.split(" "))
                        .filter(word -> word.length() >= configurationService.getConfiguration().getAutocompletionThreshold())
                        .toList();
                transcriptService.getCurrentTranscript().getAutocompletionWords().addAll(words);
            }
        });
    }

    public void initAutoCorrection() {
        // Replaces the map reference instead of refilling it, so disableAutoCorrection clears
        // whatever map the correction service returned.
        misspellingCorrections = correctionService.getMisspellingCorrections();
    }

    public void initKeyCombinations () {
        // Rebuilt from scratch so combinations removed from the transcript stop matching.
        characterCombinations.clear();

        transcriptService.getCurrentTranscript().getKeyCombinationFields()
                .forEach((combination, substitution) -> {
                    KeyCombination keyCombination;

                    try {
                        keyCombination = KeyCombination.valueOf(combination);
                    } catch (IllegalArgumentException e) { // platform-specific notation
                        combination = KeyCombinationTextField.replaceSpecificByPlatformIndependent(combination);
                        keyCombination = KeyCombination.valueOf(combination);
                    }

                    // Only character combinations are kept; combinations of key codes have no text
                    // that could be typed into the area.
                    if (keyCombination instanceof KeyCharacterCombination) {
                        characterCombinations.put(combination, substitution);
                    }
                });
    }

    public void disableAutoCorrection() {
        // Guards against a null map if the correction service returned null.
        if(misspellingCorrections != null) {
            misspellingCorrections.clear();
        }
    }
}
