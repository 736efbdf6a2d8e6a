package eu.mimerix.easytranscript3.commons.types.tutorialstep;

import java.util.List;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A run of steps shown one after the other. After its last step the first next section whose
 * condition is missing or true follows; without such a section the tutorial ends.
 */
@Getter
@AllArgsConstructor
public class TutorialSection {

    /**
     * Decides whether this section is entered; null means always. The first section of a tutorial
     * must have none.
     */
    private final Supplier<Boolean> condition;
    /**
     * Shown in list order.
     */
    private final List<TutorialStep> steps;
    /**
     * Tried in list order; the first one whose condition is missing or true is entered.
     */
    private final List<TutorialSection> nextSections;
    /**
     * The section this one was entered from, set when the tutorial moves on, so going back follows
     * the path taken.
     */
    @Setter
    private TutorialSection previousSection;

    /**
     * An unconditional section of the given steps with no following sections.
     */
    public TutorialSection(TutorialStep... steps) {
        // List.of throws a NullPointerException on a null step. The resulting lists cannot be
        // changed.
        this(null, List.of(steps), List.of(), null);
    }
}
