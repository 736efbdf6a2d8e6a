package eu.mimerix.easytranscript3.mvc.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javafx.concurrent.Task;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DownloadTask extends Task<Void> {

    private final static int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Hard cap on the declared/streamed installer size, so a corrupt or hostile server cannot fill the
     * user's disk.
     */
    private static final long MAX_INSTALLER_BYTES = 1024L * 1024 * 1024;

    /**
     * Timeouts so a stalled connect or a mid-download stall fails the task instead of hanging.
     * The read timeout applies to every {@code read}, so a download that keeps making progress
     * never trips it.
     */
    static final int CONNECT_TIMEOUT_MS = 30_000;
    static final int READ_TIMEOUT_MS = 60_000;

    private final URL downloadURL;
    private final Path localInstallerTmpPath;
    /** Per-instance cap and timeouts; the public constructor uses the default constants. */
    private final long maxInstallerBytes;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    @Getter
    private InputStream downloadInputStream;

    public DownloadTask(URL downloadURL, Path localInstallerTmpPath) {
        this(downloadURL, localInstallerTmpPath, MAX_INSTALLER_BYTES, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    DownloadTask(URL downloadURL, Path localInstallerTmpPath, long maxInstallerBytes) {
        this(downloadURL, localInstallerTmpPath, maxInstallerBytes, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    DownloadTask(URL downloadURL, Path localInstallerTmpPath, long maxInstallerBytes, int connectTimeoutMs, int readTimeoutMs) {
        this.downloadURL = downloadURL;
        this.localInstallerTmpPath = localInstallerTmpPath;
        this.maxInstallerBytes = maxInstallerBytes;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    protected Void call() throws Exception {

        log.debug("Starting to download update: {}", downloadURL.toString());

        // Indeterminate progress while connecting; switch to determinate once the size is known.
        updateProgress(-1, 100);
        try {
            URLConnection urlConnection = downloadURL.openConnection();
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);
            urlConnection.connect();
            // Returns -1 when the server sends no length; then both size checks are skipped,
            // progress stays indeterminate and only the streamed cap applies.
            long fileSize = urlConnection.getContentLengthLong();

            log.debug("FileSize of update: {}", fileSize);

            // A declared size that is present but implausibly small indicates a corrupted or
            // unavailable asset.
            if (fileSize > 0 && fileSize < 100) {
                throw new IOException("Update file seems to be damaged or too small.");
            }
            // A hostile/corrupt Content-Length must not drive an unbounded download.
            if (fileSize > maxInstallerBytes) {
                throw new IOException("Declared installer size " + fileSize + " exceeds cap " + maxInstallerBytes + " bytes.");
            }

            // A bare file name has no parent, and createDirectories would fail on null.
            if (localInstallerTmpPath.getParent() != null) {
                Files.createDirectories(localInstallerTmpPath.getParent());
            }

            // TRUNCATE_EXISTING stops leftover bytes from an earlier, longer download surviving
            // past the end of this one.
            try (OutputStream output = Files.newOutputStream(localInstallerTmpPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // Held in a field so the finally block can close it, including on failure or
                // cancel.
                downloadInputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int n;
                long downloaded = 0;
                while ((n = downloadInputStream.read(buffer)) != -1) {
                    // Stop before writing the next chunk if the task was cancelled;
                    // the finally block closes the stream and deletes the partial file.
                    if (isCancelled()) {
                        log.debug("Download cancelled by user.");
                        break;
                    }
                    // Re-enforce the cap on bytes actually streamed (a server may ignore the declared length).
                    downloaded += n;
                    if (downloaded > maxInstallerBytes) {
                        throw new IOException("Stream exceeded installer cap of " + maxInstallerBytes + " bytes.");
                    }
                    output.write(buffer, 0, n);
                    if (fileSize > 0) {
                        // Progress in kB
                        updateProgress(downloaded / 1000, fileSize / 1000);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to download binary.", e);
            // Rethrown so the task ends FAILED rather than SUCCEEDED.
            throw e;
        } finally {
            if (downloadInputStream != null) {
                downloadInputStream.close();
            }
            // On cancel delete localInstallerTmpPath so a partial file cannot be mistaken for a
            // complete download.
            if (isCancelled()) {
                try {
                    if (Files.deleteIfExists(localInstallerTmpPath)) {
                        log.debug("Removed partial download at {} after cancel.", localInstallerTmpPath);
                    }
                } catch (IOException ex) {
                    log.warn("Could not delete partial download at {} after cancel.", localInstallerTmpPath, ex);
                }
            }
        }

        return null;
    }

}
