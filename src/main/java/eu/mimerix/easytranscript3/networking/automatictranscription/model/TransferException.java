/*
 * Checked exception for transfer failures that carries an integer status next to the message and
 * optional cause; Lombok generates the getter for the status.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.model;

import lombok.Getter;

@Getter
public class TransferException extends Exception {
    private final int status;

    public TransferException(String message, int status) {
        super(message);
        this.status = status;
    }

    public TransferException(String message, Throwable cause, int status) {
        super(message, cause);
        this.status = status;
    }
}
