package eu.mimerix.easytranscript3.commons.io;

/**
 * What a save writes.
 */
public enum SaveKind {
    /** The transcript at its own location, as the user saves it. */
    FULL,
    /** A snapshot of the transcript kept to recover from, e.g. after a crash. */
    RECOVERY_SNAPSHOT
}
