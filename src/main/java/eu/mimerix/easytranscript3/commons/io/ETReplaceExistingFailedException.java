package eu.mimerix.easytranscript3.commons.io;

import java.io.IOException;

/**
 * Signals that an existing file could not be replaced by the newly written one.
 */
public class ETReplaceExistingFailedException extends IOException {

	/**
	 * The message is fixed and there is no cause, so callers learn only that the replace failed.
	 */
	public ETReplaceExistingFailedException() {
		super("The existing file could not be replaced.");
	}
}
