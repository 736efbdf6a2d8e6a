package eu.mimerix.easytranscript3.mvc.updater;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.types.Channel;

/**
 * Outcome of an update check. The status distinguishes "no update available" from "could not
 * check"; the version and channel are set only for {@link Status#UPDATE_AVAILABLE}.
 */
public record UpdateCheckResult(Status status, Version version, Channel channel) {

    /**
     * Callers must check the status first, since version and channel are null unless an update is
     * available.
     */
    public enum Status {
        /** A newer release is available for the configured channel. */
        UPDATE_AVAILABLE,
        /** Already on the newest release of the configured channel. */
        UP_TO_DATE,
        /** Releases could not be fetched. */
        CHECK_FAILED
    }

    public static UpdateCheckResult updateAvailable(Version version, Channel channel) {
        return new UpdateCheckResult(Status.UPDATE_AVAILABLE, version, channel);
    }

    public static UpdateCheckResult upToDate() {
        return new UpdateCheckResult(Status.UP_TO_DATE, null, null);
    }

    /**
     * Kept separate from upToDate so a network failure is not reported to the user as "no update".
     */
    public static UpdateCheckResult checkFailed() {
        return new UpdateCheckResult(Status.CHECK_FAILED, null, null);
    }

}
