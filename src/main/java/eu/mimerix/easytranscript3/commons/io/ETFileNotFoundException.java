package eu.mimerix.easytranscript3.commons.io;

import java.io.FileNotFoundException;

/**
 * A missing file, with a message for the user next to the technical one.
 */
public class ETFileNotFoundException extends FileNotFoundException {

    private final String localizedMessage;

    /**
     * @param localizedMessage the message in the program language, shown to the user
     * @param message          the technical message, for the log
     */
    public ETFileNotFoundException(String localizedMessage, String message) {
        super(message);
        this.localizedMessage = localizedMessage;
    }

    @Override
    public String getLocalizedMessage() {
        // Only the localized text changes; getMessage still returns the technical message, and a
        // null localized message is returned as null.
        return localizedMessage;
    }
}
