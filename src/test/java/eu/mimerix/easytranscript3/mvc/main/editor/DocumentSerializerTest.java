/*
 * Round-trips rich-text documents through DocumentSerializer and DocumentDeserializer, and checks
 * what the deserializer makes of importer-style XML. setUp builds real TimestampService,
 * SpeakerService and TextStyleService instances on mocked configuration, theme and transcript
 * services. The segments a test creates and those the deserializer recreates therefore come from
 * the same service instances. The transcript lists one speaker, whose text style is FULL with bold
 * on.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.TimestampService;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceData;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.io.DocumentDeserializer;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TextStyleService;
import eu.mimerix.easytranscript3.service.ThemeService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.util.List;
import java.util.UUID;

import javafx.scene.paint.Color;

import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.ReadOnlyStyledDocumentBuilder;
import org.fxmisc.richtext.model.StyledSegment;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class DocumentSerializerTest {

    /** A style with every attribute the CSS carries, as stored styles are. */
    static final TextStyle FULL = new TextStyle().updateBold(false).updateItalic(false).updateUnderline(false)
            .updateFontSize(12).updateFontFamily("\"Arial\"");

    /**
     * A random UUID per test instance; the speaker segment in the first test and the transcript's
     * speaker list use this same UUID.
     */
    private final Speaker speaker = new Speaker("Anna", UUID.randomUUID());
    private TimestampService timestampService;
    private SpeakerService speakerService;
    private DocumentDeserializer deserializer;

    @BeforeEach
    void setUp() throws Exception {
        ConfigurationService configurationService = mock(ConfigurationService.class);
        when(configurationService.getConfiguration()).thenReturn(new Configuration());
        ThemeService themeService = mock(ThemeService.class);
        // Only this CSS variable is stubbed; any other variable returns null from the mock.
        when(themeService.getCssVariable("-fx-highlight-timestamp")).thenReturn(Color.GRAY);
        Transcript transcript = new Transcript();
        transcript.setSpeakers(List.of(speaker));
        transcript.setSpeakerTextStyle(FULL.updateBold(true));
        TranscriptService transcriptService = mock(TranscriptService.class);
        when(transcriptService.getCurrentTranscript()).thenReturn(transcript);

        // Both services get null as their first argument; only the configuration, theme and
        // transcript services are supplied here.
        timestampService = new TimestampService(null, configurationService, themeService, transcriptService);
        speakerService = new SpeakerService(null, null, transcriptService);
        deserializer = new DocumentDeserializer(new TextStyleService(configurationService), timestampService, speakerService);
    }

    @Test
    void documentComesBackEqual() throws Exception {
        LowConfidenceData word = new LowConfidenceData();
        word.setWord("Tee");
        word.setAlternatives(List.of("See", "Idee"));
        word.setConfidence(0.25);
        word.setWordOnsetMs(62_500L);
        // One paragraph mixes every segment kind: a speaker, a timestamp at 61 000 ms, text with
        // angle brackets that must survive XML escaping, text carrying a word onset of 62 000 ms,
        // and a low-confidence word with two alternatives, confidence 0.25 and onset 62 500 ms.
        List<StyledSegment<AbstractSegment<?>, TextStyle>> first = List.of(
                new StyledSegment<>(speakerService.createSegment(speaker.getUuid()), FULL),
                new StyledSegment<>(timestampService.createSegment(61_000), FULL),
                new StyledSegment<>(new StyledTextSegment("Ich <trinke> "), FULL.updateItalic(true).updateTextColor(Color.RED)),
                new StyledSegment<>(new StyledTextSegment("gern"), FULL.updateWordOnsetMs(62_000L)),
                new StyledSegment<>(new LowConfidenceSegment(word, false), FULL));
        // The second paragraph holds only an empty text segment at font size 20, so an empty
        // paragraph must keep its style through the round trip.
        ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document =
                new ReadOnlyStyledDocumentBuilder<ParStyle, AbstractSegment<?>, TextStyle>(TranscriptTextArea.STYLED_TEXT_OPS, ParStyle.EMPTY)
                        .addParagraph(first, ParStyle.alignCenter())
                        .addParagraph(new StyledTextSegment(""), FULL.updateFontSize(20))
                        .build();

        // The serializer needs no services; only the deserializer has to recreate speaker and
        // timestamp segments.
        String xml = new DocumentSerializer().serializeContent(document);

        // isEqualTo compares whole documents, so paragraph styles, segment types and every style
        // attribute must match.
        assertThat(deserializer.deserialize(xml)).isEqualTo(document);
    }

    @Test
    void readsTheImportersOutputAndEmptyText() throws Exception {
        // The importers write jsoup output: timestamps without style, styles without quotes.
        String imported = "<StyledDocument><Paragraph><Timestamp ms=\"1500\"></Timestamp>"
                + "<StyledText style=\"-fx-font-weight: bold; -fx-font-size: 14pt; -fx-font-family: Arial\">Hallo &amp; tsch&#252;s</StyledText>"
                + "</Paragraph></StyledDocument>";

        // Importer-style input: a timestamp with no style, and a style attribute with bold, a 14pt
        // size and an unquoted family.
        ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document = deserializer.deserialize(imported);

        // The timestamp occupies one object replacement character ahead of the text, and the
        // character entities are decoded into the characters this expected string shows.
        assertThat(document.getText()).isEqualTo(AbstractSegment.OBJECT_REPLACEMENT_CHARACTER + "Hallo & tschüs");
        // Index 1 is the first character after the timestamp, so it carries the imported text
        // style.
        TextStyle text = document.getParagraph(0).getStyleOfChar(1);
        assertThat(text.boldOptional).contains(true);
        assertThat(text.fontSizeOptional).contains(14);
        // The unquoted family comes back in quotes, the same form FULL uses.
        assertThat(text.fontFamilyOptional).contains("\"Arial\"");
        // Even an empty string yields one paragraph.
        assertThat(deserializer.deserialize("").getParagraphs()).hasSize(1);
        // An unclosed document is not repaired; the SAXException reaches the caller.
        assertThatThrownBy(() -> deserializer.deserialize("<StyledDocument><Paragraph>")).isInstanceOf(SAXException.class);
    }
}
