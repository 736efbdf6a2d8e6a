/*
 * Imports TXT, DOCX, HTML and RTF files written into a JUnit temp directory and inspects the XML
 * document each importer produces. TXT, DOCX and HTML importers store their result on the
 * TranscriptService's current transcript, while RTFImporter fills a Transcript passed to it.
 * Helpers reduce that XML to per-paragraph element lists with jsoup, rebuild it with
 * DocumentDeserializer and mocked timestamp and speaker services, or list the speaker labels
 * SpeakerLabels detects. setUp builds fresh services and a new current transcript before each
 * test. The Configuration behind the mocked service can be changed by a test, as the HTML test
 * does to turn on start and end timestamps.
 */
package eu.mimerix.easytranscript3.commons.io.importers;

import eu.mimerix.easytranscript3.commons.fx.FxThread;

import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.TimestampService;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.commons.io.DocumentDeserializer;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TextStyleService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Set;
import java.util.UUID;


import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Each importer on a file written here: paragraphs, timestamps and speaker labels are recognised.
 */
class ImportersTest {

    /**
     * Pattern handed to importers for timestamps such as #00:00:01-000#; its SSS part takes
     * exactly three millisecond digits.
     */
    private static final String FORMAT = "#HH:mm:ss-SSS#";

    @TempDir
    Path dir;

    /**
     * Returned by the mocked ConfigurationService, so changes a test makes to it reach every
     * importer.
     */
    private final Configuration configuration = new Configuration();
    private ConfigurationService configurationService;
    private TranscriptService transcriptService;
    private MessageService messageService;
    private TextStyleService textStyleService;

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    @BeforeEach
    void setUp() {
        messageService = mock(MessageService.class);
        // Only the nothing-to-import text is defined; the empty-file test expects exactly this
        // text as the exception message.
        when(messageService.getLocaleBundle()).thenReturn(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][]{{"importScreen.nothingToImport", "Nothing to import."}};
            }
        });
        configurationService = mock(ConfigurationService.class);
        when(configurationService.getConfiguration()).thenReturn(configuration);
        textStyleService = new TextStyleService(configurationService);
        transcriptService = new TranscriptService(configurationService, null, null, null, null, messageService, null);
        // A fresh current transcript for each test, since the importers store their result on it.
        transcriptService.setCurrentTranscript(new Transcript());
    }

    private Path write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8);
    }

    /**
     * The paragraphs of the imported document, each as its elements: "ts:<ms>", "sp" or the text.
     */
    private static List<List<String>> paragraphs(String document) {
        // jsoup's XML parser keeps the tag names' case; each Paragraph element is mapped to its
        // children through describe.
        return Jsoup.parse(document, "", Parser.xmlParser()).getElementsByTag("Paragraph").stream()
                .map(p -> p.children().stream().map(ImportersTest::describe).toList())
                .toList();
    }

    private static String describe(Element element) {
        // A Timestamp becomes "ts:" plus its ms attribute and a Speaker just "sp". Any other
        // element gives its whole text with spaces kept, such as a StyledText holding " I: Hello
        // there ".
        return switch (element.tagName()) {
            case "Timestamp" -> "ts:" + element.attr("ms");
            case "Speaker" -> "sp";
            default -> element.wholeText();
        };
    }

    /**
     * The paragraphs as the editor opens the document, speakers as "[name]" and timestamps as "[ms]".
     */
    private List<String> opened(String document, Map<String, String> speakerNames) throws Exception {
        TimestampService timestamps = mock(TimestampService.class);
        // Each timestamp renders as its millisecond value in brackets, so 4250 becomes [4250] and
        // the expected strings need no real format.
        when(timestamps.createSegment(anyLong())).thenAnswer(call -> new TimestampSegment(call.getArgument(0),
                "[" + call.getArgument(0) + "]", TextStyle.EMPTY));
        SpeakerService speakers = mock(SpeakerService.class);
        // Shows the name looked up by the UUID's string in speakerNames; a UUID missing from the
        // map gives [null] through string concatenation.
        when(speakers.createSegment(any())).thenAnswer(call -> new SpeakerSegment(call.getArgument(0),
                "[" + speakerNames.get(call.getArgument(0, UUID.class).toString()) + "]", TextStyle.EMPTY));
        // Each paragraph is joined from the real text of its segments, in order.
        return new DocumentDeserializer(textStyleService, timestamps, speakers).deserialize(document).getParagraphs()
                .stream().map(p -> p.getSegments().stream().map(s -> s.getRealText()).reduce("", String::concat)).toList();
    }

    private static List<String> labels(String document) {
        // An empty set declares no labels, so only those the detector accepts on its own are
        // listed.
        return SpeakerLabels.detect(document, Set.of()).stream().map(SpeakerLabels.Label::text).toList();
    }

    @Test
    void txtImportsTimestampsAndSpeakersAndMapsThemToSpeakers() throws Exception {
        TXTImporter importer = new TXTImporter(messageService, textStyleService, transcriptService);
        // The second line has no closing timestamp, and the third has one the pattern cannot read.
        importer.importTranscript(write("interview.txt", """
                #00:00:01-000# I: Hello there #00:00:04-250#
                #00:00:05-000# B: Fine, thanks.
                #00:01:07-5# I: Good."""), FORMAT);
        String document = transcriptService.getCurrentTranscript().getDocument();

        // "-5" does not fit the three digits of SSS and stays text
        assertThat(paragraphs(document)).containsExactly(
                List.of("ts:1000", " I: Hello there ", "ts:4250"),
                List.of("ts:5000", " B: Fine, thanks."),
                List.of("#00:01:07-5# I: Good."));
        // each label heads one paragraph only, but labels head most of the document
        assertThat(SpeakerLabels.detect(document, Set.of()))
                .containsExactly(new SpeakerLabels.Label("I", 1), new SpeakerLabels.Label("B", 1));

        // Both labels map to Anna, so apply yields a single speaker. In each paragraph a label
        // heads, the label and the space after it give way to a speaker element; the third
        // paragraph keeps its text.
        SpeakerLabels.Result result = SpeakerLabels.apply(document, Map.of("I", "Anna", "B", "Anna"));
        assertThat(result.speakers()).extracting(Speaker::getName).containsExactly("Anna");
        assertThat(paragraphs(result.document())).containsExactly(
                List.of("ts:1000", "sp", "Hello there ", "ts:4250"),
                List.of("ts:5000", "sp", "Fine, thanks."),
                List.of("#00:01:07-5# I: Good."));
        // The expected strings show a space on each side of every timestamp and speaker segment;
        // in " [1000] [Anna] Hello there  [4250] " the double space comes from that padding plus
        // the text's own trailing space.
        assertThat(opened(result.document(), Map.of(result.speakers().getFirst().getUuid().toString(), "Anna")))
                .containsExactly(" [1000] [Anna] Hello there  [4250] ", " [5000] [Anna] Fine, thanks.",
                        "#00:01:07-5# I: Good.");
    }

    @Test
    void labelsNeedRepetitionUnlessToolMadeOrDeclared() throws Exception {
        TXTImporter importer = new TXTImporter(messageService, textStyleService, transcriptService);
        // Note and SPEAKER_01 each head one line, 10:30 sits mid-line, and the other lines carry
        // no label.
        importer.importTranscript(write("notes.txt", """
                Note: the recording starts late.
                SPEAKER_01: Then we went home.
                Some prose without a label.
                Another line at 10:30 without one.
                And a last one."""), "");
        String document = transcriptService.getCurrentTranscript().getDocument();

        // SPEAKER_01 is accepted from a single occurrence, while Note is not.
        assertThat(labels(document)).containsExactly("SPEAKER_01");
        // Declaring Note makes it detected too, listed in document order before SPEAKER_01.
        assertThat(SpeakerLabels.detect(document, Set.of("Note")))
                .extracting(SpeakerLabels.Label::text).containsExactly("Note", "SPEAKER_01");
    }

    @Test
    void docxImportsRunsWithTheirFormatting() throws Exception {
        Path file = dir.resolve("interview.docx");
        // The first paragraph has two runs, the second of them bold; in the second paragraph a
        // closing timestamp follows the text with no space.
        try (XWPFDocument docx = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            XWPFParagraph first = docx.createParagraph();
            first.createRun().setText("#00:00:02-500# S01: Good morning ");
            XWPFRun bold = first.createRun();
            bold.setText("everyone");
            bold.setBold(true);
            docx.createParagraph().createRun().setText("#00:00:06-000# S02: Hi#00:00:07-000#");
            docx.write(out);
        }
        new DOCXImporter(messageService, textStyleService, transcriptService).importTranscript(file, FORMAT);
        String document = transcriptService.getCurrentTranscript().getDocument();

        // Runs stay separate StyledText elements, and a timestamp is found even when it is glued
        // to the text before it, as in Hi#00:00:07-000#.
        assertThat(paragraphs(document)).containsExactly(
                List.of("ts:2500", " S01: Good morning ", "everyone"),
                List.of("ts:6000", " S02: Hi", "ts:7000"));
        assertThat(Jsoup.parse(document, "", Parser.xmlParser()).getElementsByTag("StyledText"))
                .filteredOn(text -> text.wholeText().equals("everyone"))
                .singleElement().satisfies(text -> assertThat(text.attr("style")).contains("bold"));
        // Both labels are detected, though each heads only one paragraph.
        assertThat(labels(document)).containsExactly("S01", "S02");
    }

    @Test
    void docxRunTakesTheSizeOfItsCharacterStyle() throws Exception {
        Path file = dir.resolve("styled.docx");
        try (XWPFDocument docx = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            // A character style whose run properties set sz to 28. Word sizes are in half-points,
            // so the imported run gets 28 / 2 = 14 px.
            CTStyle big = CTStyle.Factory.newInstance();
            big.setStyleId("Big");
            big.setType(STStyleType.CHARACTER);
            big.addNewRPr().addNewSz().setVal(BigInteger.valueOf(28));
            docx.createStyles().addStyle(new XWPFStyle(big));
            XWPFRun run = docx.createParagraph().createRun();
            run.setText("Loud");
            // The run sets no size of its own, so its size can only come from the Big style.
            run.setStyle("Big");
            docx.write(out);
        }
        new DOCXImporter(messageService, textStyleService, transcriptService).importTranscript(file, FORMAT);

        assertThat(Jsoup.parse(transcriptService.getCurrentTranscript().getDocument(), "", Parser.xmlParser())
                .getElementsByTag("StyledText")).singleElement()
                .satisfies(text -> assertThat(text.attr("style")).contains("-fx-font-size: 14px;"));
    }

    @Test
    void htmlImportsParagraphsAndNoScribeTiming() throws Exception {
        HTMLImporter importer = new HTMLImporter(textStyleService, messageService, transcriptService,
                configurationService);
        // The bold tag splits the text into separate StyledText elements, and timestamps in the
        // text are read with FORMAT as in the TXT test.
        importer.importTranscript(write("interview.html", """
                <html><body><p>#00:00:01-000# Anna: Hi <b>there</b></p>
                <p>#00:00:03-000# Ben: Hello</p></body></html>"""), FORMAT);
        String document = transcriptService.getCurrentTranscript().getDocument();
        assertThat(paragraphs(document)).containsExactly(
                List.of("ts:1000", " Anna: Hi ", "there"),
                List.of("ts:3000", " Ben: Hello"));
        assertThat(labels(document)).containsExactly("Anna", "Ben");
        // Map.of() because no speakers were applied and the labels stay plain text; hence the two
        // spaces after [1000], the padding plus the text's leading space.
        assertThat(opened(document, Map.of())).containsExactly(" [1000]  Anna: Hi there", " [3000]  Ben: Hello");

        // With both flags set, the noScribe import puts a timestamp at the start and at the end of
        // each paragraph.
        configuration.setTimestampsOnBeginning(true);
        configuration.setTimestampsOnEnd(true);
        // Anchor names hold a start and an end in ms plus the speaker. A paragraph's anchors merge
        // into one text that takes the first anchor's start, 1000, and the last anchor's end,
        // 4000.
        importer.importTranscript(write("noscribe.html", """
                <html><head><meta name="audio_source" content="interview.mp3"></head><body>
                <p><a name="ts_1000_2500_S00">S00: Hello,</a><a name="ts_2500_4000_S00"> how are you?</a></p>
                <p><a name="ts_4500_6000_S01">S01: Fine.</a></p></body></html>"""), "");
        document = transcriptService.getCurrentTranscript().getDocument();
        assertThat(paragraphs(document)).containsExactly(
                List.of("ts:1000", "S00: Hello, how are you?", "ts:4000"),
                List.of("ts:4500", "S01: Fine.", "ts:6000"));
        assertThat(labels(document)).containsExactly("S00", "S01");
    }

    @Test
    void htmlKeepsEscapedMarkupAsTextAndReadsSpacedStyles() throws Exception {
        // The &lt;b&gt; is entity text, not a tag; the span's style has spaces after the colons
        // and a size without a unit.
        new HTMLImporter(textStyleService, messageService, transcriptService, configurationService)
                .importTranscript(write("escaped.html", """
                        <html><body><p>Type &lt;b&gt; for bold: <span style="font-size: 14; font-style: italic">slanted</span></p>
                        </body></html>"""), FORMAT);
        String document = transcriptService.getCurrentTranscript().getDocument();

        // The escaped tag survives as literal <b> text, split from the styled span.
        assertThat(paragraphs(document)).containsExactly(List.of("Type <b> for bold: ", "slanted"));
        // The unitless 14 is read as 14px, and font-style maps to its JavaFX property.
        assertThat(Jsoup.parse(document, "", Parser.xmlParser()).getElementsByTag("StyledText").get(1).attr("style"))
                .contains("-fx-font-size: 14px;", "-fx-font-style: italic;");
    }

    @Test
    void etpRtfReadsTenthsAndEmptyFilesHaveNothingToImport() throws Exception {
        Transcript transcript = new Transcript();
        // The format #HH:mm:ss-S# reads one digit of tenths, so #00:01:23-4# is 60000 + 23000 +
        // 400 = 83400 ms and #00:01:30-0# is 90000 ms. The \par splits the text into two
        // paragraphs.
        new RTFImporter(textStyleService, messageService).importTranscript(write("doc.rtf",
                "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Arial;}\\f0\\fs24 #00:01:23-4# I: Hallo {\\b Welt}\\par B: Ja #00:01:30-0#\\par}"),
                "#HH:mm:ss-S#", transcript);
        // startsWith checks only the first two paragraphs.
        assertThat(paragraphs(transcript.getDocument())).startsWith(
                List.of("ts:83400", " I: Hallo ", "Welt"),
                List.of("B: Ja ", "ts:90000"));
        // The bold group's text carries its own bold as well as the Arial of font \f0, selected
        // before it.
        assertThat(Jsoup.parse(transcript.getDocument(), "", Parser.xmlParser()).getElementsByTag("StyledText").get(1)
                .attr("style")).contains("bold", "Arial");
        assertThat(opened(transcript.getDocument(), Map.of())).startsWith(" [83400]  I: Hallo Welt", "B: Ja  [90000] ");

        TXTImporter importer = new TXTImporter(messageService, textStyleService, transcriptService);
        // A file of only spaces and blank lines counts as empty; the message is the bundle text
        // defined in setUp.
        assertThatThrownBy(() -> importer.importTranscript(write("empty.txt", " \n\n"), FORMAT))
                .isInstanceOf(NothingToImportException.class).hasMessage("Nothing to import.");
        // An RTF holding a single empty paragraph is refused in the same way.
        assertThatThrownBy(() -> new RTFImporter(textStyleService, messageService)
                .importTranscript(write("empty.rtf", "{\\rtf1\\ansi\\par}"), "", transcript))
                .isInstanceOf(NothingToImportException.class);
    }
}
