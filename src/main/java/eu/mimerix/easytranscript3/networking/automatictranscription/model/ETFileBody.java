/*
 * Exposes a media file on disk as a Spring resource for upload and reports how many bytes are read
 * from it. Each getInputStream call opens a new file stream wrapped in ProgressInputStream, which
 * passes every positive read count to the listener. The file name, size and existence come from
 * the path without reading the content.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.model;

import eu.mimerix.easytranscript3.networking.automatictranscription.listener.IStreamListener;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.AbstractResource;

public class ETFileBody extends AbstractResource {
    private final Path path;
    @Setter
    private IStreamListener listener;

    public ETFileBody(File file) {
        this.path = file.toPath();
    }

    @NotNull
    @Override
    public InputStream getInputStream() throws IOException {
        // The listener is captured here, so calling setListener later does not affect a stream
        // that is already open.
        return new ProgressInputStream(Files.newInputStream(path), listener);
    }

    @Override
    public String getFilename() {
        return path.getFileName().toString();
    }

    @Override
    public long contentLength() throws IOException {
        // Taking the size from the file system spares Spring's default of reading the whole stream
        // to measure it, which would also fire the listener.
        return Files.size(path);
    }

    @Override
    public boolean exists() {
        return Files.exists(path);
    }

    @NotNull
    @Override
    public String getDescription() {
        return "ETFileBody [" + path + "]";
    }

    private static class ProgressInputStream extends FilterInputStream {
        private final IStreamListener listener;

        ProgressInputStream(InputStream in, IStreamListener listener) {
            super(in);
            this.listener = listener;
        }

        @Override
        public int read(byte @NotNull [] b, int off, int len) throws IOException {
            // Reports the byte count of this call, not a running total. End of stream (-1) and
            // zero-byte reads are not reported, and FilterInputStream routes read(byte[]) through
            // here as well.
            int read = super.read(b, off, len);
            if (read > 0 && listener != null) {
                listener.counterChanged(read);
            }
            return read;
        }
    }
}
