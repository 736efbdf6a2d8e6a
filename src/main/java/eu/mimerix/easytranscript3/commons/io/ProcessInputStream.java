package eu.mimerix.easytranscript3.commons.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Input stream that tells its {@link ProcessListener}s how many of the total bytes have been read.
 */
public class ProcessInputStream extends FilterInputStream {

	private final long totalBytes;

	/**
	 * Copy-on-write lets a listener be added while the others are being notified, without
	 * ConcurrentModificationException.
	 */
	private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();

	private long bytesRead;

	public ProcessInputStream(InputStream in, long totalBytes) {
		super(in);
		this.totalBytes = totalBytes;
	}

	/**
	 * A {@code null} listener is ignored, so a resource without a listener streams as usual.
	 */
	public void addListener(ProcessListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			advance(1);
		}
		return b;
	}

	@Override
	public int read(byte @NotNull [] b, int off, int len) throws IOException {
		// FilterInputStream.read(byte[]) delegates to this method, so those reads are counted once
		// here.
		int read = super.read(b, off, len);
		// End of stream (-1) and empty reads are not reported.
		if (read > 0) {
			advance(read);
		}
		return read;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes count as read, so progress still reaches the total.
		long skipped = super.skip(n);
		if (skipped > 0) {
			advance(skipped);
		}
		return skipped;
	}

	private void advance(long count) {
		bytesRead += count;
		// Listeners run on the reading thread. bytesRead exceeds totalBytes when the given total
		// was too low.
		listeners.forEach(listener -> listener.process(bytesRead, totalBytes));
	}
}
