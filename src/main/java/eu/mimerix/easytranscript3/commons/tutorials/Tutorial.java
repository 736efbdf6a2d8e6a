package eu.mimerix.easytranscript3.commons.tutorials;

import eu.mimerix.easytranscript3.commons.fx.alerts.TutorialEvent;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialSection;

import java.util.function.Supplier;

/**
 * A tutorial supplies its starting section; every call builds the sections anew, because showing a
 * tutorial links the sections it passes through.
 */
public interface Tutorial extends Supplier<TutorialSection> {

    /**
     * Popups are shown as a bubble with an arrow below the highlight, dialogs beside it.
     */
    default boolean isPopup() {
        // Tutorials are shown as dialogs unless they override this.
        return false;
    }

    /**
     * Called once when the tutorial ends, with the way it ended.
     */
    default void onEvent(TutorialEvent tutorialEvent) {
    }
}
