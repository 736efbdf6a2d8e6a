package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Equality includes the superclass as well as the index.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
public class HighlightedText extends PopupEntry {

    /**
     * The index up to which the suggestion is colored.
     * This information is used to highlight the part of the suggestion already matching the entered text.
     */
    @JsonIgnore
    private int lastColoredIndex;

    /**
     * The index must be within 0 and the text length, or the list cell's substring calls fail.
     */
    public HighlightedText(String text, int lastColoredIndex) {
        super(text);
        this.lastColoredIndex = lastColoredIndex;
    }
}
