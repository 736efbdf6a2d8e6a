/*
 * Checks SpeakerMappingDialog.suggestNames on imported labels. In the expected lists, some labels
 * are replaced by "I" or a "B" form, while "Anna", "S01" and "B1" are kept as they are. Each label
 * is built with the same second argument, 1.
 */
package eu.mimerix.easytranscript3.mvc.transcript.importtranscript;

import eu.mimerix.easytranscript3.commons.io.importers.SpeakerLabels;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SpeakerMappingDialogTest {

    private static List<SpeakerLabels.Label> labels(String... texts) {
        return java.util.Arrays.stream(texts).map(text -> new SpeakerLabels.Label(text, 1)).toList();
    }

    @Test
    void suggestsInterviewerAndRespondentsForToolLabelsOnly() {
        assertThat(SpeakerMappingDialog.suggestNames(labels("SPEAKER_00", "Anna", "Speaker 1")))
                .containsExactly("I", "Anna", "B");
        assertThat(SpeakerMappingDialog.suggestNames(labels("S00", "S01", "S02", "B1")))
                .containsExactly("I", "S01", "B2", "B1");
    }
}
