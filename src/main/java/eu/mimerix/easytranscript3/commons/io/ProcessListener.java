package eu.mimerix.easytranscript3.commons.io;

/**
 * Receives the read progress of a {@link ProcessInputStream}.
 */
@FunctionalInterface
public interface ProcessListener {

	/**
	 * Called after every read that returned data.
	 *
	 * @param bytesRead  bytes read from the stream so far
	 * @param totalBytes total length of the stream as given when it was opened
	 */
	void process(long bytesRead, long totalBytes);
}
