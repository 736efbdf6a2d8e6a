/*
 * Runs a find-and-replace bar over the transcript editor and keeps it in step with edits and
 * scrolling. Opening the bar through the searchbarService's open property runs a search and
 * subscribes to text edits and viewport changes; close cancels those subscriptions. Each search
 * reads the editor text, search options and anchor on the FX thread, then computes text and
 * speaker-tag hits in a background Service. applySearchResult writes them into the
 * searchbarService's shared hit list and active index, which find, replace and highlighting all
 * read. The searchResultsReady flag gates replacing, so offsets are only used while they still
 * match the text.
 */
package eu.mimerix.easytranscript3.mvc.main.menubar.searchbar;

import com.jfoenix.controls.JFXTextField;

import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.controls.jfoenix.JFXTextFieldSkin;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.ZoomService;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.IndexRange;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.Strings;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.IndexedCheckModel;
import org.fxmisc.richtext.MultiChangeBuilder;
import org.fxmisc.richtext.SelectionImpl;
import org.reactfx.EventStreams;
import org.reactfx.Subscription;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@FxmlView("search.fxml")
@Component
@Lazy
@Slf4j
@RequiredArgsConstructor
public class SearchbarController extends ExtendedController {
    /**
     * Positions of the options in checkComboBox; the items are inserted at exactly these indices,
     * so the check model's indices can be tested with these constants.
     */
    private static final int SEARCH_ONLY_FULL_WORDS = 0;
    private static final int SEARCH_CASE_SENSITIVE = 1;
    private static final int SEARCH_REGEX = 2;

    /**
     * Debounce for typing in the search field and for re-searching after document edits; only the
     * last change in a 500 ms quiet period starts a search.
     */
    private static final Duration SEARCH_DELAY = Duration.ofMillis(500);

    /** Cap on simultaneously painted {@link SelectionImpl}s. Only hits near the current
     * viewport are painted, at most this many.
     */
    private static final int MAX_RENDERED_HIGHLIGHTS = 500;

    /**
     * Painted highlights keyed by the hit they show; a hit that stays near the viewport keeps its
     * existing selection across renders because lookup uses IndexRange equality.
     */
    private final Map<IndexRange, SelectionImpl<ParStyle, AbstractSegment<?>, TextStyle>> renderedSelections = new HashMap<>();

    /**
     * False while a search is pending or after any edit since the last result; replace and
     * replaceAll act only when it is true, so hit offsets match the current text.
     */
    private final BooleanProperty searchResultsReady = new SimpleBooleanProperty(false);
    private final SearchbarService searchbarService;
    private final TranscriptTextArea transcriptTextArea;
    private final SpeakerService speakerService;
    private final ZoomService zoomService;
    @FXML
    private Text currentSearchWord;
    @FXML
    private JFXTextField searchTextField;
    @FXML
    private JFXTextField replaceTextField;
    @FXML
    private HBox inputsHBox;
    @FXML
    private CheckComboBox<String> checkComboBox;
    /**
     * Text-change subscriptions created on each opening of the bar and cancelled in close.
     */
    Subscription plainTextSubscription;
    /**
     * Set by findAll and read when the result arrives, deciding whether the active hit gets
     * selected and its field refocused.
     */
    private boolean focusAfterSucceed;
    /**
     * Set after a single replace so the following search result selects the new active hit; any
     * edit before that result clears it.
     */
    private boolean selectAfterReplace;
    /**
     * Restarting it cancels a running search, so only the latest inputs produce a result.
     */
    private final SearchService searchService = new SearchService();
    /**
     * Null while the bar is closed, so close can tell whether there is anything to cancel.
     */
    private Subscription viewportSubscription;

    void selectRange(TranscriptTextArea textArea, int start, int end) {
        textArea.selectRange(start, end);
        scrollSelectedIntoView(textArea);
    }

    /**
     * Caret following is queued with runLater, so it runs after the current event handling has
     * applied the new selection.
     */
    private void scrollSelectedIntoView(TranscriptTextArea textArea) {
        Platform.runLater(textArea::requestFollowCaret);
    }

    /**
     * The replacement runs inside the editor's runInPreventUndoMerge, then the caret is followed
     * the same way as in selectRange.
     */
    void replaceText(TranscriptTextArea textArea, IndexRange range, String replacementText) {
        transcriptTextArea.runInPreventUndoMerge(() -> textArea.replaceText(range, replacementText));
        scrollSelectedIntoView(textArea);
    }

    @Override
    public void reset() {

    }

    @Override
    public void initializeController() {
        // Set style sheets on the scene
        getThemeService().setStyleSheets(getStage().getScene());

        // Show / hide search bar
        searchbarService.getSearchBarOpenedProperty().addListener((observable, wasOpen, isOpen) -> {
            // Setting managed as well as visible means a hidden bar takes no layout space.
            root.setVisible(isOpen);
            root.setManaged(isOpen);
            // Only a closed-to-open change subscribes, so each opening creates one set of
            // subscriptions, which close cancels.
            if (!wasOpen && isOpen) {
                searchTextField.requestFocus();
                findAll();
                // Edits in the editor re-run the search without focus, so typing in the transcript
                // does not pull focus into the bar.
                var debouncedResearch = transcriptTextArea.plainTextChanges().successionEnds(SEARCH_DELAY).subscribe(ignore -> findAll(false));
                // Fires on every edit, before the debounced search, because stored hit offsets are
                // stale from the first changed character.
                var invalidateOnEdit = transcriptTextArea.plainTextChanges().subscribe(ignore -> {
                    searchResultsReady.set(false);
                    selectAfterReplace = false;
                });
                // Combined so close can cancel both with one call.
                plainTextSubscription = debouncedResearch.and(invalidateOnEdit);

                // Re-render highlights with debounce on viewport / size / zoom changes.
                var scrolls = EventStreams.changesOf(transcriptTextArea.estimatedScrollYProperty())
                        .successionEnds(Duration.ofMillis(40))
                        .subscribe(change -> renderVisibleHighlights());
                // Each viewport source is debounced by 40 ms so fast scrolling or resizing
                // repaints once it settles.
                var heights = EventStreams.changesOf(transcriptTextArea.heightProperty())
                        .successionEnds(Duration.ofMillis(40))
                        .subscribe(change -> renderVisibleHighlights());
                var zoom = EventStreams.changesOf(zoomService.getZoomLevel())
                        .successionEnds(Duration.ofMillis(40))
                        .subscribe(change -> renderVisibleHighlights());
                // Re-render when the view jumps to a speaker.
                var speakers = EventStreams.changesOf(speakerService.getSpeakerJumpedProperty())
                        .successionEnds(Duration.ofMillis(40))
                        .subscribe(change -> renderVisibleHighlights());
                // Combined so close cancels all four viewport streams together.
                viewportSubscription = scrolls.and(heights).and(zoom).and(speakers);
            }
        });

        // Handle input fields
        searchTextField = new JFXTextField();
        // The field is set up here and added to inputsHBox below; its skin is set before the
        // prompt text and sizes.
        searchTextField.setSkin(new JFXTextFieldSkin<>(searchTextField));
        searchTextField.setPromptText(getMessageService().getLocaleBundle().getString("mainScreen.search"));
        searchTextField.setMinWidth(0);
        searchTextField.setPrefWidth(50);
        // Typing is debounced and then searches with focus, so the first hit after the caret gets
        // selected.
        EventStreams.changesOf(searchTextField.textProperty()).successionEnds(SEARCH_DELAY).subscribe(ignore -> findAll());
        // Enter in the search field steps to the next hit.
        searchTextField.setOnAction(event -> findNext(false));

        replaceTextField = new JFXTextField();
        replaceTextField.setPromptText(getMessageService().getLocaleBundle().getString("mainScreen.replace"));
        replaceTextField.setSkin(new JFXTextFieldSkin<>(replaceTextField));
        replaceTextField.setMinWidth(0);
        replaceTextField.setPrefWidth(50);

        // Enter in the replace field replaces the active hit.
        replaceTextField.setOnAction(event -> replace());

        HBox.setHgrow(searchTextField, Priority.ALWAYS);
        HBox.setHgrow(replaceTextField, Priority.ALWAYS);
        // A minimum width of zero plus ALWAYS grow lets both fields share the free width and
        // shrink when it is narrow.
        inputsHBox.getChildren().addAll(searchTextField, replaceTextField);

        // Handle checkbox
        initializeOptionsCheckComboBox();

        // Initialize the background search service. This handles all heavy search work, such as
        // collecting results and updating UI.
        initializeSearchService();
    }

    private void initializeOptionsCheckComboBox() {
        ObservableList<String> strings = FXCollections.observableArrayList();
        strings.add(SEARCH_ONLY_FULL_WORDS, getMessageService().getLocaleBundle().getString("mainScreen.onlyFullWords"));
        strings.add(SEARCH_CASE_SENSITIVE, getMessageService().getLocaleBundle().getString("mainScreen.caseSensitive"));
        strings.add(SEARCH_REGEX, getMessageService().getLocaleBundle().getString("mainScreen.regex"));
        // Adding the items in constant order keeps their indices equal to SEARCH_ONLY_FULL_WORDS,
        // SEARCH_CASE_SENSITIVE and SEARCH_REGEX.
        checkComboBox.getItems().addAll(strings);
        checkComboBox.setTitle(getMessageService().getLocaleBundle().getString("mainScreen.searchOptions"));
        // The empty-state style class is set at start because no option is checked yet; the
        // listener below adds or removes it.
        checkComboBox.getStyleClass().add("combo-box-empty");
        IndexedCheckModel<String> checkModel = checkComboBox.getCheckModel();
        // Checking regex clears full-words, and the other way round, so at most one
        // of the two stays checked. Each clearCheck fires the other listener, but that listener
        // acts only when its option becomes checked.
        EventStreams.changesOf(checkComboBox.getItemBooleanProperty(SEARCH_REGEX)).filter(change -> Boolean.TRUE.equals(change.getNewValue())).subscribe(ignore -> checkComboBox.getCheckModel().clearCheck(SEARCH_ONLY_FULL_WORDS));
        EventStreams.changesOf(checkComboBox.getItemBooleanProperty(SEARCH_ONLY_FULL_WORDS)).filter(change -> Boolean.TRUE.equals(change.getNewValue())).subscribe(ignore -> checkComboBox.getCheckModel().clearCheck(SEARCH_REGEX));
        // Any change of the checked options updates the title and re-runs the search; with two
        // options checked the title reads "(2) " and then both item texts joined by a comma.
        checkModel.getCheckedIndices().addListener((ListChangeListener<Integer>) change -> {
            int n = checkModel.getCheckedItems().size();
            if (n == 0) {
                checkComboBox.getStyleClass().add("combo-box-empty");
                checkComboBox.setTitle(getMessageService().getLocaleBundle().getString("mainScreen.searchOptions"));
            } else {
                checkComboBox.getStyleClass().remove("combo-box-empty");
                checkComboBox.setTitle("(%d) %s".formatted(n, String.join(", ", checkModel.getCheckedItems())));
            }
            findAll();
        });
    }

    /**
     * Service handlers run on the FX thread: starting clears readiness, success applies the
     * result, failure logs and sets readiness back to true while keeping the previous hits.
     */
    private void initializeSearchService() {
        searchService.setOnRunning(event -> searchResultsReady.set(false));
        searchService.setOnSucceeded(event -> applySearchResult(searchService.getValue()));
        searchService.setOnFailed(event -> {
            log.error("SearchService has failed.", searchService.getException());
            searchResultsReady.set(true);
        });
    }

    /**
     * Expects the bar to have been opened at least once, since plainTextSubscription is
     * unsubscribed without a null check.
     */
    public void close() {
        log.debug("Closing search bar ...");
        clearHits();
        clearHighlights();
        plainTextSubscription.unsubscribe();
        if (viewportSubscription != null) {
            viewportSubscription.unsubscribe();
            viewportSubscription = null;
        }
        searchbarService.close();
    }

    public void findAll() {
        findAll(true);
    }

    /**
     * restart cancels any running search; the new task reads the current inputs when it is
     * created.
     */
    public void findAll(boolean focusAfterSucceed) {
        this.focusAfterSucceed = focusAfterSucceed;
        searchService.restart();
    }

    public void clearHighlights() {
        if (renderedSelections.isEmpty()) {
            return;
        }
        log.debug("Clearing {} highlights...", renderedSelections.size());
        renderedSelections.values().forEach(this::disposeSelection);
        renderedSelections.clear();
    }

    /**
     * Deselects, detaches from the editor, then disposes, so the editor no longer holds a
     * selection that has been disposed.
     */
    private void disposeSelection(SelectionImpl<ParStyle, AbstractSegment<?>, TextStyle> selection) {
        selection.deselect();
        transcriptTextArea.removeSelection(selection);
        selection.dispose();
    }

    /**
     * Index -1 marks no active hit; the selection is not touched here.
     */
    private void clearHits() {
        searchbarService.getHits().clear();
        setActiveHitIndex(-1, false);
    }

    /**
     * Wraps to the last hit; from index 0 of 5 hits, or from -1, the result is index 4.
     */
    public void findPrevious() {
        if (searchbarService.getHits().isEmpty()) {
            return;
        }
        int previous = searchbarService.getActiveHitIndex() - 1;
        if (previous < 0) {
            previous = searchbarService.getHits().size() - 1;
        }
        setActiveHitIndex(previous, true);
    }

    /**
     * With previousWasReplaced the index stays put; otherwise it advances and wraps, so index 4 of
     * 5 goes to 0 and -1 goes to 0.
     */
    public void findNext(boolean previousWasReplaced) {
        if (searchbarService.getHits().isEmpty()) {
            return;
        }
        int next = searchbarService.getActiveHitIndex() + (previousWasReplaced ? 0 : 1);
        if (next >= searchbarService.getHits().size()) {
            next = 0;
        }
        setActiveHitIndex(next, true);
    }

    public void findNext() {
        findNext(false);
    }

    /**
     * Updates the counter text on every change; the editor selection only moves when
     * selectActiveHit is requested.
     */
    private void setActiveHitIndex(int index, boolean selectActiveHit) {
        searchbarService.setActiveHitIndex(index);
        updateCurrentSearchWord();
        if (selectActiveHit) {
            selectActiveHit();
        }
    }

    /**
     * With no active hit the selection collapses to the caret instead of showing a stale range.
     */
    private void selectActiveHit() {
        if (searchbarService.getActiveHitIndex() < 0) {
            // No active hit. Disable selection by collapsing.
            int caret = transcriptTextArea.getCaretPosition();
            transcriptTextArea.selectRange(caret, caret);
            return;
        }
        // The focused field is noted before selecting, and focus goes back to it afterwards, so
        // typing continues in the bar; the search field is used unless the replace field has
        // focus.
        JFXTextField focused = replaceTextField.isFocused() ? replaceTextField : searchTextField;
        var hit = getActiveHit();
        selectRange(transcriptTextArea, hit.getStart(), hit.getEnd());
        focused.requestFocus();
    }

    /**
     * Replaces only the active hit, then re-searches and selects the new active hit when the
     * result arrives.
     */
    public void replace() {
        IndexRange hit = getActiveHit();
        if (hit == null || !searchResultsReady.getValue()) {
            if (hit == null) log.debug("Active hit is null. Cannot replace.");
            if (!searchResultsReady.getValue()) log.debug("Search result is not ready. Cannot replace.");
            return;
        }

        // Readiness is cleared before editing so a second replace cannot reuse the old offsets
        // before the new search ends.
        searchResultsReady.set(false);
        String replacementText = replaceTextField.getText();
        Pattern p = regexReplacePattern();
        if (p != null) {
            // A null result means the regex replacement failed; readiness is restored and the text
            // is left unchanged.
            replacementText = regexReplace(p, hit, replacementText);
            if (replacementText == null) {
                searchResultsReady.set(true);
                return;
            }
        }
        replaceText(transcriptTextArea, hit, replacementText);

        selectAfterReplace = true; // Select the active hit once the new search has finished
        findAll(true);
    }

    /**
     * Applies every replacement in one multi-change built from the current hit offsets, which
     * still match the text because readiness is required.
     */
    public void replaceAll() {
        // Do nothing if no search results exist or the last search has not finished.
        if (searchbarService.getHits().isEmpty() || !searchResultsReady.getValue()) {
            return;
        }

        String replacementText = replaceTextField.getText();
        Pattern p = regexReplacePattern();
        // If any regex replacement fails, the method returns before the commit, so no hit is
        // replaced.
        MultiChangeBuilder<?, ?, ?> multiChangeBuilder = transcriptTextArea.createMultiChange(searchbarService.getHits().size());
        for (IndexRange hit : searchbarService.getHits()) {
            String replacement = replacementText;
            if (p != null) {
                replacement = regexReplace(p, hit, replacementText);
                if (replacement == null) {
                    return;
                }
            }
            multiChangeBuilder.replaceText(hit.getStart(), hit.getEnd(), replacement);
        }
        // The commit changes the text, which clears readiness through the edit subscription and
        // schedules a debounced re-search.
        transcriptTextArea.commitMultiChange(multiChangeBuilder);
        transcriptTextArea.requestFocus();
    }

    /**
     * Null when the active index is -1; otherwise the index is used directly into the shared hit
     * list.
     */
    IndexRange getActiveHit() {
        return searchbarService.getActiveHitIndex() >= 0 ? searchbarService.getHits().get(searchbarService.getActiveHitIndex()) : null;
    }

    /**
     * A pattern is returned only when regex search is on and the replacement holds a '$' or
     * backslash; in every other case the replacement text is inserted as typed. Case-insensitivity
     * is added the same way as in the search.
     */
    private Pattern regexReplacePattern() {
        if (!checkComboBox.getCheckModel().isChecked(SEARCH_REGEX)) {
            return null;
        }
        String replacement = replaceTextField.getText();
        if (replacement.indexOf('$') >= 0 || replacement.indexOf('\\') >= 0) {
            String search = searchTextField.getText();
            String p = checkComboBox.getCheckModel().isChecked(SEARCH_CASE_SENSITIVE) ? search : "(?i)" + search;
            try {
                return Pattern.compile(p);
            } catch (PatternSyntaxException ex) {
                // Invalid search regex. Do nothing here.
                return null;
            }
        }
        return null;
    }

    /**
     * Re-runs the pattern on the hit's text alone so group references resolve against that match;
     * searching "(\w+)-(\w+)" with hit "ab-cd" and replacement "$2-$1" gives "cd-ab". A bad group
     * reference or range returns null.
     */
    private String regexReplace(Pattern search, IndexRange indexRange, String replace) {
        try {
            String text = transcriptTextArea.getText(indexRange.getStart(), indexRange.getEnd());
            return search.matcher(text).replaceFirst(replace); // Should only replace one occurrence.
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            log.error("", ex);
            // Invalid replacement or range. Do nothing here.
            return null;
        }
    }

    /**
     * Shows the one-based position and total, e.g. active index 2 of 10 hits gives "3 / 10"; with
     * index -1 it gives "0 / 10".
     */
    private void updateCurrentSearchWord() {
        if (searchTextField.getText().isEmpty()) {
            currentSearchWord.setText("");
        } else {
            currentSearchWord.setText(MessageFormat.format(
                    "{0} / {1}",
                    searchbarService.getActiveHitIndex() + 1,
                    searchbarService.getHits().size())
            );
        }
    }

    /** Converts speaker-tag occurrences whose name matches the search text into {@link IndexRange}
     * hits of length one at the speaker's position.
     *
     * <p>An invalid regex yields no speaker hits; otherwise the name is matched with the regex
     * (case-insensitive unless {@code matchCase}) or with a case-sensitive/insensitive plain
     * {@code contains}. */
    static List<IndexRange> speakerHits(List<SpeakerService.SpeakerOccurrence> speakers,
                                        String findSearchText, boolean matchCase, boolean regex) {
        // An empty search text or no speakers yields no hits before any pattern is built.
        if (speakers == null || speakers.isEmpty() || findSearchText.isEmpty()) {
            return List.of();
        }
        Pattern pattern = null;
        if (regex) {
            try {
                // Mirrors the text search: "(?i)" is prepended unless case must match.
                pattern = Pattern.compile(matchCase ? findSearchText : "(?i)" + findSearchText);
            } catch (PatternSyntaxException ex) {
                return List.of();
            }
        }
        List<IndexRange> hits = new ArrayList<>();
        for (SpeakerService.SpeakerOccurrence speaker : speakers) {
            String name = speaker.name();
            boolean matches;
            if (pattern != null) {
                // find, not matches, so a pattern matching any part of the name counts.
                matches = pattern.matcher(name).find();
            } else {
                matches = matchCase
                        ? name.contains(findSearchText)
                        : Strings.CI.indexOf(name, findSearchText) >= 0;
            }
            if (matches) {
                // Each matching speaker contributes a range of one character at its tag position.
                hits.add(new IndexRange(speaker.position(), speaker.position() + 1));
            }
        }
        return hits;
    }

    /**
     * Runs on the FX thread when a search succeeds.
     */
    private void applySearchResult(SearchResult result) {
        List<IndexRange> hits = searchbarService.getHits();
        // The shared list is refilled in place, so other code holding the same list sees the new
        // hits.
        hits.clear();
        hits.addAll(result.hits());
        log.debug("Applying {} search results.", hits.size());

        // The active index is set without selecting; selection happens below only when requested.
        setActiveHitIndex(result.activeHitIndex(), false);
        searchResultsReady.set(true);

        // Readiness is set before repainting and selecting, so a replace triggered afterwards sees
        // the new hits.
        renderVisibleHighlights();

        // Both flags are cleared after one use, so later re-searches caused by edits do not move
        // the selection.
        if (focusAfterSucceed || selectAfterReplace) {
            selectActiveHit();
            focusAfterSucceed = false;
            selectAfterReplace = false;
        }
    }

    /** Bring the painted highlights into sync with the hits near the visible viewport, so only
     * a bounded number of {@link SelectionImpl}s exist at any time.
     *
     * <p>Diffs against {@link #renderedSelections} instead of clearing and repainting from scratch:
     * on every viewport change we just add what came into view and remove what went out. At most
     * {@link #MAX_RENDERED_HIGHLIGHTS} selections are painted.
     */
    private void renderVisibleHighlights() {
        // Reads the shared hit list, which applySearchResult keeps sorted by start position.
        List<IndexRange> hits = searchbarService.getHits();
        if (hits.isEmpty()) {
            clearHighlights();
            return;
        }

        IndexRange visible = visibleOffsetRange();
        // Without viewport data the first hits, at most 500 of them, are painted instead.
        IndexRange range = visible != null
                ? visibleHitRange(hits, visible.getStart(), visible.getEnd())
                : new IndexRange(0, Math.min(hits.size(), MAX_RENDERED_HIGHLIGHTS));
        int fromIdx = range.getStart();
        // The window is capped from its first hit; a visible index range of 1200 to 2000 is
        // painted as 1200 to 1700.
        int toIdx = Math.min(range.getEnd(), fromIdx + MAX_RENDERED_HIGHLIGHTS);

        // Set lookups make the stale check below constant time per painted highlight.
        Set<IndexRange> targetRanges = new HashSet<>(hits.subList(fromIdx, toIdx));

        // Phase 1: dispose stale highlights — anything not in the new viewport range.
        // Iterator.remove() removes the entry in-place, so this saves us from collecting
        // a separate "stale keys" list and re-iterating it for removal.
        for (Iterator<Map.Entry<IndexRange, SelectionImpl<ParStyle, AbstractSegment<?>, TextStyle>>> it =
                renderedSelections.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            // Highlights whose range is no longer in the target window are detached and disposed.
            if (!targetRanges.contains(entry.getKey())) {
                disposeSelection(entry.getValue());
                it.remove();
            }
        }

        // Phase 2: paint hits that are in view but not yet rendered. Iterate the sublist
        // directly instead of building a separate "to add" list.
        for (int i = fromIdx; i < toIdx; i++) {
            IndexRange r = hits.get(i);
            // Hits already painted keep their selection instead of being recreated.
            if (renderedSelections.containsKey(r)) continue;
            // A random id gives each highlight its own selection name in the editor.
            SelectionImpl<ParStyle, AbstractSegment<?>, TextStyle> s = new SelectionImpl<>(
                    UUID.randomUUID().toString(), transcriptTextArea, r.getStart(), r.getEnd());
            transcriptTextArea.addSelection(s);
            renderedSelections.put(r, s);
        }

        log.debug("Visible highlights: {} shown of {} hits", renderedSelections.size(), hits.size());
    }

    /** Returns the absolute-position range covering the visible paragraphs plus a buffer of one
     * viewport's worth of paragraphs on each side. Returns {@code null} if the visible range
     * cannot be determined so callers can fall back to the top slice.
     */
    private IndexRange visibleOffsetRange() {
        try {
            int totalPars = transcriptTextArea.getParagraphs().size();
            // An empty document has no paragraph positions, so callers fall back to the first
            // hits.
            if (totalPars == 0) return null;
            int firstVisiblePar = transcriptTextArea.firstVisibleParToAllParIndex();
            int lastVisiblePar = transcriptTextArea.lastVisibleParToAllParIndex();
            // A negative first index or reversed range means the visible paragraphs are not known
            // yet.
            if (firstVisiblePar < 0 || lastVisiblePar < firstVisiblePar) return null;
            int viewportPars = Math.max(1, lastVisiblePar - firstVisiblePar + 1);
            int bufferedStart = Math.max(0, firstVisiblePar - viewportPars);
            int bufferedEnd = Math.min(totalPars - 1, lastVisiblePar + viewportPars);
            int startPos = transcriptTextArea.getAbsolutePosition(bufferedStart, 0);
            // The end is the last buffered paragraph's length, so its whole text is included.
            int endPos = transcriptTextArea.getAbsolutePosition(bufferedEnd, transcriptTextArea.getParagraphLength(bufferedEnd));
            return new IndexRange(startPos, endPos);
        } catch (RuntimeException ex) {
            // Visibility data not available. Fall back to top slice.
            log.debug("Could not determine visible viewport for highlighting; falling back.", ex);
            return null;
        }
    }

    /** Maps a visible-position range to a hit-list index range: from the first hit ending after
     * {@code visibleStart} up to (exclusive) the first hit starting at or after {@code visibleEnd}.
     */
    static IndexRange visibleHitRange(List<IndexRange> hits, int visibleStart, int visibleEnd) {
        int n = hits.size();
        // An empty visible span maps to no hits.
        if (n == 0 || visibleEnd <= visibleStart) return new IndexRange(0, 0);
        int from = 0;
        while (from < n && hits.get(from).getEnd() <= visibleStart) from++;
        int to = from;
        while (to < n && hits.get(to).getStart() < visibleEnd) to++;
        return new IndexRange(from, to);
    }

    /**
     * The hits plus the index of the hit to activate, -1 when there are none.
     */
    private record SearchResult(List<IndexRange> hits, int activeHitIndex) {}

    /**
     * createTask runs on the FX thread at each restart and snapshots all inputs; computeHits runs
     * on the worker thread.
     */
    private class SearchService extends Service<SearchResult> {
        /** Snapshot of the speaker-tag positions/names taken on the FX thread. */
        private volatile List<eu.mimerix.easytranscript3.commons.fx.SpeakerService.SpeakerOccurrence> speakerOccurrences = List.of();

        /**
         * anchor is the editor's anchor position when the task was created, used to pick the first
         * active hit.
         */
        SearchResult computeHits(String documentText, String findSearchText, boolean matchCase,
                                 boolean completeWords, boolean regex, int anchor) {
            log.debug("Searching for string {}", findSearchText);
            log.debug("Match case: {}, complete words: {}, regex: {}", matchCase, completeWords, regex);

            // The option listeners already keep regex and full words exclusive; this also covers a
            // search created while both are checked.
            if (regex && completeWords) {
                // Regex search disables search for complete words.
                completeWords = false;
            }

            // An empty search gives no hits and no active hit; this also keeps findNormalResults
            // from looping on an empty needle.
            if (findSearchText.isEmpty()) {
                return new SearchResult(List.of(), -1);
            }

            if (completeWords) {
                // Search for complete words is done as regex search with word boundaries.
                regex = true;
                // The quoted text must not touch a word character on either side, so "cat" matches
                // in "a cat." but not in "cats".
                findSearchText = "(?<!\\w)" + Pattern.quote(findSearchText) + "(?!\\w)";
            }

            // Text hits come out sorted by start; speaker hits are merged below.
            List<IndexRange> hits = new ArrayList<>();
            if (regex) {
                findRegexSearchResults(hits, documentText, findSearchText, matchCase);
            } else {
                findNormalResults(hits, documentText, findSearchText, matchCase);
            }

            // Add matching speaker tags and keep the hits ordered by position.
            List<IndexRange> speakerHits = SearchbarController.speakerHits(speakerOccurrences,
                    findSearchText, matchCase, regex);
            // Speakers receive the search text after the full-word rewrite, so a full-word search
            // also matches names by whole word.
            if (!speakerHits.isEmpty()) {
                hits.addAll(speakerHits);
                // Re-sorting by start keeps the order that visibleHitRange and the anchor search
                // depend on.
                hits.sort(Comparator.comparingInt(IndexRange::getStart));
            }

            if (hits.isEmpty()) {
                return new SearchResult(hits, -1); // Return early to reduce computation
            }

            // Index of the hit ending at the anchor position
            int index = Collections.binarySearch(hits, new IndexRange(anchor, anchor),
                    (r1, r2) -> r1.getEnd() - r2.getStart());
            // If no hit ends exactly at the anchor, binarySearch returns (-(insertion point) - 1).
            if (index < 0) {
                // The comparator compares each hit's end with the anchor, so an exact match is a
                // hit ending at the anchor; otherwise the insertion point is the first hit ending
                // after it. With ends 3, 8, 23 and anchor 10, index 2 is chosen; with anchor 30
                // the point is 3, past the list, so it wraps to 0.
                index = -index - 1;
                if (index >= hits.size()) {
                    // If no hit is positioned after cursor, start searching from the beginning
                    index = 0;
                }
            }
            return new SearchResult(hits, index);
        }

        /**
         * Matches do not overlap, since each scan resumes at the end of the previous hit; "aa" in
         * "aaaa" gives [0,2) and [2,4).
         */
        private void findNormalResults(List<IndexRange> hits, String documentText, String findSearchText, boolean matchCase) {
            log.debug("finding normal search results ...");
            int hit;
            for (int index = 0;
                 (hit = matchCase
                         ? documentText.indexOf(findSearchText, index)
                         : Strings.CI.indexOf(documentText, findSearchText, index)
                 ) >= 0;
                 index = hit + findSearchText.length()) {
                hits.add(new IndexRange(hit, hit + findSearchText.length()));
            }
        }

        /**
         * An invalid pattern is logged and yields no hits instead of failing the task.
         */
        private void findRegexSearchResults(List<IndexRange> hits, String documentText, String findSearchText, boolean matchCase) {
            log.debug("finding regex search results ...");
            String p = matchCase ? findSearchText : "(?i)" + findSearchText;
            try {
                var matcher = Pattern.compile(p).matcher(documentText);
                while (matcher.find()) {
                    // Empty matches are skipped, so "a*" on "bab" yields only [1,2).
                    if (matcher.end() > matcher.start()) {
                        hits.add(new IndexRange(matcher.start(), matcher.end()));
                    }
                }
            } catch (PatternSyntaxException ex) {
                // Invalid search regex. Do nothing here.
                log.error("", ex);
            }
        }

        /**
         * Reading every control here, on the FX thread, means the background task never touches
         * JavaFX nodes.
         */
        @Override
        protected Task<SearchResult> createTask() {
            boolean matchCase = checkComboBox.getCheckModel().isChecked(SEARCH_CASE_SENSITIVE);
            boolean completeWords = checkComboBox.getCheckModel().isChecked(SEARCH_ONLY_FULL_WORDS);
            boolean regex = checkComboBox.getCheckModel().isChecked(SEARCH_REGEX);
            // Read all inputs on the FX thread; the task only works on these values.
            speakerOccurrences = speakerService.getSpeakerOccurrences();
            String documentText = transcriptTextArea.getText();
            String findSearchText = searchTextField.getText();
            int anchor = transcriptTextArea.getAnchor();

            // The task only uses the captured values, so edits made during the search do not reach
            // it; they start another search instead.
            return new Task<>() {
                @Override
                protected SearchResult call() {
                    return computeHits(documentText, findSearchText, matchCase, completeWords, regex, anchor);
                }
            };
        }
    }
}
