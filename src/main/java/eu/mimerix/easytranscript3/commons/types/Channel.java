package eu.mimerix.easytranscript3.commons.types;

/**
 * Update channel the program looks for new versions in.
 */
public enum Channel {
    STABLE,
    BETA
}
