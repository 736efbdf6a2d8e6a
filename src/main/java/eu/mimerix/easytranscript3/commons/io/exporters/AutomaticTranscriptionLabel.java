/*
 * Text marking an export as automatically transcribed, with the property name and IPTC source-type
 * value for that; a null description throws NullPointerException.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import java.util.Objects;

public record AutomaticTranscriptionLabel(String description) {

    public static final String DIGITAL_SOURCE_TYPE_PROPERTY = "DigitalSourceType";

    public static final String TRAINED_ALGORITHMIC_MEDIA = "http://cv.iptc.org/newscodes/digitalsourcetype/trainedAlgorithmicMedia";

    public AutomaticTranscriptionLabel {
        Objects.requireNonNull(description, "description");
    }
}
