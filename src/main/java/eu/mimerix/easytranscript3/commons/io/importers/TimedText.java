package eu.mimerix.easytranscript3.commons.io.importers;

/**
 * A paragraph of text with the time span of the media it covers.
 *
 * @param text  the text.
 * @param start the start in milliseconds, or null if unknown.
 * @param end   the end in milliseconds, or null if unknown.
 */
public record TimedText(String text, Long start, Long end) {
}
