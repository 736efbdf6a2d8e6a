/*
 * Speaker suggestion whose name is kept as the inherited entry text and whose identity is a UUID.
 */
package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A suggested speaker for a segment of the transcript.
 */
public class Speaker extends HighlightedText {
    /**
     * Random unless replaced by the two-argument constructor or the setter; equality depends on
     * this value alone.
     */
    @Setter
    @Getter
    UUID uuid = UUID.randomUUID();

    public Speaker() {
        setText("");
    }

    public Speaker(String name) {
        super();
        setText(name);
    }

    public Speaker(String name, UUID uuid) {
        super();
        setText(name);
        this.uuid = uuid;
    }

    public String getName() {
        return getText();
    }

    public void setName(String name) {
        setText(name);
    }

    /**
     * Compares only UUIDs, so a renamed speaker stays equal to itself, while two speakers with the
     * same name but different UUIDs are distinct.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Speaker speaker)) return false;
        return Objects.equals(uuid, speaker.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
