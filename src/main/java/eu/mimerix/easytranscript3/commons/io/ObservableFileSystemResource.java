/*
 * Serves a file as a Spring resource whose input streams report read progress to a listener, which
 * must be set through the generated setter before getInputStream is called.
 */
package eu.mimerix.easytranscript3.commons.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.FileSystemResource;

/**
 * Helper class to observe file read progress
 */
public class ObservableFileSystemResource extends FileSystemResource {

    @Setter
    private ProcessListener listener;

    public ObservableFileSystemResource(Path filePath) {
        super(filePath);
    }

    @Override
    @NotNull
    public InputStream getInputStream() throws IOException {
        try {
            // The raw NIO stream is wrapped together with the file's byte length, read when the
            // stream is opened.
            ProcessInputStream processInputStream = new ProcessInputStream(
                    Files.newInputStream(super.getFile().toPath()), getFile().length());
            // The listener current at open time is attached, so a later setter call does not reach
            // streams already returned.
            processInputStream.addListener(listener);
            return processInputStream;
        } catch (NoSuchFileException ex) {
        	// Converts the NIO missing-file error into the java.io type, keeping its message.
        	throw new FileNotFoundException(ex.getMessage());
        }
    }
}
