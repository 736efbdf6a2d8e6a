package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.AutoCompletionService;
import eu.mimerix.easytranscript3.commons.TutorialService;
import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.TimestampService;
import eu.mimerix.easytranscript3.commons.fx.controls.KeyCombinationTextField;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.commons.tutorials.ChangeOfSpeakerTutorial;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.KeyCombinationSubstitutionService;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.AutocompletePopup;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.SpeakerPopup;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.WordAlternativesPopup;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.event.Event;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCombination;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.StyledSegment;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;
import org.reactfx.EventStreams;
import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;
import org.springframework.stereotype.Service;

/**
 * Spring service that wires the transcript text area to autocompletion, speaker insertion, popups
 * and user-defined key substitutions; call initializeListeners once after the area exists.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TextAreaService {

    private final KeyCombinationSubstitutionService keyCombinationSubstitutionService;
    private final TutorialService tutorialService;
    private final StatusService statusService;
    private final AutoCompletionService autoCompletionService;
    private final SpeakerService speakerService;
    private final AutocompletePopup autocompletePopup;
    private final WordAlternativesPopup wordAlternativesPopup;
    private final ConfigurationService configurationService;
    private final TimestampService timestampService;
    private final TranscriptService transcriptService;
    private InputMap<Event> transcriptKeyCombinationInputMap;

    private final SpeakerPopup speakerPopup;
    /**
     * Periodic timer that restarts autocompletion at most every 30 seconds, and only when
     * autocompletionContentChanged was set.
     */
    private Timer autocompletionServiceTimer;
    private boolean autocompletionContentChanged = false;
    private final TranscriptTextArea transcriptTextArea;
    private final ChangeOfSpeakerTutorial changeOfSpeakerTutorial;
    private static final int MIN_PATTERN_LENGTH = 5;

    public void updateTimestampFormat() {
        log.debug("Updating format of timestamp segments ...");
        transcriptTextArea.getParagraphs().stream()
                .flatMap(paragraph -> paragraph.getStyledSegments().stream())
                .map(StyledSegment::getSegment)
                .filter(TimestampSegment.class::isInstance)
                .map(TimestampSegment.class::cast)
                .forEach(timestampService::updateSegmentFormat);
    }

    /**
     * The area stays visible while read-only if it already holds text, so a loaded but locked
     * transcript is still shown; only an empty, non-editable area is hidden.
     */
    private void setVisibleWhenEditable() {
        transcriptTextArea.editableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                transcriptTextArea.setVisible(newValue || transcriptTextArea.lengthProperty().getValue() != 0);
                transcriptTextArea.requestFocus();
            }
        });
    }

    public void hideAllContextPopups() {
        wordAlternativesPopup.hide();
        speakerPopup.hide();
        autocompletePopup.hide();
    }

    @PostConstruct
    public void postConstruct() {
        // The timer is created here and only started once loading finishes (see
        // restartAutocompletionTimerAfterLoading), so edits made before then are not rescanned.
        this.autocompletionServiceTimer = FxTimer.createPeriodic(Duration.ofSeconds(30), this::rescanAutocompletionIfChanged);
    }

    private void rescanAutocompletionIfChanged() {
        if (autocompletionContentChanged) {
            // The flag is cleared before the restart, so edits arriving during the rescan schedule
            // another one on the next tick.
            autocompletionContentChanged = false;
            autoCompletionService.restart();
        }
    }

    public void initializeListeners() {
        disableOnLoading();

        // Changes made while a transcript loads are suppressed, so loading neither marks the
        // document unsaved nor closes popups.
        transcriptTextArea.richChanges()
                .suppressWhen(statusService.transcriptLoadingProperty())
                .subscribe(f -> {
                    hideAllContextPopups();
                    statusService.setSaved(false);
                    autocompletionContentChanged = true;
                });

        restartAutocompletionTimerAfterLoading();
        setVisibleWhenEditable();
    }

    private void disableOnLoading() {
        // The area is disabled both while loading and when no transcript is loaded.
        transcriptTextArea.disableProperty().bind(statusService.transcriptLoadingProperty().or(statusService.transcriptLoadedProperty().not()));
    }

    private void restartAutocompletionTimerAfterLoading() {
        EventStreams.changesOf(statusService.transcriptLoadingProperty())
                .subscribe(change -> {
                    // On the end of loading the content is marked changed, so the first timer tick
                    // rescans the freshly loaded text; a new load stops the timer.
                    if (Boolean.FALSE.equals(change.getNewValue())) {
                        autocompletionContentChanged = true;
                        autocompletionServiceTimer.restart();
                    } else {
                        autocompletionServiceTimer.stop();
                    }
                });
    }

    public void insertSpeaker() {
        List<Speaker> allSpeakers = transcriptService.getCurrentTranscript().getSpeakers();
        // Nothing is inserted when predictNextSpeaker returns null, which only happens when the
        // transcript defines no speakers.
        Speaker speaker = predictNextSpeaker(getPreviousSpeakers(), allSpeakers);
        if (speaker != null) {
            speakerService.insertSpeaker(speaker);
            showSpeakerTutorial();
        }
    }

    /**
     * Returns the speaker of the most recent segment that is strictly before
     * the caret paragraph, or {@code null} if no such speaker exists (e.g.
     * the caret is in the very first paragraph).
     */
    Speaker findPreviousSpeaker() {
        int currentParagraph = transcriptTextArea.getCurrentParagraph();
        List<SpeakerService.SegmentOccurrence> occurrences = speakerService.getSegmentOccurrences();
        // Occurrences are walked from the end, so the last matching one before the caret wins;
        // occurrences whose UUID matches no defined speaker are skipped.
        for (int i = occurrences.size() - 1; i >= 0; i--) {
            SpeakerService.SegmentOccurrence occ = occurrences.get(i);
            if (occ.paragraph() < currentParagraph) {
                Optional<Speaker> speaker = transcriptService.getCurrentTranscript().getSpeakers().stream()
                        .filter(s -> s.getUuid().toString().equals(occ.segment().getUuid()))
                        .findFirst();
                if (speaker.isPresent()) {
                    return speaker.get();
                }
            }
        }
        return null;
    }

    /**
     * Returns the speakers of all segments that start strictly before the
     * caret paragraph, in the order of the segment occurrences.
     */
    List<Speaker> getPreviousSpeakers() {
        int currentParagraph = transcriptTextArea.getCurrentParagraph();
        List<SpeakerService.SegmentOccurrence> occurrences = speakerService.getSegmentOccurrences();
        // A lookup by UUID string avoids scanning the speaker list for every occurrence; a
        // duplicate UUID keeps the later speaker.
        Map<String, Speaker> speakersByUuid = new HashMap<>();
            for (Speaker speaker : transcriptService.getCurrentTranscript().getSpeakers()) {
                speakersByUuid.put(speaker.getUuid().toString(), speaker);
            }
        List<Speaker> history = new ArrayList<>();
        for (SpeakerService.SegmentOccurrence occ : occurrences) {
            if (occ.paragraph() >= currentParagraph) {
                continue;
            }
            Speaker speaker = speakersByUuid.get(occ.segment().getUuid());
            if (speaker != null) {
                history.add(speaker);
            }
        }
        return history;
    }

    /**
     * Predicts the speaker for a new segment at the caret.
     * <p>
     * Uses the speaker history before the caret and looks for a repeating
     * pattern of length L so that the last L-1 speakers match the same
     * window one cycle earlier. The predicted speaker is then the entry L
     * positions from the end of history (continuing the detected cycle).
     * Longer detected cycles take priority. If no cycle of length &ge;2 is
     * found, the method falls back to cycling through
     * {@code allSpeakersInTranscript} starting from the last known speaker.
     *
     * @param history                 speakers of segments strictly before the caret
     * @param allSpeakersInTranscript all speakers defined in the current transcript
     * @return the predicted speaker, or {@code null} if the transcript has no speakers
     */
    Speaker predictNextSpeaker(List<Speaker> history, List<Speaker> allSpeakersInTranscript) {
        if (allSpeakersInTranscript == null || allSpeakersInTranscript.isEmpty()) {
            return null;
        }
        if (history == null || history.isEmpty()) {
            // No prior context: fall back to the first defined speaker
            return allSpeakersInTranscript.getFirst();
        }

        // Scan cycle lengths from longest to shortest so longer patterns take priority.
        // At least MIN_PATTERN_LENGTH lengths are tried, and a length L needs 2*L - 1
        // history entries so the last L-1 of them can be compared with the previous cycle.
        int maxL = Math.max(MIN_PATTERN_LENGTH, allSpeakersInTranscript.size());
        // Example with three speakers: maxL is max(5, 3) = 5. For history A,B,A,B,A and L=2 the
        // last entry A equals the one two earlier, so history[size-2] = B is predicted.
        for (int L = maxL; L >= 2; L--) {
            // A cycle of length L needs 2*L-1 entries, e.g. L=5 needs 9; shorter histories only
            // try smaller L.
            if (history.size() < 2 * L - 1) {
                continue;
            }
            // Check if history[size-L+1 .. size-1] == history[size-2L+1 .. size-L-1]
            boolean matches = true;
            for (int i = 0; i < L - 1; i++) {
                Speaker recent = history.get(history.size() - 1 - i);
                Speaker oneCycleEarlier = history.get(history.size() - 1 - i - L);
                if (!Objects.equals(recent, oneCycleEarlier)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                // The speaker L positions from the end of history continues the cycle.
                // Only trust it if it belongs to the current transcript.
                Speaker predicted = history.get(history.size() - L);
                // A matched cycle whose predicted speaker is no longer defined is ignored and
                // shorter cycles are tried.
                if (allSpeakersInTranscript.contains(predicted)) {
                    return predicted;
                }
            }
        }

        // Fallback: cycle through defined speakers after the last known one
        Speaker lastSpeaker = history.get(history.size() - 1);
        int lastIdx = allSpeakersInTranscript.indexOf(lastSpeaker);
        if (lastIdx == -1) {
            // Last speaker not defined in the current transcript — restart from first
            return allSpeakersInTranscript.getFirst();
        }
        // The modulo wraps the last defined speaker back to the first, e.g. index 2 of 3 gives
        // index 0.
        int nextIdx = (lastIdx + 1) % allSpeakersInTranscript.size();
        return allSpeakersInTranscript.get(nextIdx);
    }

    private void showSpeakerTutorial() {
        if (!configurationService.getConfiguration().getSeenTutorials().contains("ChangeOfSpeaker")) {
            // The tutorial is shown after a 200 ms delay and is marked as seen, and saved, only
            // once it emits its first event.
            FxTimer.runLater(Duration.ofMillis(200), () -> tutorialService.show(changeOfSpeakerTutorial).subscribeForOne(ignored -> {
                configurationService.getConfiguration().getSeenTutorials().add("ChangeOfSpeaker");
                configurationService.save();
            }));
        }
    }

    public void registerTranscriptKeyCombinationSubstitution() {
        // The previous substitution map is removed first so repeated calls do not stack handlers
        // for the same keys.
        Nodes.removeInputMap(transcriptTextArea, transcriptKeyCombinationInputMap);

        keyCombinationSubstitutionService.initKeyCombinations();
        if (configurationService.getConfiguration().isAutoCorrectionActive()) {
            keyCombinationSubstitutionService.initAutoCorrection();
        } else {
            keyCombinationSubstitutionService.disableAutoCorrection();
        }
        ArrayList<InputMap<Event>> maps = new ArrayList<>();
        transcriptService.getCurrentTranscript().getKeyCombinationFields().forEach((keyCombination, replacement) -> {
            keyCombination = KeyCombinationTextField.replaceSpecificByPlatformIndependent(keyCombination);
            // Character combinations are skipped here; only key-code combinations get a consuming
            // handler.
            if (!(KeyCombination.valueOf(keyCombination) instanceof KeyCharacterCombination)) {
                maps.add(InputMap.consume(EventPattern.keyPressed(KeyCombination.valueOf(keyCombination)),
                        keyEvent -> {
                            // Without a selection the replacement is inserted at the caret;
                            // otherwise it overwrites the selection.
                            if (transcriptTextArea.getSelection().getLength() == 0) {
                                transcriptTextArea.insertText(transcriptTextArea.getCaretPosition(), replacement);
                            } else {
                                transcriptTextArea.replaceSelection(replacement);
                            }
                            transcriptTextArea.requestFollowCaret();
                        }));
            }
        });
        @SuppressWarnings("unchecked") InputMap<? extends Event>[] array = maps.toArray(new InputMap[0]);
        transcriptKeyCombinationInputMap = InputMap.sequence(array);
        Nodes.addInputMap(transcriptTextArea, transcriptKeyCombinationInputMap);
    }

}
