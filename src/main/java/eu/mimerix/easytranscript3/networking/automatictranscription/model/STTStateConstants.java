/*
 * Defines six string constants for the status of an automatic transcription job, each equal to its
 * own name; Lombok's UtilityClass makes the class uninstantiable.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.model;

import lombok.experimental.UtilityClass;

/**
 * String constants describing the status of an automatic transcription job.
 */
@UtilityClass
public class STTStateConstants {

    /**
     * Callers compare against these exact strings, so changing a value changes what matches.
     */
    public static final String IDLE = "IDLE";
    public static final String UPLOADING = "UPLOADING";
    public static final String GENERATING = "GENERATING";
    public static final String DOWNLOADING = "DOWNLOADING";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";

}
