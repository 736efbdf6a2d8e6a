/*
 * Suggests completions for the word being typed and inserts the chosen one. findWordSuggestions
 * records the typed prefix, filters the given word set and loads the matches into the inherited
 * list view. It returns whether there is anything to show, but it never shows the popup itself.
 * When an entry is later picked, insert adds only the part of the word after that recorded prefix,
 * at the caret.
 */
package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A popup that shows autocomplete suggestions for the word at the caret position.
 */
@Slf4j
@Component
@Lazy
public class AutocompletePopup extends PositioningReferencePopup<AutocompleteWord> {
    private final ConfigurationService configurationService;
    /**
     * Prefix from the latest findWordSuggestions call. insert relies on it, so suggestions must be
     * computed before a selection can be inserted.
     */
    private String lastPrefix;

    public AutocompletePopup(TranscriptTextArea transcriptTextArea, ConfigurationService configurationService, GuiStateService guiStateService) {
        super(guiStateService, transcriptTextArea);
        this.configurationService = configurationService;
    }

    @PostConstruct
    public void init() {
        listView.setCellFactory(view -> new PartialHighlightedListCell());
    }

    @Override
    public void insert(AutocompleteWord word) {
        log.debug("Selected auto complete word, inserting.");
        // Inserts only the missing tail: prefix "tra" with the word "transcript" puts "nscript" at
        // the caret.
        getTranscriptTextArea().insertText(getTranscriptTextArea().getCaretPosition(), word.getText().substring(lastPrefix.length()));
    }

    public boolean findWordSuggestions(Set<String> wordSet, String text) {
        lastPrefix = text;

        // Prefixes shorter than the configured threshold hide the popup and report nothing to
        // show.
        if (text.length() < configurationService.getConfiguration().getAutocompletionThreshold()) {
            hide();
            return false;
        }

        // Keeps only strict extensions of the prefix, colours the prefix length, and orders
        // shorter words first; words of equal length keep the set's iteration order.
        List<AutocompleteWord> suggestions = wordSet.stream()
                .filter(word -> !word.equals(text) && word.startsWith(text))
                .map(f -> new AutocompleteWord(f, text.length()))
                .sorted(Comparator.comparingInt(f -> f.getText().length())).toList();

        if (suggestions.isEmpty()){
            hide();
            return false;
        }

        listView.setItems(FXCollections.observableList(new ArrayList<>(suggestions)));
        return true;
    }
}
