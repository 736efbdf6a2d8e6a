package eu.mimerix.easytranscript3.commons.io.exporters;

/**
 * How an export numbers the transcript; only exporters that {@linkplain DocumentExporter#supportsNumbering()
 * support numbering} are given anything but {@link #NONE}.
 */
public enum ExportNumbering {
    /**
     * No numbers.
     */
    NONE,
    /**
     * Every paragraph starts with its number.
     */
    PARAGRAPHS,
    /**
     * Every printed line is numbered.
     */
    LINES
}
