/*
 * Finds, edits and navigates the speaker segments embedded in the transcript text area.
 * getSegmentOccurrences walks the paragraphs to compute each SpeakerSegment's absolute character
 * range. The bulk edits (replace with text, delete, reassign, update) filter those ranges by
 * speaker UUID string, queue their edits in one MultiChangeBuilder and commit it only when at
 * least one range matched. New segments take their name and style from the current transcript
 * through getSpeakerDoc and createSegment. Caret jumps reuse the occurrence list, and the speaker
 * popup receives the transcript's speaker list rotated to start at the chosen speaker.
 */
package eu.mimerix.easytranscript3.commons.fx;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.ShowSpeakerPopupEvent;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.IndexRange;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.MultiChangeBuilder;
import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.jspecify.annotations.NonNull;
import org.reactfx.collection.LiveList;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
@Lazy(false)
public class SpeakerService {

    private final TranscriptTextArea transcriptTextArea;
    private final ApplicationEventPublisher eventPublisher;
    private final TranscriptService transcriptService;

    /**
     * Counter bumped after every caret jump, so listeners see a changed value even when two jumps
     * land on the same position.
     */
    @Getter
    private final IntegerProperty speakerJumpedProperty = new SimpleIntegerProperty(0);

    /**
     * Turns every segment of the given speaker into plain text taken from the segment's
     * getRealText, all in one committed change.
     */
    public void replaceSpeakerWithText(Speaker speaker) {
        String uuid = speaker.getUuid().toString();
        boolean hasChanges = false;

        MultiChangeBuilder<ParStyle, AbstractSegment<?>, TextStyle>
                multiChange = transcriptTextArea.createMultiChange();

        for (SegmentOccurrence occ : getSegmentOccurrences()) {
            if (!occ.segment().getUuid().equals(uuid)) {
                continue;
            }

            multiChange.replaceText(occ.start(), occ.end(), occ.segment().getRealText());
            hasChanges = true;
        }

        if (hasChanges) {
            transcriptTextArea.commitMultiChange(multiChange);
        }
    }

    /**
     * Removes every segment of the given speaker; with no matching segment nothing is committed.
     */
    public void deleteAllSpeakerOccurrences(Speaker speaker) {
        String uuid = speaker.getUuid().toString();
        boolean hasChanges = false;

        MultiChangeBuilder<ParStyle, AbstractSegment<?>, TextStyle>
                multiChange = transcriptTextArea.createMultiChange();

        for (SegmentOccurrence occ : getSegmentOccurrences()) {
            if (!occ.segment().getUuid().equals(uuid)) {
                continue;
            }

            multiChange.deleteText(occ.start(), occ.end());
            hasChanges = true;
        }

        if (hasChanges) {
            transcriptTextArea.commitMultiChange(multiChange);
        }

    }

    /**
     * Swaps each segment of the from speaker for a freshly built segment of the to speaker,
     * carrying its current name and the transcript's speaker style.
     */
    public void reassignSpeakerOccurrences(Speaker from, Speaker to) {
        String fromUuid = from.getUuid().toString();
        boolean hasChanges = false;

        MultiChangeBuilder<ParStyle, AbstractSegment<?>, TextStyle>
                multiChange = transcriptTextArea.createMultiChange();

        for (SegmentOccurrence occ : getSegmentOccurrences()) {
            if (!occ.segment().getUuid().equals(fromUuid)) {
                continue;
            }

            multiChange.deleteText(occ.start(), occ.end());
            multiChange.insert(occ.end(), getSpeakerDoc(to));
            hasChanges = true;
        }

        if (hasChanges) {
            transcriptTextArea.commitMultiChange(multiChange);
        }
    }

    /**
     * Positions are absolute document offsets with start inclusive and end exclusive. Example: a
     * first paragraph "Hello" with no speaker moves pos from 0 to 5, then 6 after its newline; a
     * speaker segment of length 4 opening the second paragraph yields start 6, end 10, paragraph
     * 1.
     */
    public List<SegmentOccurrence> getSegmentOccurrences() {
        List<SegmentOccurrence> occurrences = new ArrayList<>();
        LiveList<Paragraph<ParStyle, AbstractSegment<?>, TextStyle>> paragraphs =
                transcriptTextArea.getParagraphs();

        int pos = 0;
        int paragraphIndex = 0;
        for (Paragraph<ParStyle, AbstractSegment<?>, TextStyle> p : paragraphs) {
            List<StyledSegment<AbstractSegment<?>, TextStyle>> styledSegments = p.getStyledSegments();
            // Paragraphs without any speaker segment are skipped in one step by their total length
            // instead of walking their segments.
            if (styledSegments.stream()
                    .anyMatch(f -> f.getSegment() instanceof SpeakerSegment)) {
                for (StyledSegment<AbstractSegment<?>, TextStyle> s : styledSegments) {
                    int start = pos;
                    pos += s.getSegment().length();
                    if (s.getSegment() instanceof SpeakerSegment speakerSegment) {
                        occurrences.add(new SegmentOccurrence(start, pos, speakerSegment, paragraphIndex));
                    }
                }
            } else {
                pos += p.length();
            }
            // Paragraph lengths exclude the line break, so one character is added between
            // paragraphs to keep offsets aligned with the text area.
            pos++; // Newline
            paragraphIndex++;
        }
        return occurrences;
    }

    /**
     * Gives each segment's start offset and its real text with trailing whitespace stripped, in
     * document order.
     */
    public List<SpeakerOccurrence> getSpeakerOccurrences() {
        return getSegmentOccurrences().stream()
                .map(occ -> new SpeakerOccurrence(occ.start(), occ.segment().getRealText().stripTrailing()))
                .toList();
    }

    public void jumpToNextSpeaker() {
        navigateToSpeaker(true);
    }

    public void jumpToPreviousSpeaker() {
        navigateToSpeaker(false);
    }

    /**
     * Wraps around at either end. Example with speakers at 0, 20 and 50: forward from caret 20
     * goes to 50, forward from 50 wraps to 0; backward from 20 goes to 0, backward from 0 wraps to
     * 50. A document without speakers leaves the caret alone.
     */
    private void navigateToSpeaker(boolean forward) {
        List<SpeakerOccurrence> occurrences = getSpeakerOccurrences();
        if (occurrences.isEmpty()) return;

        int caret = transcriptTextArea.getCaretPosition();
        Integer target = null;

        if (forward) {
            for (SpeakerOccurrence o : occurrences) {
                // Strict comparison skips a speaker starting exactly at the caret, so repeated
                // jumps keep advancing.
                if (o.position() > caret) {
                    target = o.position();
                    break;
                }
            }
            if (target == null) {
                target = occurrences.getFirst().position();
            }
        } else {
            for (int i = occurrences.size() - 1; i >= 0; i--) {
                if (occurrences.get(i).position() < caret) {
                    target = occurrences.get(i).position();
                    break;
                }
            }
            if (target == null) {
                target = occurrences.getLast().position();
            }
        }

        transcriptTextArea.moveTo(target);
        transcriptTextArea.requestFollowCaret();
        speakerJumpedProperty.set(speakerJumpedProperty.get() + 1);
    }

    public void updateSpeaker(Speaker speaker) {
        log.debug("Updating speaker with uuid {}", speaker.getUuid());
        updateSpeakers(List.of(speaker));
    }

    public void updateSpeakerSegmentStyle() {
        log.debug("Updating style of speaker segments ...");

        transcriptTextArea.getParagraphs().stream()
                .flatMap(paragraph -> paragraph.getStyledSegments().stream())
                .map(StyledSegment::getSegment)
                .filter(SpeakerSegment.class::isInstance)
                .map(SpeakerSegment.class::cast)
                .forEach(segment -> segment.updateStyle(transcriptService
                        .getCurrentTranscript().getSpeakerTextStyle()));
    }

    /**
     * Speakers are keyed by UUID string; if the list holds the same UUID twice, the later entry
     * wins. Every matching segment is rebuilt so renamed speakers show their new name.
     */
    public void updateSpeakers(List<Speaker> speakers) {
        Map<String, Speaker> speakerMap = new HashMap<>();
        speakers.forEach(f -> speakerMap.put(f.getUuid().toString(), f));
        boolean hasChanges = false;

        MultiChangeBuilder<ParStyle, AbstractSegment<?>, TextStyle> multiChange = transcriptTextArea.createMultiChange();

        for (SegmentOccurrence occ : getSegmentOccurrences()) {
            // Segments of speakers not in the list are left untouched.
            Speaker speaker = speakerMap.get(occ.segment().getUuid());
            if (speaker == null) {
                continue;
            }

            multiChange.deleteText(occ.start(), occ.end());
            multiChange.insert(occ.end(), getSpeakerDoc(speaker));
            hasChanges = true;
        }

        if (hasChanges) {
            transcriptTextArea.commitMultiChange(multiChange);
        }
    }

    public void insertSpeaker(Speaker speaker) {
        insertSpeaker(speaker, true);
    }

    /**
     * Replaces the current selection, or inserts at the caret when nothing is selected, with a
     * speaker segment styled like the text at the selection start.
     */
    public void insertSpeaker(Speaker speaker, boolean showSpeakerPopup) {
        log.debug("Inserting Speaker {} at pos {} ",
                speaker.getUuid(), transcriptTextArea.getCaretPosition());

        IndexRange selection = transcriptTextArea.getSelection();
        TextStyle surroundingStyle = transcriptTextArea.getStyleAtPosition(selection.getStart());
        ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> speakerDoc =
                getSpeakerDoc(speaker, surroundingStyle);
        transcriptTextArea.replace(selection.getStart(), selection.getEnd(), speakerDoc);

        transcriptTextArea.deselect();

        if (showSpeakerPopup) {
            // The segment is read back from the built document, whose single paragraph holds just
            // that segment.
            SpeakerSegment speakerSegment = (SpeakerSegment) speakerDoc.getParagraphs().getFirst()
                    .getSegments().getFirst();
            eventPublisher.publishEvent(new ShowSpeakerPopupEvent(speakerSegment, getSpeakerList(speaker)));
        }
    }


    /**
     * A transcript with only one speaker gets no popup, because the rotated list would hold just
     * that speaker.
     */
    public void showSpeakerPopup(SpeakerSegment speakerSegment) {
        Speaker speaker = findSpeaker(speakerSegment);
        ArrayList<Speaker> list = getSpeakerList(speaker);
        if (list.size() > 1) {
            eventPublisher.publishEvent(new ShowSpeakerPopupEvent(speakerSegment, list));
        }
    }

    /**
     * Returns all transcript speakers rotated so the given one comes first, e.g. speakers [A, B,
     * C] with B give [B, C, A]. A null speaker falls back to the first transcript speaker.
     */
    private @NonNull ArrayList<Speaker> getSpeakerList(Speaker speaker) {
        if (speaker == null) {
            log.warn("Did not find any speaker for segment");
            speaker = transcriptService.getCurrentTranscript().getSpeakers().getFirst();
        }

        ArrayList<Speaker> list = new ArrayList<>();
        int startIndex = transcriptService.getCurrentTranscript().getSpeakers().indexOf(speaker);
        while (list.size() < transcriptService.getCurrentTranscript().getSpeakers().size()) {
            list.add(transcriptService.getCurrentTranscript().getSpeakers().get(startIndex));
            // The modulo wraps the index back to 0 after the last speaker, and the loop stops once
            // every speaker was added exactly once.
            startIndex = (startIndex + 1) % transcriptService.getCurrentTranscript().getSpeakers().size();
        }
        return list;
    }

    /**
     * Matches by comparing the speaker UUID's string form with the segment's UUID string; returns
     * null when no speaker matches.
     */
    private Speaker findSpeaker(SpeakerSegment speakerSegment) {
        Optional<Speaker> first = transcriptService.getCurrentTranscript().getSpeakers().stream()
                .filter(f -> f.getUuid().toString().equals(speakerSegment.getUuid()))
                .findFirst();
        return first.orElse(null);
    }

    public ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> getSpeakerDoc(Speaker speaker) {
        return getSpeakerDoc(speaker, TextStyle.EMPTY);
    }

    /**
     * Wraps one new speaker segment in a single-paragraph document with an empty paragraph style,
     * ready for replace or insert calls.
     */
    public ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> getSpeakerDoc(
            Speaker speaker,
            TextStyle initialStyle) {
        SpeakerSegment seg = createSegment(speaker.getUuid());
        return ReadOnlyStyledDocument.fromSegment(
                seg, ParStyle.EMPTY, initialStyle, TranscriptTextArea.STYLED_TEXT_OPS);
    }

    /**
     * The name comes from the current transcript and falls back to "Unknown"; the style is the
     * transcript's shared speaker text style.
     */
    public SpeakerSegment createSegment(UUID uuid) {
        String name = findSpeakerName(uuid);
        TextStyle style = transcriptService.getCurrentTranscript().getSpeakerTextStyle();

        return new SpeakerSegment(uuid, name, style);
    }

    /**
     * Finds the speaker name associated with a given UUID.
     * Searches through all speakers in the current transcript.
     *
     * @param uuid the UUID of the speaker to find
     * @return the name of the speaker, or "Unknown" if not found
     */
    private String findSpeakerName(UUID uuid) {
        return transcriptService.getCurrentTranscript().getSpeakers().stream()
                .filter(s -> s.getUuid().equals(uuid))
                .map(Speaker::getName)
                .findFirst()
                .orElse("Unknown");
    }


    /**
     * Refreshes a speaker segment by looking up the current speaker name
     * and style from the transcript.
     *
     * @param segment the segment to refresh
     */
    public void refreshSegment(SpeakerSegment segment) {
        // UUID.fromString throws IllegalArgumentException if the segment holds a malformed UUID
        // string.
        UUID uuid = java.util.UUID.fromString(segment.getUuid());
        String currentName = findSpeakerName(uuid);
        TextStyle currentStyle = transcriptService.getCurrentTranscript().getSpeakerTextStyle();

        // Segments without a rendered item are skipped, so only displayed segments get the new
        // name and style.
        if (segment.getItem() != null) {
            segment.getItem().setText(currentName);
            segment.updateStyle(currentStyle);
        }
    }

    /**
     * Start offset of a speaker segment and the name shown there, as produced by
     * getSpeakerOccurrences.
     */
    public record SpeakerOccurrence(int position, String name) {
    }

    /**
     * Absolute range of one speaker segment with start inclusive and end exclusive, plus the index
     * of the paragraph holding it.
     */
    public record SegmentOccurrence(int start, int end, SpeakerSegment segment, int paragraph) {
    }
}
