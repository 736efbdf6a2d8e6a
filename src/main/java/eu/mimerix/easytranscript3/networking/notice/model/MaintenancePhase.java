package eu.mimerix.easytranscript3.networking.notice.model;

/**
 * Where the current moment lies relative to an announced maintenance window.
 */
public enum MaintenancePhase {
    /** No maintenance window, or the notice only shows a message. */
    NONE,
    /** The maintenance window has not started yet. */
    UPCOMING,
    /** The maintenance window has started and its end has not passed. */
    ONGOING
}
