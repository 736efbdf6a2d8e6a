package eu.mimerix.easytranscript3.commons.io.importers;

import java.io.IOException;

/**
 * Thrown by an importer when the file holds no text to import, e.g. because it is empty.
 */
public class NothingToImportException extends IOException {

    /**
     * @param message the localized message shown to the user.
     */
    public NothingToImportException(String message) {
        // Being an IOException, it is also caught by handlers for read failures. Catch it first to
        // tell the two apart.
        super(message);
    }
}
