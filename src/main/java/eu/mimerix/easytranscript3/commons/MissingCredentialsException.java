package eu.mimerix.easytranscript3.commons;

/**
 * Signals that a request needs authentication but no credentials are stored, i.e. the user is not
 * logged in.
 */
public class MissingCredentialsException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers that do not declare it.
     */
    public MissingCredentialsException(String message) {
        super(message);
    }
}
