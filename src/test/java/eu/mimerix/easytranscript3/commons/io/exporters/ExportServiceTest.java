/*
 * Exports one two-paragraph transcript through ExportService into each format it serves and checks
 * the written files. setUp wires real exporters to mocked MessageService, ConfigurationService and
 * TranscriptTextArea, and the service picks an exporter by the target file's extension. The export
 * helper writes into the JUnit temp directory and reads the result back as UTF-8. Text formats are
 * checked by content, subtitles by their exact output, PDF through PDFBox text extraction and CSV
 * by its rows. The failure test checks that an untimed subtitle export throws without leaving a
 * file and that an unknown extension is refused.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.commons.fx.FxThread;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.TimeTrackingEntry;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.main.TimeTrackingService;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;


import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.ReadOnlyStyledDocumentBuilder;
import org.fxmisc.richtext.model.StyledSegment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Every format through the ExportService, on a document with two speakers, four timestamps and a
 * bold word.
 */
class ExportServiceTest {

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards; every output file and
     * the transcript location live in it.
     */
    @TempDir
    Path dir;

    private ExportService exportService;
    /**
     * Rebuilt in setUp before each test; the mocked text area hands this same document to the PDF
     * exporter.
     */
    private ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document;

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    @BeforeEach
    void setUp() {
        // Holds the time-tracking labels the CSV export reads; the CSV test expects the Start, End
        // and Duration values, quoted, as its header.
        ResourceBundle bundle = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][]{{"timeTrackingScreen.csvExport", "Time tracking"},
                        {"timeTrackingScreen.start", "Start"}, {"timeTrackingScreen.end", "End"},
                        {"timeTrackingScreen.duration", "Duration"}};
            }
        };
        MessageService messageService = mock(MessageService.class);
        when(messageService.getLocaleBundle()).thenReturn(bundle);
        when(messageService.getLocale()).thenReturn(Locale.ENGLISH);
        ConfigurationService configurationService = mock(ConfigurationService.class);
        Configuration configuration = new Configuration();
        configuration.setProgramLanguage("en");
        when(configurationService.getConfiguration()).thenReturn(configuration);

        // Unused collaborators are passed as null; a current transcript with a location in the
        // temp directory is set before any exporter runs.
        TranscriptService transcriptService = new TranscriptService(configurationService, null, null, null, null,
                messageService, null);
        Transcript transcript = new Transcript();
        transcript.setTranscriptLocation(dir.resolve("interview.ett"));
        transcriptService.setCurrentTranscript(transcript);

        document = buildDocument();
        TranscriptTextArea textArea = mock(TranscriptTextArea.class);
        when(textArea.getDocument()).thenReturn(document);

        // CSVExporter goes into the service's second list, apart from the five document exporters,
        // and is reached through the overload of export that takes time-tracking entries.
        CSVExporter csvExporter = new CSVExporter(messageService,
                new TimeTrackingService(null, null, null, configurationService, null));
        csvExporter.setup();
        exportService = new ExportService(
                List.of(new RTFExporter(configurationService), new PDFExporter(textArea, transcriptService),
                        new SRTExporter(), new VTTExporter(), new TXTExporter()),
                List.of(csvExporter), new AutomaticTranscriptionLabeler(messageService), transcriptService,
                null, null, messageService, null);
    }

    /**
     * Two paragraphs, each opened and closed by a timestamp: Anna from 1000 to 4000 ms with world
     * in bold, and Ben from 5000 to 8500 ms. Every test's expected output derives from these
     * values.
     */
    private static ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> buildDocument() {
        TextStyle plain = TextStyle.EMPTY;
        return new ReadOnlyStyledDocumentBuilder<>(TranscriptTextArea.STYLED_TEXT_OPS, ParStyle.EMPTY)
                .addParagraph(List.of(
                        timestamp(1000), speaker("Anna"),
                        new StyledSegment<>(new StyledTextSegment("Hello "), plain),
                        new StyledSegment<>(new StyledTextSegment("world"), plain.updateBold(true)),
                        timestamp(4000)))
                .addParagraph(List.of(
                        timestamp(5000), speaker("Ben"),
                        new StyledSegment<>(new StyledTextSegment("Good morning"), plain),
                        timestamp(8500)))
                .build();
    }

    private static StyledSegment<AbstractSegment<?>, TextStyle> timestamp(long millis) {
        // For 8500 the seconds are 8500 / 1000 = 8 and the milliseconds 8500 % 1000 = 500, giving
        // "#00:00:08-500#"; the hour and minute fields are fixed at 00, so inputs stay below
        // 60000.
        String text = String.format("#00:00:%02d-%03d#", millis / 1000, millis % 1000);
        return new StyledSegment<>(new TimestampSegment(millis, text, TextStyle.EMPTY), TextStyle.EMPTY);
    }

    private static StyledSegment<AbstractSegment<?>, TextStyle> speaker(String name) {
        // Each call makes a new UUID; the outputs are checked only by the name.
        return new StyledSegment<>(new SpeakerSegment(UUID.randomUUID(), name, TextStyle.EMPTY), TextStyle.EMPTY);
    }

    private String export(String fileName, ExportNumbering numbering) throws Exception {
        // The extension of fileName selects the exporter inside ExportService.
        Path file = dir.resolve(fileName);
        exportService.export(document, file, numbering);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    @Test
    void textFormatsHoldTextSpeakersAndTimes() throws Exception {
        // With LINES numbering the TXT output still has exactly one line per paragraph; contains
        // leaves room for a number before the text.
        assertThat(export("out.txt", ExportNumbering.LINES).lines().toList())
                .hasSize(2)
                .satisfies(lines -> assertThat(lines.getFirst()).contains("#00:00:01-000#", "Anna", "Hello world", "#00:00:04-000#"))
                .satisfies(lines -> assertThat(lines.get(1)).contains("#00:00:05-000#", "Ben", "Good morning"));

        // The upper-case name shows that the extension is matched regardless of case.
        String rtf = export("OUT.RTF", ExportNumbering.NONE);
        // The regex is a literal backslash-b, then any spaces or braces, then world, so bold may
        // be written as \b world or {\b world}. NONE must not switch on RTF line numbering.
        assertThat(rtf).startsWith("{\\rtf1").contains("Anna", "Hello ", "Ben", "Good morning", "#00:00:08-500#")
                .containsPattern("\\\\b[ {]*world").doesNotContain("\\linemod1");
        // LINES switches on RTF line numbering with \linemod1 and adds a "line number;" text;
        // PARAGRAPHS puts a \tab into the output but leaves line numbering off.
        assertThat(export("lines.rtf", ExportNumbering.LINES)).contains("\\linemod1", "line number;");
        assertThat(export("paragraphs.rtf", ExportNumbering.PARAGRAPHS)).contains("\\tab").doesNotContain("\\linemod1");
    }

    @Test
    void subtitlesGetOneCuePerTimedParagraph() throws Exception {
        // Each paragraph becomes one cue that runs from its first to its last timestamp, so 1000
        // ms gives 00:00:01,000 and 8500 ms gives 00:00:08,500. SRT puts a comma before the
        // milliseconds and prefixes the speaker as "Anna: ".
        assertThat(export("out.srt", ExportNumbering.NONE)).isEqualTo("""
                1
                00:00:01,000 --> 00:00:04,000
                Anna: Hello world

                2
                00:00:05,000 --> 00:00:08,500
                Ben: Good morning""");
        // VTT starts with the WEBVTT header, names cues cue-1 and cue-2, puts a dot before the
        // milliseconds and marks speakers with a <v name> voice tag. Neither expected text ends
        // with a newline.
        assertThat(export("out.vtt", ExportNumbering.NONE)).isEqualTo("""
                WEBVTT

                cue-1
                00:00:01.000 --> 00:00:04.000
                <v Anna>Hello world

                cue-2
                00:00:05.000 --> 00:00:08.500
                <v Ben>Good morning""");
    }

    @Test
    void emptyParagraphInsideASubtitleBlockAddsNoBlankLine() throws Exception {
        TextStyle plain = TextStyle.EMPTY;
        Path file = dir.resolve("gap.srt");
        // One block spans three paragraphs: it opens with the timestamp at 1000 ms and closes at
        // 3000 ms in the third, so the empty middle paragraph lies inside the cue.
        exportService.export(new ReadOnlyStyledDocumentBuilder<>(TranscriptTextArea.STYLED_TEXT_OPS, ParStyle.EMPTY)
                .addParagraph(List.of(timestamp(1000), new StyledSegment<>(new StyledTextSegment("Hello"), plain)))
                .addParagraph(List.of(new StyledSegment<>(new StyledTextSegment(""), plain)))
                .addParagraph(List.of(new StyledSegment<>(new StyledTextSegment("world"), plain), timestamp(3000)))
                .build(), file, ExportNumbering.NONE);

        // The empty paragraph adds no line, so Hello and world sit on consecutive lines of the
        // single cue.
        assertThat(Files.readString(file, StandardCharsets.UTF_8)).isEqualTo("""
                1
                00:00:01,000 --> 00:00:03,000
                Hello
                world""");
    }

    @Test
    void pdfHoldsTheText() throws Exception {
        Path file = dir.resolve("out.pdf");
        exportService.export(document, file, ExportNumbering.NONE);
        // try-with-resources closes the PDFBox document after its text has been extracted.
        try (PDDocument pdf = Loader.loadPDF(file.toFile())) {
            assertThat(new PDFTextStripper().getText(pdf))
                    .contains("Anna", "Hello world", "Ben", "Good morning", "00:00:01-000");
        }
    }

    @Test
    void csvHoldsTheTimeTrackingRows() throws Exception {
        Path file = dir.resolve("times.csv");
        // Durations are end minus start: 9:00 to 10:30:15 gives 01:30:15, and 14:00 to 14:45 gives
        // 00:45:00.
        ArrayList<TimeTrackingEntry> entries = new ArrayList<>(List.of(
                new TimeTrackingEntry(LocalDateTime.of(2026, 3, 2, 9, 0), LocalDateTime.of(2026, 3, 2, 10, 30, 15)),
                new TimeTrackingEntry(LocalDateTime.of(2026, 3, 3, 14, 0), LocalDateTime.of(2026, 3, 3, 14, 45))));
        exportService.export(entries, file);
        // One header row built from the bundle plus one row per entry, with every field in double
        // quotes; the first data row holds the year of its start.
        assertThat(Files.readAllLines(file)).hasSize(3)
                .satisfies(lines -> assertThat(lines.getFirst()).isEqualTo("\"Start\",\"End\",\"Duration\""))
                .satisfies(lines -> assertThat(lines.get(1)).contains("2026", "\"01:30:15\""))
                .satisfies(lines -> assertThat(lines.get(2)).endsWith("\"00:45:00\""));
    }

    @Test
    void refusesSubtitlesWithoutTimestampsAndUnknownFormats() {
        // A single paragraph with no TimestampSegment, so no subtitle cue can be timed.
        var untimed = new ReadOnlyStyledDocumentBuilder<ParStyle, AbstractSegment<?>, TextStyle>(
                TranscriptTextArea.STYLED_TEXT_OPS, ParStyle.EMPTY)
                .addParagraph(List.of(new StyledSegment<>(new StyledTextSegment("No times"), TextStyle.EMPTY)))
                .build();
        assertThatThrownBy(() -> exportService.export(untimed, dir.resolve("x.vtt"), ExportNumbering.NONE))
                .isInstanceOf(MissingTimestampsException.class);
        // The refusal comes before the file is written, so no partial .vtt remains.
        assertThat(dir.resolve("x.vtt")).doesNotExist();
        // No exporter in either list handles .odt, so export rejects it.
        assertThatThrownBy(() -> exportService.export(document, dir.resolve("x.odt"), ExportNumbering.NONE))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
