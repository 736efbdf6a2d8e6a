/*
 * Events of the automatic transcription process, from upload start through success, error and
 * reset.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.model;

public enum STTEvent {
    START_UPLOAD,
    START_GENERATION,
    START_DOWNLOAD,
    START_SUCCESS,
    ERROR,
    RESET
}
