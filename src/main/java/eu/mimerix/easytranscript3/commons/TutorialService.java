/*
 * Runs guided tutorials in a modal and dims every window involved with a highlight backdrop.
 * showDialog loads the modal, handles the first step directly, then listens to the modal's current
 * step index and current section. Each change is turned into an old step, a new step and a
 * direction. It then runs the steps' flow-control hooks, moves the modal to the window that holds
 * the highlighted node, and refreshes that window's backdrop. The owner, the modal and the
 * backdrop map are fields shared by every call, so one tutorial is handled at a time; the first
 * closing event tears everything down.
 */
package eu.mimerix.easytranscript3.commons;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.fx.FXUiService;
import eu.mimerix.easytranscript3.commons.fx.HighlightPane;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETTutorialModal;
import eu.mimerix.easytranscript3.commons.fx.alerts.TutorialEvent;
import eu.mimerix.easytranscript3.commons.tutorials.Tutorial;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.Highlight;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialSection;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialStep;
import eu.mimerix.easytranscript3.service.MessageService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxWeaver;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;
import org.reactfx.Change;
import org.reactfx.EventSource;
import org.reactfx.EventStream;
import org.reactfx.EventStreams;
import org.reactfx.Subscription;
import org.reactfx.util.Either;
import org.reactfx.util.FxTimer;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TutorialService {

    /**
     * Change subscriptions on the modal's step and section; each is unsubscribed when the tutorial
     * closes.
     */
    private final List<Subscription> subscriptions = new ArrayList<>();

    private final FXUiService fxUiService;
    private final ApplicationContext applicationContext;

    private final MessageService messageService;

    private final FxWeaver fxWeaver;
    private final GuiStateService guiStateService;
    /**
     * Holds one HighlightPane per window, each added as a child of that window's root Pane. It is
     * pruned to the owner and its parent windows after every step, and emptied on close.
     */
    Map<Window, HighlightPane> highlightPaneMap = new HashMap<>();

    /**
     * The window the modal is attached to; updateBackdrop reads it, so it must be set before any
     * step is shown.
     */
    private Window owner;

    private ETTutorialModal etTutorialModal;

    public EventStream<TutorialEvent> show(Tutorial tutorial) {
        return showDialog(tutorial);
    }

    /**
     * Tutorials are looked up in the Spring context, so a class passed here must be a registered
     * bean.
     */
    public <T extends Tutorial> T getTutorialBean(Class<T> tutorialClass) {
        return applicationContext.getBean(tutorialClass);
    }

    public <T extends Tutorial> EventStream<TutorialEvent> show(Class<T> tutorialClass) {
        return show(getTutorialBean(tutorialClass));
    }

    public EventStream<TutorialEvent> showPopup(TutorialStep step) {

        // The step's own content is changed: a missing or blank button label is replaced with the
        // localized "general.alright" text before the popup is built.
        if (step.getContent().getNextButtonText() == null || step.getContent().getNextButtonText().isBlank()) {
            step.getContent().setNextButtonText(messageService.getLocaleBundle().getString("general.alright"));
        }

        // Wraps the single step in a one-section tutorial marked as a popup.
        return showDialog(new Tutorial() {
            @Override
            public boolean isPopup() {
                return true;
            }

            @Override
            public TutorialSection get() {
                return new TutorialSection(step);
            }
        });
    }

    public EventStream<TutorialEvent> showDialog(Tutorial tutorial) {
        var startSection = tutorial.get();


        // A tutorial with nothing to show returns a stream made by createErrorEventSource and
        // opens no modal.
        if (startSection == null || startSection.getSteps().isEmpty()) {
            return createErrorEventSource();
        }

        if (startSection.getCondition() != null) {
            log.error("The first section of a tutorial must be unconditional.");
            return createErrorEventSource();
        }

        // The first step's highlight decides the starting window: the node's own window, or the
        // main stage when no node can be highlighted.
        owner = getHighlightOwner(startSection.getSteps().getFirst().getHighlight());

        FxControllerAndView<ETTutorialModal, VBox> view = fxWeaver.load(ETTutorialModal.class, messageService.getLocaleBundle());

        etTutorialModal = view.getController();
        // The modal must be prepared before the first step is handled, because
        // handleStepIndexChange calls isShowing, show and changeOwner on it.
        etTutorialModal.prepareAndShow(owner, startSection, tutorial.isPopup());


        // The first step produces no change event, so it is handled here as a forward move from no
        // step. This has no old step, so no after-hooks run.
        handleStepIndexChange(new ImmutableTriple<>(null, startSection.getSteps().getFirst(), true));
        // Index and section changes are merged into one stream of Either values. Each one is
        // handled later on the FX thread through Platform.runLater.
        subscriptions.add(
                EventStreams.changesOf(etTutorialModal.getCurrentStep()).or(EventStreams.changesOf(etTutorialModal.getCurrentSection()))
                        .subscribe(change -> Platform.runLater(() -> handleStepIndexChange(getChangedSteps(change)))));

        // Cleanup runs on the first closing event only.
        etTutorialModal.getClosingEvents().subscribeForOne(closingEvent -> {
            close(closingEvent, tutorial);
        });

        return etTutorialModal.getClosingEvents();
    }

    /**
     * The tutorial's onEvent hook runs first, then the backdrops are removed from every window and
     * the step listeners are dropped.
     */
    private void close(TutorialEvent tutorialEvent, Tutorial tutorial) {
        tutorial.onEvent(tutorialEvent);
        removeBackdrops();
        subscriptions.forEach(Subscription::unsubscribe);
    }

    @NotNull
    private EventSource<TutorialEvent> createErrorEventSource() {
        EventSource<TutorialEvent> eventSource = new EventSource<>();
        eventSource.push(TutorialEvent.ERROR);
        return eventSource;
    }

    /**
     * Keeps the modal's owner and the field in step, so the next updateBackdrop works on the new
     * window.
     */
    private void changeOwner(Window owner) {
        etTutorialModal.changeOwner(owner);
        this.owner = owner;
    }

    /**
     * For a move from step 2 to step 3, this runs step 2's afterNext. Then it runs step 3's
     * beforeShow and shows step 3, after its waitBeforeShow delay if it has one. Either step may
     * be null when an index falls outside the section.
     */
    private void handleStepIndexChange(Triple<TutorialStep, TutorialStep, Boolean> idChange) {

        TutorialStep oldStep = idChange.getLeft();
        TutorialStep newStep = idChange.getMiddle();
        boolean jumpedForward = idChange.getRight();
        if (oldStep != null && oldStep.getFlowControl() != null) {
            var r = jumpedForward ? oldStep.getFlowControl().getAfterNext() : oldStep.getFlowControl().getAfterBack();
            callSafely(r);
        }

        if (newStep != null) {

            // A null duration means the step is shown at once, in the same call.
            Duration duration = null;
            if (newStep.getFlowControl() != null) {
                callSafely(newStep.getFlowControl().getBeforeShow());
                duration = newStep.getFlowControl().getWaitBeforeShow();
            }

            // Deferred as a Runnable so the FxTimer delay can hold back the window switch, the
            // backdrop and showing the modal, while beforeShow has already run.
            Runnable show = () -> {
                // The owner is checked again when the step is shown, because the highlighted node
                // may sit in another window, such as a dialog.
                if (owner != getHighlightOwner(newStep.getHighlight())) {
                    changeOwner(getHighlightOwner(newStep.getHighlight()));
                }

                updateBackdrop(newStep.getHighlight());

                if (!etTutorialModal.isShowing()) {
                    etTutorialModal.show();
                }
            };

            if (duration != null) {
                FxTimer.runLater(duration, show);
            } else {
                show.run();
            }

        }

    }

    /**
     * Turns a modal change into a triple of old step, new step and whether the move was forward.
     * Left values are index changes inside the current section, and right values are section
     * switches.
     */
    private Triple<TutorialStep, TutorialStep, Boolean> getChangedSteps(Either<Change<Number>, Change<TutorialSection>> idChange) {
        TutorialStep oldStep = null;
        TutorialStep newStep = null;
        var jumpedForward = false;

        if (idChange.isLeft()) {
            int oldId = idChange.getLeft().getOldValue().intValue();
            int newId = idChange.getLeft().getNewValue().intValue();

            List<TutorialStep> steps = etTutorialModal.getCurrentSection().get().getSteps();

            // Indices outside the current section's steps leave that step null; for example, an
            // old index of -1 gives no old step.
            if (oldId >= 0 && oldId < steps.size()) {
                oldStep = steps.get(oldId);
            }

            if (newId >= 0 && newId < steps.size()) {
                newStep = steps.get(newId);
            }
            // A move from index 1 to 2 counts as forward and a move from 2 to 1 as back; equal
            // indices count as back.
            jumpedForward = newId > oldId;
        } else if (idChange.isRight()) {
            TutorialSection previousSection = idChange.getRight().getOldValue();
            TutorialSection newSection = idChange.getRight().getNewValue();

            // Zero is the first step; unless the section is the one we came from (the modal links
            // each section to the one it was entered from), it was a forward jump
            jumpedForward = etTutorialModal.getCurrentStep().get() == 0
                    && previousSection.getPreviousSection() != newSection;

            if (jumpedForward) {
                oldStep = previousSection.getSteps().getLast();
                newStep = newSection.getSteps().getFirst();
            } else {
                // A backwards jump into the last step of the new section
                oldStep = previousSection.getSteps().getFirst();
                newStep = newSection.getSteps().getLast();
            }
        }

        return new ImmutableTriple<>(oldStep, newStep, jumpedForward);
    }

    private void callSafely(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * A highlight that passes isNodeHighlightable is owned by its node's scene window; every other
     * highlight, including null, belongs to the main stage.
     */
    private Window getHighlightOwner(Highlight highlight) {
        if (Highlight.isNodeHighlightable(highlight)) {
            return highlight.getNode().get().getScene().getWindow();
        } else {
            return guiStateService.getMainStage();
        }
    }

    /**
     * Each pane is removed from its window's root, which is cast to Pane, before the map is
     * emptied.
     */
    private void removeBackdrops() {

        highlightPaneMap.forEach((window, pane) -> {
            ((Pane) window.getScene().getRoot()).getChildren().remove(pane);
        });
        highlightPaneMap.clear();
    }

    /**
     * A null highlight still dims the owner window, with no node cut out. A highlight with
     * showBackdrop off removes every pane, including those on parent windows.
     */
    private void updateBackdrop(Highlight highlight) {
        Node root = owner.getScene().getRoot();
        Node highlightNode = null;

        if (highlight != null) {
            if (!highlight.isShowBackdrop()) {
                removeUnneededHighlightPanes();
                return;
            }
            if (Highlight.isNodeHighlightable(highlight)) {
                highlightNode = highlight.getNode().get();
                scrollNodeIntoView(highlightNode);
            }
        }

        // An existing pane is reused: its transform rectangle is reset to null when the highlight
        // has no transformation, so an earlier step's rectangle does not stay.
        if (highlightPaneMap.containsKey(owner)) {
            HighlightPane highlightPane = highlightPaneMap.get(owner);

            if (highlight != null && highlight.getTransformation() != null) {
                highlightPane.setHighlightTransformRectangle(highlight.getTransformation().get());
            } else {
                highlightPane.setHighlightTransformRectangle(null);
            }

            highlightPane.updateHighlightedNode(highlightNode);
        } else {


            // A new pane is only put into the map after it has been added to the root, and parent
            // windows are dimmed as well.
            final var highlightPane = new HighlightPane(root, highlightNode);
            if (highlight != null && highlight.getTransformation() != null) {
                highlightPane.setHighlightTransformRectangle(highlight.getTransformation().get());
            }
            ((Pane) root.getScene().getRoot()).getChildren().add(highlightPane);
            highlightPaneMap.put(owner, highlightPane);

            addBackdropToParentWindows(owner);
        }
        // Drops panes on windows outside the owner's parent chain, for example a dialog left
        // behind by an earlier step.
        removeUnneededHighlightPanes(owner);
    }

    private void scrollNodeIntoView(Node highlightNode) {
        Node parent = highlightNode;
        // Walks up the scene graph and stops at the first ScrollPane or at the topmost node.
        while (parent.getParent() != null && !(parent instanceof ScrollPane)) {
            parent = parent.getParent();
        }

        // The node-identity check skips centering when the highlighted node is itself a
        // ScrollPane, since the loop stops on it at once.
        if (parent instanceof ScrollPane scrollPane && parent != highlightNode) {
            fxUiService.centerNodeInScrollPane(scrollPane, highlightNode);
        }
    }

    /**
     * The set holds the given window and every window reached through getParentWindow until it
     * returns null.
     */
    private void removeUnneededHighlightPanes(Window window) {

        Set<Window> neededWindows = new HashSet<>();
        neededWindows.add(window);
        while ((window = fxUiService.getParentWindow(window)) != null) {
            neededWindows.add(window);
        }

        // The panes to drop are collected into a separate map first, so the backdrop map is not
        // changed while its entries are streamed.
        Map<Window, HighlightPane> toBeRemoved = highlightPaneMap.entrySet().stream()
                .filter(entry -> !neededWindows.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        toBeRemoved.forEach((w, pane) -> {
            ((Pane) w.getScene().getRoot()).getChildren().remove(pane);
        });

        highlightPaneMap.entrySet().removeAll(toBeRemoved.entrySet());
    }

    /**
     * Same effect as removeBackdrops: every pane leaves its window and the map is cleared.
     */
    private void removeUnneededHighlightPanes() {
        highlightPaneMap.forEach((w, pane) -> {
            ((Pane) w.getScene().getRoot()).getChildren().remove(pane);
        });

        highlightPaneMap.clear();
    }

    /**
     * Each parent window is fully dimmed: an existing pane loses its highlighted node, and a
     * missing one is created with no node.
     */
    private void addBackdropToParentWindows(Window window) {
        while ((window = fxUiService.getParentWindow(window)) != null) {

            if (highlightPaneMap.containsKey(window)) {
                HighlightPane parentBackdropPane = highlightPaneMap.get(window);
                parentBackdropPane.updateHighlightedNode(null);
            } else {
                var parentBackdropPane = new HighlightPane(window.getScene().getRoot());
                ((Pane) window.getScene().getRoot()).getChildren().add(parentBackdropPane);

                highlightPaneMap.put(window, parentBackdropPane);
            }

        }
    }
}
