/*
 * Round-trips editor segments through SegmentCodec: each styled segment is encoded into a byte
 * stream and decoded back, then segment and style are compared with the originals. The codec's
 * TextStyleService reads a default Configuration from a mocked ConfigurationService. A
 * low-confidence word is the exception: it comes back as a plain text segment with only its word.
 */
package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TextStyleService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javafx.scene.paint.Color;

import org.fxmisc.richtext.model.StyledSegment;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class SegmentCodecTest {

    /**
     * Every attribute is given an explicit value, so a decoder that dropped or defaulted one of
     * them would fail the equality checks. The font family keeps its CSS quotes.
     */
    private static final TextStyle STYLE = new TextStyle().updateBold(true).updateItalic(false).updateUnderline(true)
            .updateFontSize(14).updateFontFamily("\"Arial\"");

    private final SegmentCodec codec = codec();

    private static SegmentCodec codec() {
        ConfigurationService configurationService = mock(ConfigurationService.class);
        when(configurationService.getConfiguration()).thenReturn(new Configuration());
        return new SegmentCodec(new TextStyleService(configurationService));
    }

    private StyledSegment<AbstractSegment<?>, TextStyle> roundTrip(AbstractSegment<?> segment) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        codec.encode(new DataOutputStream(bytes), new StyledSegment<>(segment, STYLE));
        return codec.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    void eachSegmentKindComesBack() throws IOException {
        // The timestamp's own predefined style differs from the outer STYLE by its colour. The
        // check at the end of the loop therefore shows that the two styles are encoded separately.
        TextStyle timestampStyle = STYLE.updateTextColor(Color.GRAY);
        List<AbstractSegment<?>> segments = List.of(
                new StyledTextSegment("Hallo Welt"),
                new TimestampSegment(61_000L, "00:01:01", timestampStyle),
                new SpeakerSegment(UUID.randomUUID(), "Anna", STYLE));

        for (AbstractSegment<?> segment : segments) {
            StyledSegment<AbstractSegment<?>, TextStyle> decoded = roundTrip(segment);
            assertThat(decoded.getSegment()).isEqualTo(segment);
            assertThat(decoded.getStyle()).isEqualTo(STYLE);
            // For a segment with a predefined style of its own, that style must survive as well,
            // apart from the outer style checked above.
            if (segment instanceof HasPreDefinedStyle predefined) {
                assertThat(((HasPreDefinedStyle) decoded.getSegment()).getTextStyle()).isEqualTo(predefined.getTextStyle());
            }
        }
    }

    @Test
    void lowConfidenceWordIsPastedAsPlainText() throws IOException {
        LowConfidenceData data = new LowConfidenceData();
        data.setWord("Tee");
        data.setAlternatives(List.of("See"));
        data.setWordOnsetMs(500L);

        // Only the word comes back: alternatives and onset are gone, the segment is a plain
        // StyledTextSegment, and the outer style is kept.
        StyledSegment<AbstractSegment<?>, TextStyle> decoded = roundTrip(new LowConfidenceSegment(data, false));

        assertThat(decoded.getSegment()).isEqualTo(new StyledTextSegment("Tee"));
        assertThat(decoded.getStyle()).isEqualTo(STYLE);
    }
}
