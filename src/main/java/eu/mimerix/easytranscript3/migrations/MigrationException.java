package eu.mimerix.easytranscript3.migrations;

/**
 * A migration that could not be carried out.
 */
public class MigrationException extends Exception {

    /**
     * The message names the migration step. The cause keeps the original failure for the log.
     */
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
