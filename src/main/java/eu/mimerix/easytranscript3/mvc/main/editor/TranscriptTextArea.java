package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SegmentCodec;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SegmentEvent;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.WordAlternativesPopup;
import eu.mimerix.easytranscript3.mvc.player.Player;
import eu.mimerix.easytranscript3.service.TextStyleService;

import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.scene.Node;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.flowless.ScaledVirtualized;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.MultiChangeBuilder;
import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.fxmisc.richtext.model.TextOps;
import org.reactfx.SuspendableYes;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * The editor of the transcript: a rich text area whose paragraphs hold text, timestamp, speaker and
 * low-confidence word segments. It sits in a zoomable, scrollable pane ({@link #getVsPane()}).
 */
@Slf4j
@Component
public class TranscriptTextArea extends GenericStyledArea<ParStyle, AbstractSegment<?>, TextStyle> {

    /**
     * The segment operations of the transcript document: text is held by {@link StyledTextSegment}s,
     * every other segment counts as one character.
     */
    public static final TextOps<AbstractSegment<?>, TextStyle> STYLED_TEXT_OPS = new SegmentOps();

    @Getter
    private final ScaledVirtualized<TranscriptTextArea> scaledVirtualized;
    @Getter
    private final VirtualizedScrollPane<ScaledVirtualized<TranscriptTextArea>> vsPane;
    @Getter
    private final TextStyleManager textStyleManager;
    @Getter
    private final ParagraphStyleManager paragraphStyleManager;

    private final ObjectProvider<SpeakerService> speakerService;
    private final ObjectProvider<WordAlternativesPopup> wordAlternativesPopup;

    /**
     * Counts the undo and redo steps done, so listeners learn about every one.
     */
    private final ReadOnlyIntegerWrapper undoRedoCompleted = new ReadOnlyIntegerWrapper(0);

    /**
     * Increased on every change of the document, on the FX thread.
     */
    @Getter
    private long documentRevision;

    public TranscriptTextArea(TextStyleService textStyleService, SegmentCodec segmentCodec,
                              ObjectProvider<SpeakerService> speakerService,
                              ObjectProvider<WordAlternativesPopup> wordAlternativesPopup,
                              ZoomService zoomService) {
        // The paragraph style is applied as inline CSS on each paragraph node.
        super(ParStyle.EMPTY,
                (paragraph, style) -> paragraph.setStyle(style.toCss()),
                TextStyle.EMPTY,
                STYLED_TEXT_OPS,
                nodeFactory(textStyleService));
        this.speakerService = speakerService;
        this.wordAlternativesPopup = wordAlternativesPopup;
        this.textStyleManager = new TextStyleManager(this);
        this.paragraphStyleManager = new ParagraphStyleManager(this);

        getStyleClass().add("transcript-text-area");
        setWrapText(true);
        setStyleCodecs(ParStyle.CODEC, segmentCodec);
        setUndoManager(UndoUtils.richTextUncheckedUndoManager(this, new SuspendableYes()));
        // One increment per emitted batch, so a committed multi-change counts as a single
        // revision.
        multiRichChanges().subscribe(changes -> documentRevision++);

        // Text typed or pasted as plain text takes the style at the caret, without the word onset
        // of an automatic transcription, which belongs to its word only.
        caretPositionProperty().addListener((obs, oldValue, newValue) -> updateTextInsertionStyle());
        // Set once up front, because the listener only fires when the caret actually moves.
        updateTextInsertionStyle();

        addEventHandler(SegmentEvent.CLICKED, this::onSegmentClicked);

        scaledVirtualized = new ScaledVirtualized<>(this);
        vsPane = new VirtualizedScrollPane<>(scaledVirtualized);
        // The zoom level of the toolbar, menu and shortcuts scales the text in both directions.
        scaledVirtualized.getZoom().xProperty().bind(zoomService.getZoomLevel());
        scaledVirtualized.getZoom().yProperty().bind(zoomService.getZoomLevel());
    }

    /**
     * Draws each segment with the configured default formatting under its own style.
     */
    private static Function<StyledSegment<AbstractSegment<?>, TextStyle>, Node> nodeFactory(TextStyleService textStyleService) {
        return styledSegment -> {
            // A segment without a style is drawn as if it had the empty style, so updateWith
            // always gets a value.
            TextStyle style = styledSegment.getStyle() == null ? TextStyle.EMPTY : styledSegment.getStyle();
            return styledSegment.getSegment().createNode(textStyleService.getDefaultStyle().updateWith(style));
        };
    }

    private void updateTextInsertionStyle() {
        // Clamped so the style is never read past the end of the document.
        int position = Math.min(getCaretPosition(), getLength());
        setTextInsertionStyle(getStyleAtPosition(position).updateWordOnsetMs(null));
    }

    /**
     * A click on a speaker offers the other speakers, a click on a low-confidence word its
     * alternatives, and a double click on a timestamp plays the media from there. The caret is put
     * behind the clicked segment in any case.
     */
    private void onSegmentClicked(SegmentEvent event) {
        AbstractSegment<?> segment = event.getSegment();
        // -1 when the segment is no longer in the document; the caret then stays where it is.
        int position = findAbsolutePositionOfSegment(segment);
        if (position >= 0) {
            // E.g. a segment of length 1 at offset 10 puts the caret at 11.
            moveTo(position + segment.length());
        }
        requestFocus();
        // A single click on a timestamp only moves the caret.
        if (segment instanceof TimestampSegment timestampSegment && event.getClickCount() == 2) {
            Player player = Main.getPlayer();
            // Without a player or loaded media the double click does nothing more.
            if (player != null && player.isMediaLoaded()) {
                player.setTime(timestampSegment.getMillis());
            }
        } else if (segment instanceof SpeakerSegment speakerSegment && isEditable()) {
            speakerService.getObject().showSpeakerPopup(speakerSegment);
        } else if (segment instanceof LowConfidenceSegment lowConfidenceSegment && isEditable()) {
            WordAlternativesPopup popup = wordAlternativesPopup.getObject();
            popup.addWordAlternativesToPopup(lowConfidenceSegment.getAlternatives());
            popup.show(lowConfidenceSegment);
        }
    }

    /**
     * Returns the offset of the given segment object in the document, or -1 if it is not in it.
     */
    public int findAbsolutePositionOfSegment(AbstractSegment<?> segment) {
        int paragraphStart = 0;
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> paragraph : getParagraphs()) {
            int column = 0;
            for (AbstractSegment<?> candidate : paragraph.getSegments()) {
                // Compared by identity, so only this segment object matches, never an equal one
                // elsewhere.
                if (candidate == segment) {
                    return paragraphStart + column;
                }
                column += candidate.length();
            }
            // The +1 counts the line break between paragraphs, which paragraph.length() leaves
            // out: with paragraphs of length 5 and 3, the second starts at 6.
            paragraphStart += paragraph.length() + 1;
        }
        return -1;
    }

    /**
     * An immutable copy of the current document, which may be read on any thread.
     */
    public ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> getContentSnapshot() {
        return getContent().snapshot();
    }

    /**
     * Replaces the range without selecting the end of the replacement: the caret keeps its place in
     * the text and only shifts as the text before it grows or shrinks (an insertion right at the
     * caret ends up before it).
     */
    public void replaceWithoutMovingCaret(int start, int end, StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> replacement) {
        // Goes to the document model directly, so caret and selection only follow the change as
        // described above.
        getContent().replace(start, end, replacement);
    }

    public void replaceTextWithoutMovingCaret(int start, int end, String text) {
        // The new text takes the paragraph and text style an insertion at start would get.
        replaceWithoutMovingCaret(start, end, ReadOnlyStyledDocument.fromString(text,
                getParagraphStyleForInsertionAt(start), getTextStyleForInsertionAt(start), getSegOps()));
    }

    /**
     * Runs the edit as an undo step of its own.
     */
    public void runInPreventUndoMerge(Runnable edit) {
        // Preventing a merge both before and after keeps the edit apart from the previous step and
        // from the next one.
        getUndoManager().preventMerge();
        edit.run();
        getUndoManager().preventMerge();
    }

    /**
     * Applies the changes of the builder at once, as an undo step of their own.
     */
    public void commitMultiChange(MultiChangeBuilder<?, ?, ?> multiChange) {
        runInPreventUndoMerge(multiChange::commit);
    }

    public ReadOnlyIntegerProperty getUndoRedoCompletedProperty() {
        return undoRedoCompleted.getReadOnlyProperty();
    }

    @Override
    public void undo() {
        if (getUndoManager().undo()) {
            // Counted only when a step was really undone; with nothing to undo the counter is left
            // alone.
            undoRedoCompleted.set(undoRedoCompleted.get() + 1);
        }
    }

    @Override
    public void redo() {
        if (getUndoManager().redo()) {
            // Same rule as undo: only a step that was really redone is counted.
            undoRedoCompleted.set(undoRedoCompleted.get() + 1);
        }
    }

    /**
     * Every operation is left to the segment itself, so each segment type decides its own length
     * and text.
     */
    private static class SegmentOps implements TextOps<AbstractSegment<?>, TextStyle> {

        @Override
        public int length(AbstractSegment<?> segment) {
            return segment.length();
        }

        @Override
        public char charAt(AbstractSegment<?> segment, int index) {
            return segment.charAt(index);
        }

        @Override
        public String getText(AbstractSegment<?> segment) {
            return segment.getText();
        }

        @Override
        public AbstractSegment<?> subSequence(AbstractSegment<?> segment, int start, int end) {
            return segment.subSequence(start, end);
        }

        @Override
        public AbstractSegment<?> subSequence(AbstractSegment<?> segment, int start) {
            // Without an end the subsequence runs to the end of the segment.
            return segment.subSequence(start, segment.length());
        }

        @Override
        public Optional<AbstractSegment<?>> joinSeg(AbstractSegment<?> current, AbstractSegment<?> next) {
            // An empty result keeps the two segments apart in the paragraph.
            return current.join(next);
        }

        @Override
        public AbstractSegment<?> createEmptySeg() {
            // The empty segment is a plain text segment without text.
            return new StyledTextSegment("");
        }

        @Override
        public AbstractSegment<?> create(String text) {
            return new StyledTextSegment(text);
        }
    }
}
