package eu.mimerix.easytranscript3.commons.io;

import java.io.IOException;

/**
 * Signals that the directory a file should be written to cannot be reached or created.
 */
public class ETDestinationUnavailableException extends IOException {

	/**
	 * As an IOException, it reaches callers catching IOException; the cause keeps the failure.
	 */
	public ETDestinationUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
