package eu.mimerix.easytranscript3.commons.types.automatictranscript;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.file.Path;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A speaker of an automatic transcription job with the media file recorded for them.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class Person {
    /** Identifies the person's upload within the job. */
    private String uuid;
    private String firstname;
    private String lastname;
    private Path mediaPath;
    /** Duration of the media in milliseconds; {@code null} until it was determined. */
    private Long duration;
    /**
     * Starts as a properties object with an offset of 0, so a person created here never sends null
     * properties.
     */
    private PersonProperties properties = new PersonProperties();
    /**
     * Failure of this person's upload; only kept locally.
     */
    @JsonIgnore
    @ToString.Exclude
    private Exception exception;

    /**
     * Settings the server applies to the person's media.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    public static class PersonProperties {
        /** Milliseconds by which the person's media starts later than the conversation. */
        private long startOffset;
    }
}
