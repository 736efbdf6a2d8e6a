package eu.mimerix.easytranscript3.commons.types.tutorialstep;

import java.time.Duration;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * One step of a tutorial: the text shown in the tutorial modal, the node it points at and the
 * hooks that run around it.
 */
@Getter
@AllArgsConstructor
public class TutorialStep {

    /**
     * Button texts left null here fall back to the modal's defaults.
     */
    private final Content content;
    /**
     * May be null; the modal is then centered on its owner window.
     */
    private final Highlight highlight;
    /**
     * May be null, which allows going back and runs no hooks.
     */
    private final FlowControl flowControl;

    public TutorialStep(Content content, Highlight highlight) {
        // Without flow control, going back is allowed and no hooks run.
        this(content, highlight, null);
    }

    /**
     * Texts of a step. Blank button texts are replaced by the modal's defaults.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class Content {
        private String title;
        private String description;
        private String nextButtonText;
        private String backButtonText;

        public Content(String title, String description) {
            // Both button texts stay null, so the modal's default texts are shown.
            this(title, description, null, null);
        }

        /**
         * Reads the title and the description of a step from the entries {@code key.title} and
         * {@code key.description} of the given bundle.
         */
        public static Content of(ResourceBundle bundle, String key) {
            // Both entries must exist in the bundle. A missing key makes getString throw a
            // MissingResourceException, and no content is built.
            return new Content(bundle.getString(key + ".title"), bundle.getString(key + ".description"));
        }
    }

    /**
     * Hooks and conditions that steer how a step is entered and left. Every hook may be null.
     */
    @Getter
    @Builder
    public static class FlowControl {
        /**
         * Runs before the step is shown, e.g. to open the part of the window it explains.
         */
        private final Runnable beforeShow;
        /**
         * Delays the showing of the step after beforeShow, e.g. until a window has opened.
         */
        private final Duration waitBeforeShow;
        /**
         * Runs when the step is left with next.
         */
        private final Runnable afterNext;
        /**
         * Runs when the step is left with back.
         */
        private final Runnable afterBack;
        /**
         * False hides the back button on this step and makes it a barrier for going back.
         */
        @Builder.Default
        private final boolean goingBackAllowed = true;
        /**
         * Next is disabled while the supplied value is not true.
         */
        private final Supplier<ObservableValue<Boolean>> conditionForNext;
        /**
         * Moves on by itself on the first change of conditionForNext.
         */
        private final boolean goToNextImmediately;
    }
}
