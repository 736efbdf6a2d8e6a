package eu.mimerix.easytranscript3.commons.fx.alerts;

/**
 * How a tutorial ended; pushed once through the closing events of {@link ETTutorialModal}.
 */
public enum TutorialEvent {
    /**
     * The user went through the last step.
     */
    FINISHED,
    /**
     * The tutorial was aborted before its end, e.g. by closing the window it was shown on.
     */
    CANCELLED,
    /**
     * The tutorial could not be shown, e.g. because it has no steps.
     */
    ERROR
}
