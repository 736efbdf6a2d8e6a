package eu.mimerix.easytranscript3.commons.io;

import java.io.IOException;

/**
 * Signals that the destination file stayed locked by another program (for example a sync client or a virus scanner)
 * through every attempt to replace it.
 */
public class ETDestinationLockedException extends IOException {

	/**
	 * Being an IOException, it reaches every caller that catches IOException; the cause keeps the
	 * underlying failure.
	 */
	public ETDestinationLockedException(String message, Throwable cause) {
		super(message, cause);
	}
}
