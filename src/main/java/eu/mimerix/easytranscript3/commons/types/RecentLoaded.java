package eu.mimerix.easytranscript3.commons.types;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * An entry of the recently opened transcripts list on the welcome screen.
 */
@Getter
@EqualsAndHashCode(of = {"title", "path"})
public class RecentLoaded {

    // Only title and path take part in equals and hashCode. Setting the deletion flag never
    // changes equality.
    private final String title;

    private final String path;

    /**
     * Set when the user removes the entry; the welcome screen listens to it.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final BooleanProperty toBeDeleted = new SimpleBooleanProperty(false);

    public RecentLoaded(String title, String path) {
        this.title = title;
        this.path = path;
    }

    // Returns the property itself, since Lombok's getter is switched off for this field.
    public BooleanProperty toBeDeletedProperty() {
        return toBeDeleted;
    }

    public void setToBeDeleted(boolean toBeDeleted) {
        this.toBeDeleted.set(toBeDeleted);
    }
}
