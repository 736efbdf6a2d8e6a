/*
 * Possible states of an automatic transcription, from idle through the transfer phases to success
 * or failure.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.model;

public enum STTState {
    IDLE,
    UPLOADING,
    GENERATING,
    DOWNLOADING,
    SUCCESS,
    FAILED
}
