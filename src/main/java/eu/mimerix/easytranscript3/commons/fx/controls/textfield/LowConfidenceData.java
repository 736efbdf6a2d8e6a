package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A word the automatic transcription was unsure about, with the other words it considered. A bean,
 * so the clipboard codec can write it as XML.
 */
@Data
@NoArgsConstructor
public class LowConfidenceData {

    /**
     * The defaults keep word and alternatives non-null in a bean created empty, as decoding does
     * before setting its properties.
     */
    private String word = "";
    private List<String> alternatives = new ArrayList<>();
    /**
     * The recognizer's confidence for the word, from 0 to 1.
     */
    private double confidence;
    /**
     * Where the word starts in the media, in ms; null when unknown.
     */
    private Long wordOnsetMs;
}
