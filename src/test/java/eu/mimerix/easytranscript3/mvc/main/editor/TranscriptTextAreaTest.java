/*
 * Tests that drive TranscriptTextArea on the JavaFX thread. They cover inserting a timestamp
 * segment and undoing it as one step, zoom scaling, toggling bold over a mixed selection, copying
 * text that holds segments, locating the last word, and auto-correction while typing goes on. Each
 * test builds a fresh area through the area helpers, and its TextStyleService and SegmentCodec
 * share a mocked ConfigurationService that returns a default Configuration. The last test creates
 * the area on the FX thread but wires the substitution service on the test thread, then moves back
 * to the FX thread for the edits.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.fx.FxThread;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SegmentCodec;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.main.KeyCombinationSubstitutionService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.CorrectionService;
import eu.mimerix.easytranscript3.service.TextStyleService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.scene.input.Clipboard;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class TranscriptTextAreaTest {

    /**
     * Runs once before all tests, because every test hands its work to FxThread.run or
     * FxThread.call.
     */
    @BeforeAll
    static void startToolkit() {
        FxThread.start();
    }

    private static TranscriptTextArea area() {
        return area(new ZoomService());
    }

    /**
     * The warning is suppressed because mock(ObjectProvider.class) yields a raw type, which is
     * passed where generic providers are expected.
     */
    @SuppressWarnings("unchecked")
    private static TranscriptTextArea area(ZoomService zoomService) {
        ConfigurationService configurationService = mock(ConfigurationService.class);
        when(configurationService.getConfiguration()).thenReturn(new Configuration());
        TextStyleService textStyleService = new TextStyleService(configurationService);
        return new TranscriptTextArea(textStyleService, new SegmentCodec(textStyleService),
                mock(ObjectProvider.class), mock(ObjectProvider.class), zoomService);
    }

    @Test
    void timestampAtTheCaretIsFoundAndUndoneAsOneStep() throws Exception {
        FxThread.run(() -> {
            TranscriptTextArea area = area();
            area.replaceText("Hallo\nWelt");
            // Clearing the history makes the timestamp insertion the only undoable change, so undo
            // returns to "Hallo\nWelt" and not to an empty area.
            area.getUndoManager().forgetHistory();
            // Offset 8 lies between "We" and "lt": "Hallo" takes 0–4, the newline 5, "W" 6 and "e"
            // 7.
            area.moveTo(8);
            TimestampSegment timestamp = new TimestampSegment(1000L, "00:00:01", TextStyle.EMPTY);

            // An empty range 8..8 inserts the segment, and it takes up a single character in the
            // text.
            area.replaceWithoutMovingCaret(8, 8, ReadOnlyStyledDocument.fromSegment(timestamp, ParStyle.EMPTY,
                    TextStyle.EMPTY, TranscriptTextArea.STYLED_TEXT_OPS));

            assertThat(area.getText()).isEqualTo("Hallo\nWe" + AbstractSegment.OBJECT_REPLACEMENT_CHARACTER + "lt");
            // The caret started at 8, so 9 means it now sits after the one inserted character.
            assertThat(area.getCaretPosition()).isEqualTo(9);
            assertThat(area.findAbsolutePositionOfSegment(timestamp)).isEqualTo(8);
            // The revision is captured here so the check below can show that undo advances it.
            long revision = area.getDocumentRevision();

            area.undo();

            assertThat(area.getText()).isEqualTo("Hallo\nWelt");
            assertThat(area.getUndoRedoCompletedProperty().get()).isEqualTo(1);
            assertThat(area.getDocumentRevision()).isGreaterThan(revision);
            // -1 means the segment is no longer anywhere in the document.
            assertThat(area.findAbsolutePositionOfSegment(timestamp)).isEqualTo(-1);
            area.redo();
            assertThat(area.getText()).contains(AbstractSegment.OBJECT_REPLACEMENT_CHARACTER);
        });
    }

    @Test
    void zoomLevelScalesTheText() throws Exception {
        FxThread.run(() -> {
            ZoomService zoomService = new ZoomService();
            TranscriptTextArea area = area(zoomService);

            // One zoom step in is expected to scale both axes to 1.1, and the tolerance absorbs
            // floating-point error.
            zoomService.zoom(true);

            assertThat(area.getScaledVirtualized().getZoom().getX()).isEqualTo(1.1, within(1e-9));
            assertThat(area.getScaledVirtualized().getZoom().getY()).isEqualTo(1.1, within(1e-9));
        });
    }

    @Test
    void toggleBoldMakesAMixedSelectionBoldThenPlain() throws Exception {
        FxThread.run(() -> {
            TranscriptTextArea area = area();
            area.replaceText("abc");
            // Only character 0 is bold, while characters 1 and 2 carry no bold setting at all.
            area.setStyle(0, 1, TextStyle.EMPTY.updateBold(true));
            area.selectRange(0, 2);

            // The selection is mixed, so the first toggle makes all of it bold and the second
            // makes it explicitly plain (false, not empty).
            area.getTextStyleManager().toggleBold();
            assertThat(area.getStyleOfChar(1).boldOptional).contains(true);

            area.getTextStyleManager().toggleBold();
            assertThat(area.getStyleOfChar(0).boldOptional).contains(false);
            assertThat(area.getStyleOfChar(1).boldOptional).contains(false);
            // Outside the selection nothing changes.
            assertThat(area.getStyleOfChar(2).boldOptional).isEmpty();
        });
    }

    @Test
    void copyPutsTheSelectionWithItsSegmentsSpelledOutOnTheClipboard() throws Exception {
        FxThread.run(() -> {
            TranscriptTextArea area = area();
            // Text indices: "H"0 "i"1 newline 2 "a"3 "b"4 "c"5 space 6, so the speaker segment
            // lands between "abc" and " def".
            area.replaceText("Hi\nabc def");
            area.insert(6, ReadOnlyStyledDocument.fromSegment(new SpeakerSegment(UUID.randomUUID(), "Anna:", TextStyle.EMPTY),
                    ParStyle.EMPTY, TextStyle.EMPTY, TranscriptTextArea.STYLED_TEXT_OPS));
            // Only the current transcript is set on this service, and every constructor dependency
            // is null.
            TranscriptService transcriptService = new TranscriptService(null, null, null, null, null, null, null);
            Transcript transcript = new Transcript();
            transcript.setTranscriptLocation(Path.of("interview.ett"));
            transcriptService.setCurrentTranscript(transcript);
            LicenseValidationService licence = mock(LicenseValidationService.class);
            when(licence.isUserLicenseValid()).thenReturn(true);
            ClipboardService clipboard = new ClipboardService(area, mock(LicenseService.class), null, licence,
                    transcriptService);

            // The selection ends right before the speaker segment, then spans both paragraphs.
            area.selectRange(3, 6);
            clipboard.copy();
            assertThat(Clipboard.getSystemClipboard().getString()).isEqualTo("abc");
            area.selectRange(1, area.getLength());
            clipboard.copy();
            // The speaker segment comes out as "Anna: " and the original space follows it, hence
            // the two spaces before "def".
            assertThat(Clipboard.getSystemClipboard().getString()).isEqualTo("i\nabcAnna:  def");
        });
    }

    @Test
    void lastWordStartsWhereItStandsInTheTextAfterRunsOfSpaces() throws Exception {
        FxThread.run(() -> {
            TranscriptTextArea area = area();
            area.replaceText("ab    cd ef");

            // In "ab    cd ef" the word "ef" spans 9..11 of the real text, counting all four
            // spaces, and the triple holds the word, its start and its end.
            assertThat(new TextAreaLocationService(area).findLastWord(11)).isEqualTo(ImmutableTriple.of("ef", 9, 11));
        });
    }

    @Test
    void misspellingIsCorrectedAlthoughTypingGoesOnBeforeTheSubstitutionRuns() throws Exception {
        TranscriptTextArea area = FxThread.call(TranscriptTextAreaTest::area);
        ConfigurationService configurationService = mock(ConfigurationService.class);
        when(configurationService.getConfiguration()).thenReturn(new Configuration());
        CorrectionService correctionService = mock(CorrectionService.class);
        when(correctionService.getMisspellingCorrections()).thenReturn(new HashMap<>(Map.of("teh", "the")));
        KeyCombinationSubstitutionService substitution = new KeyCombinationSubstitutionService(area,
                configurationService, correctionService, mock(TranscriptService.class));
        substitution.initAutoCorrection();
        List<Runnable> heldBack = new ArrayList<>();
        // The executor only collects tasks, so the test decides when the correction task runs.
        substitution.setExecutor(heldBack::add);

        FxThread.call(() -> {
            area.replaceText("teh ");
            area.moveTo(4);
            // Offset 3 is the end of "teh".
            substitution.setCaret(3);
            substitution.restart();
            // The user types on before the task runs, and ends the next word before its result is applied.
            area.insertText(4, "a");
            area.moveTo(5);
            // The held task runs on its own thread, joined at once, while the area already reads
            // "teh a".
            Thread task = new Thread(heldBack.getFirst());
            task.start();
            task.join();
            area.insertText(5, " ");
            area.moveTo(6);
            // Offset 5 is the end of "a", and this second restart comes before the first task's
            // result is applied.
            substitution.setCaret(5);
            substitution.restart();
            return null;
        });

        // The correction still lands on "teh" even though the text grew after the task was
        // scheduled.
        assertThat(FxThread.call(() -> area.getText())).isEqualTo("the a ");
    }
}
