package eu.mimerix.easytranscript3.networking.notice.model;

/**
 * Result of evaluating a {@link Notice} at a given moment, as seen by the UI.
 *
 * @param visible     whether a banner is to be shown
 * @param severity    the style of the banner
 * @param phase       the phase of the announced maintenance
 * @param dismissible whether the banner offers a dismiss button
 * @param notice      the evaluated notice; {@code null} when hidden
 */
public record NoticeStatus(boolean visible, Severity severity, MaintenancePhase phase, boolean dismissible,
                           Notice notice) {

    /** Nothing to show: no notice, or every failure mode of fetching one. */
    public static final NoticeStatus HIDDEN = new NoticeStatus(false, Severity.INFO, MaintenancePhase.NONE, true, null);
}
