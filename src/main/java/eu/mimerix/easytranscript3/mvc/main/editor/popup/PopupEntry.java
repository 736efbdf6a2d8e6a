package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An entry of a popup list: the text it shows and inserts.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class PopupEntry {
    /**
     * Equality and hash code rest on this text alone, so entries with the same text are equal.
     */
    private String text;
}
