/*
 * Builds AutoTimestampPlacementService over a mocked configuration holding the two placement
 * flags. It runs normalizeIfNeeded on small StyledDocument XML transcripts and compares the
 * rewritten document string exactly. The first test turns both flags on and shows that a second
 * call returns false once the transcript is marked normalized. The second test turns both flags
 * off.
 */
package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class AutoTimestampPlacementServiceTest {

    /**
     * Three paragraphs: one with a speaker and two timed words, one without onsets, and one that
     * already has a Timestamp at 3000 ms.
     */
    private static final String TIMED = "<StyledDocument>"
            + "<Paragraph><Speaker uuid=\"u\"/><StyledText onset=\"1000\">Hallo </StyledText><StyledText onset=\"1400\">du</StyledText></Paragraph>"
            + "<Paragraph><StyledText>ohne Zeit</StyledText></Paragraph>"
            + "<Paragraph><Timestamp ms=\"3000\"/><StyledText onset=\"3100\">Ja</StyledText></Paragraph>"
            + "</StyledDocument>";

    /**
     * Each call builds a fresh Configuration, so the flags of one service never reach another.
     */
    private static AutoTimestampPlacementService service(boolean atBeginning, boolean atEnd) {
        Configuration configuration = new Configuration();
        configuration.setTimestampsOnBeginning(atBeginning);
        configuration.setTimestampsOnEnd(atEnd);
        ConfigurationService configurationService = mock(ConfigurationService.class);
        when(configurationService.getConfiguration()).thenReturn(configuration);
        return new AutoTimestampPlacementService(configurationService);
    }

    @Test
    void placesTimestampsFromWordOnsetsOnce() {
        Transcript transcript = new Transcript();
        transcript.setDocument(TIMED);

        // true means the document was changed.
        assertThat(service(true, true).normalizeIfNeeded(transcript)).isTrue();

        // The beginning goes behind the speaker, the end takes the next timed paragraph's start,
        // the last paragraph's end its last word; untimed paragraphs and existing stamps stay.
        assertThat(transcript.getDocument()).isEqualTo("<StyledDocument>"
                + "<Paragraph><Speaker uuid=\"u\"/><Timestamp ms=\"1000\"/><StyledText onset=\"1000\">Hallo </StyledText><StyledText onset=\"1400\">du</StyledText><Timestamp ms=\"3100\"/></Paragraph>"
                + "<Paragraph><StyledText>ohne Zeit</StyledText></Paragraph>"
                + "<Paragraph><Timestamp ms=\"3000\"/><StyledText onset=\"3100\">Ja</StyledText><Timestamp ms=\"3100\"/></Paragraph>"
                + "</StyledDocument>");
        // This flag is why the repeated call below returns false and changes nothing.
        assertThat(transcript.isTimestampsNormalized()).isTrue();
        assertThat(service(true, true).normalizeIfNeeded(transcript)).isFalse();
    }

    @Test
    void withoutAnySettingPlacesBeginningsAndLeavesUntimedTextAlone() {
        Transcript timed = new Transcript();
        // A single word with onset 20 and no timestamp.
        timed.setDocument("<StyledDocument><Paragraph><StyledText onset=\"20\">a</StyledText></Paragraph></StyledDocument>");
        Transcript manual = new Transcript();
        manual.setDocument("<StyledDocument><Paragraph><StyledText>a</StyledText></Paragraph></StyledDocument>");

        // Even with both flags off, a paragraph with an onset gets a leading stamp at its first
        // onset, here 20 ms.
        assertThat(service(false, false).normalizeIfNeeded(timed)).isTrue();
        assertThat(timed.getDocument()).contains("<Paragraph><Timestamp ms=\"20\"/><StyledText");
        // With no onsets there is nothing to place, so the call returns false, yet the transcript
        // is still marked normalized.
        assertThat(service(false, false).normalizeIfNeeded(manual)).isFalse();
        assertThat(manual.isTimestampsNormalized()).isTrue();
    }
}
