package eu.mimerix.easytranscript3.mvc.main.menubar.searchbar;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.IndexRange;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * State of the search bar shared between the menu bar, which opens it, and the
 * {@link SearchbarController}, which shows the hits.
 */
@Service
@Slf4j
@Getter
public class SearchbarService {

    /**
     * Whether the search bar is open; the search bar controller shows or hides itself on changes.
     */
    private final BooleanProperty searchBarOpenedProperty = new SimpleBooleanProperty(false);

    /**
     * Ranges of the current search hits in the transcript, ordered by position.
     */
    private final List<IndexRange> hits = new ArrayList<>();

    /**
     * Index into {@link #hits} of the selected hit, -1 when there is none.
     */
    @Setter
    private int activeHitIndex = -1;

    /**
     * Only hides the bar; hits and the active hit index are kept. Closing an already closed bar
     * notifies no listener, as the value does not change.
     */
    public void close() {
        log.debug("Search bar closed.");
        searchBarOpenedProperty.set(false);
    }
}
