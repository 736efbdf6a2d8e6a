package eu.mimerix.easytranscript3.mvc.main.editor.popup;

/**
 * A single suggestion for autocomplete.
 */
public class AutocompleteWord extends HighlightedText {

    /**
     * The index is the prefix length, so the typed part is highlighted.
     */
    public AutocompleteWord(String text, int lastColoredIndex) {
        super(text, lastColoredIndex);
    }
}
