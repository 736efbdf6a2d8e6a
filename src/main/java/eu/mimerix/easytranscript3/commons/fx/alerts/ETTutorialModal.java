package eu.mimerix.easytranscript3.commons.fx.alerts;

import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.FXUiService;
import eu.mimerix.easytranscript3.commons.fx.GeometryUtils;
import eu.mimerix.easytranscript3.commons.fx.Placement;
import eu.mimerix.easytranscript3.commons.fx.Position;
import eu.mimerix.easytranscript3.commons.fx.controls.SpacedText;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.Highlight;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialSection;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialStep;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.ThemeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.DoubleFunction;
import java.util.stream.IntStream;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.reactfx.Change;
import org.reactfx.EventSource;
import org.reactfx.EventStream;
import org.reactfx.EventStreams;
import org.reactfx.Guard;
import org.reactfx.Subscription;
import org.reactfx.SuspendableNo;
import org.reactfx.util.Either;
import org.reactfx.value.Val;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Popup or dialog to guide the user through the application.
 * The dialog window has a transparent background if the platform supports transparent windows.
 */
@Component
@Scope("prototype")
@FxmlView("etTutorialModal.fxml")
@Slf4j
public class ETTutorialModal {
    @Getter
    private final SimpleIntegerProperty currentStep = new SimpleIntegerProperty(0);
    @Getter
    private final BooleanProperty isPopup = new SimpleBooleanProperty();
    @Getter
    private final EventSource<TutorialEvent> closingEvents = new EventSource<>();
    @Getter
    private final SimpleObjectProperty<TutorialSection> currentSection = new SimpleObjectProperty<>();
    private final SuspendableNo intentionalClosing = new SuspendableNo();
    private final ThemeService themeService;
    private final MessageService messageService;
    private final FXUiService fxUiService;
    @FXML
    private VBox container;
    @FXML
    private SVGPath arrow;
    @FXML
    private Button nextButton;
    @FXML
    private Button backButton;
    @FXML
    private Label content;
    @FXML
    private SpacedText headline;
    @FXML
    private HBox stepper;
    @FXML
    private VBox root;
    /**
     * Subscription that listens to step and section changes, so that the gui gets updated.
     */
    private Subscription listenerSubscription;
    /**
     * Current subscription that listens to changes of the tutorial position.
     */
    private Subscription currentPositioningSubscription;
    /**
     * Current subscription to listen if the condition for next is fulfilled.
     */
    private Subscription conditionForNextSubscription;
    /**
     * Dialog window of the highlight.
     */
    private Stage stage;
    /**
     * Subscription that listens for closing requests on the owner.
     * Is suppressed while the dialog gets closed intentionally.
     */
    private Subscription closeSubscription;
    /**
     * Padding of the root.
     * Is initialized in initStage() if the window is transparent.
     */
    private int rootPadding = 0;

    /**
     * Creates the dialog.
     */
    public ETTutorialModal(ThemeService themeService, MessageService messageService, FXUiService fxUiService) {
        this.themeService = themeService;
        this.messageService = messageService;
        this.fxUiService = fxUiService;
    }

    public void prepareAndShow(Window owner, TutorialSection startSection, boolean isPopup) {
        this.currentSection.set(startSection);
        this.isPopup.setValue(isPopup);
        final Scene scene = new Scene(this.root);
        this.stage = this.initStage(owner, this, scene);
        this.themeService.setStyleSheets(scene);
        this.backButton.managedProperty().bind(this.backButton.visibleProperty());
        this.stage.setScene(scene);
        this.initStyle(isPopup);
        this.initStepListener();
        // The first dialog update waits for the first change of the showing property, because
        // positioning uses stage width and height, which are only known once the stage is shown.
        EventStreams.changesOf(this.stage.showingProperty())
            .subscribeForOne(c -> this.updateDialog());
        this.stage.show();
    }

    /**
    * Initialize the stage object.
    *
    * @param owner the dialog owner
    * @param modal the dialog object
    * @param scene the scene of the dialog
    */
    @NotNull
    private Stage initStage(@NotNull Window owner, ETTutorialModal modal, Scene scene) {
        final Stage newStage = new Stage();
        newStage.initOwner(owner);
        newStage.initStyle(StageStyle.TRANSPARENT);
        newStage.setResizable(false);
        newStage.setScene(scene);
        newStage.sizeToScene();
        // Closing the owner cancels the tutorial, which pushes CANCELLED and closes this dialog,
        // unless intentionalClosing is suspended at that moment.
        modal.closeSubscription = EventStreams.eventsOf(owner, WindowEvent.WINDOW_CLOSE_REQUEST)
            // suppress closing by highlight owner, if windows is closed intentionally or owner of highlight changes
            .suppressWhen(modal.intentionalClosing)
            .subscribe(closeRequest -> modal.cancel());
        // Transparent windows get a 5 px padding on left, right and bottom so the themed container
        // can draw past its edge; placement and centering subtract rootPadding to compensate.
        if (Platform.isSupported(ConditionalFeature.TRANSPARENT_WINDOW)) {
            newStage.initStyle(StageStyle.TRANSPARENT);
            scene.setFill(Color.TRANSPARENT);
            modal.rootPadding = 5;
            modal.root.setPadding(
                new Insets(0d, modal.rootPadding, modal.rootPadding, modal.rootPadding)
            );
        } else {
            newStage.initStyle(StageStyle.UNDECORATED);
        }
        return newStage;
    }

    /**
     * Gets the lengths of all possible paths from the given sections to the end of the tutorial.
     *
     * @param sections next sections of which the amount of steps are counted and to put in the list of return
     * @param stopWhenBackNotPossible if true, a path ends before the first step that does not allow going back
     * @return list of all possible paths. See function for details.
     */
    private List<Integer> getLengthsOfPossiblePaths(List<TutorialSection> sections, boolean stopWhenBackNotPossible) {
        // Wraps the candidate sections in a synthetic section with no steps, so the recursive
        // overload sees them as next sections and adds zero for the wrapper itself.
        final TutorialSection baseSection = new TutorialSection(null, List.of(), sections, null);
        return this.getLengthsOfPossiblePaths(baseSection, stopWhenBackNotPossible);
    }

    /**
     * Gets the lengths of all possible paths from the given section to the end of the tutorial.
     *
     * @param tutorialSection the section from which the lengths get counted.
     * @param stopWhenBackNotPossible if true, a path ends before the first step that does not allow going back
     * @return list of all possible paths with their lengths.
     */
    private List<Integer> getLengthsOfPossiblePaths(TutorialSection tutorialSection, boolean stopWhenBackNotPossible) {
        int size = 0;
        boolean goingBackNotAllowedFound = false;
        // With stopWhenBackNotPossible, a path is cut before the first step that forbids going
        // back, and the sections after it are not followed either.
        for (final TutorialStep step : tutorialSection.getSteps()) {
            if (
                stopWhenBackNotPossible
                && step.getFlowControl() != null
                && !step.getFlowControl().isGoingBackAllowed()
            ) {
                goingBackNotAllowedFound = true;
                break;
            }
            size++;
        }
        if (
            tutorialSection.getNextSections().isEmpty()
            || (stopWhenBackNotPossible && goingBackNotAllowedFound)
        ) {
            return List.of(size);
        }
        // Returns one length per leaf path, each with this section's counted steps added; for
        // example a section of 2 steps with next sections ending in paths of 3 and 1 yields [5,
        // 3].
        final List<Integer> lengths = new ArrayList<>();
        for (final TutorialSection nextSection : tutorialSection.getNextSections()) {
            final int finalSize = size;
            lengths.addAll(
                this.getLengthsOfPossiblePaths(nextSection, stopWhenBackNotPossible)
                    .stream().map(steps -> steps + finalSize).toList()
            );
        }
        return lengths;
    }

    /**
     * Changes the owner window.
     *
     * @param owner new owner window
     */
    public void changeOwner(Window owner) {
        this.checkIfDialogIsInitialized();
        final Scene scene = this.stage.getScene();
        final boolean visible = this.stage.isShowing();
        // Suspending intentionalClosing keeps the hide() below, and any close request raised while
        // the owner is swapped, from reaching cancel(); the guard is released before
        // updateDialog() runs.
        try (Guard ignored = this.intentionalClosing.suspend()) {
            this.stage.hide();
            this.stage.setScene(null);
            // The previous owner's close subscription is removed before initStage subscribes to
            // the new owner's close requests and overwrites closeSubscription.
            if (this.closeSubscription != null) {
                this.closeSubscription.unsubscribe();
            }
            this.stage = this.initStage(owner, this, scene);
            if (visible) {
                this.show();
            }
        }
        this.updateDialog();
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        this.checkIfDialogIsInitialized();
        this.stage.show();
    }

    public boolean isShowing() {
        this.checkIfDialogIsInitialized();
        return this.stage.isShowing();
    }

    public void back() {
        this.checkIfDialogIsInitialized();
        // At the first step of a section, back moves to the last step of the previous section; at
        // the first step of the first section nothing changes.
        if (this.currentStep.get() - 1 < 0) {
            final TutorialSection previousSection = this.currentSection.get().getPreviousSection();
            if (previousSection != null) {
                this.currentSection.set(previousSection);
                this.currentStep.set(this.currentSection.get().getSteps().size() - 1);
            }
        } else {
            this.currentStep.set(currentStep.get() - 1);
        }
    }

    public void next() {
        this.checkIfDialogIsInitialized();
        log.debug("Triggered next.");
        // On the last step of a section, the first next section whose condition is null or true is
        // entered; when none matches, the tutorial finishes and closes.
        if (this.currentStep.get() + 1 >= this.currentSection.get().getSteps().size()) {
            final Optional<TutorialSection> firstThatMatchesCondition = this.currentSection
                .get()
                .getNextSections()
                .stream()
                // skip sections whose condition is not fulfilled
                .filter(
                    section -> section.getCondition() == null
                        || section.getCondition().get()
                )
                .findFirst();
            if (firstThatMatchesCondition.isEmpty()) {
                // FINISHED is pushed before close() so subscribers still see the event while the
                // stage exists.
                this.closingEvents.push(TutorialEvent.FINISHED);
                this.close();
            } else {
                final TutorialSection nextSection = firstThatMatchesCondition.get();
                // The chosen section records where it was entered from, so back() and the stepper
                // follow the path actually taken rather than a fixed order.
                nextSection.setPreviousSection(this.currentSection.get());
                this.currentSection.set(nextSection);
                this.currentStep.set(0);
                log.debug("Switched to next section.");
            }
        } else {
            this.currentStep.set(currentStep.get() + 1);
        }
    }

    public void cancel() {
        this.closingEvents.push(TutorialEvent.CANCELLED);
        this.close();
    }

    private void initStyle(boolean popup) {
        this.isPopup.setValue(popup);
        this.arrow.managedProperty().bind(this.isPopup);
        this.arrow.visibleProperty().bind(this.isPopup);
        if (this.isPopup.get()) {
            this.container.getStyleClass().setAll("tutorial-popup");
        } else {
            this.container.getStyleClass().setAll("tutorial-dialog");
        }
    }

    private Pair<Integer, Integer> getStepsBeforeAndAfterCurrent() {
        final TutorialSection section = this.currentSection.get();
        final int previous = this.getReachableStepsBeforeCurrent(section);
        final int following = this.getReachableStepsAfterCurrent();
        return new ImmutablePair<>(previous, following);
    }

    /**
     * Gets reachable steps before the current one.
     *
     * @param section the current section
     * @return number of steps before the current one
     */
    private int getReachableStepsBeforeCurrent(TutorialSection section) {
        // first the possible elements in the previous sections are counted
        int previous = 0;
        // Walks back through previous sections from their last step, counting each step; counting
        // stops after a step that forbids going back, and that step is itself counted.
        while ((section = section.getPreviousSection()) != null) {
            boolean stepDoesNotAllowBack = false;
            for (int i = section.getSteps().size() - 1; i >= 0; i--) {
                previous++;
                final TutorialStep tutorialStep = section.getSteps().get(i);
                if (
                    tutorialStep.getFlowControl() != null
                    && !tutorialStep.getFlowControl().isGoingBackAllowed()
                ) {
                    stepDoesNotAllowBack = true;
                    break;
                }
            }
            if (stepDoesNotAllowBack) {
                break;
            }
        }
        // count steps before current step in current section, but only if they are reachable, i.e. in a row before
        // the current step
        for (int i = 0; i <= this.currentStep.get(); i++) {
            final TutorialStep step = this.currentSection.get().getSteps().get(i);
            if (
                step.getFlowControl() != null
                && !step.getFlowControl().isGoingBackAllowed()
            ) {
                previous = 0;
            }
            // The current step itself is checked for a barrier but not counted.
            if (i < this.currentStep.get()) {
                previous++;
            }
        }
        return previous;
    }

    /**
     * Gets reachable steps after the current one.
     *
     * @return reachable elements after current step
     */
    private int getReachableStepsAfterCurrent() {
        int following = 0;
        boolean reachedStopAfterCurrent = false;
        // get reachable following steps in current section
        for (int i = this.currentStep.get() + 1; i < this.currentSection.get().getSteps().size(); i++) {
            final TutorialStep step = this.currentSection.get().getSteps().get(i);
            if (
                step.getFlowControl() != null
                && !step.getFlowControl().isGoingBackAllowed()
            ) {
                // A barrier step after the current one is not counted, but later steps in the same
                // section still are, and the next sections are then ignored.
                reachedStopAfterCurrent = true;
            } else {
                following++;
            }
        }
        // if no barrier of not going back reached, then add the length of the shortest path
        // through the next sections.
        if (!reachedStopAfterCurrent) {
            // Only the shortest path through the next sections is added, since the branch that
            // will actually be taken is unknown. The wrapper always yields at least one length, so
            // Collections.min never sees an empty list.
            following += Collections.min(
                this.getLengthsOfPossiblePaths(this.currentSection.get().getNextSections(), true)
            );
        }
        return following;
    }

    private void updateStepper() {
        this.stepper.getChildren().clear();
        final Pair<Integer, Integer> stepsBeforeAndAfter = this.getStepsBeforeAndAfterCurrent();
        final int previous = stepsBeforeAndAfter.getLeft();
        final int following = stepsBeforeAndAfter.getRight();
        // The total is the steps before, plus one for the current step, plus the steps after; a
        // rectangle at index previous marks the current step, e.g. 2 before and 3 after give 6
        // rectangles with index 2 active.
        final int total = previous + 1 + following;
        // if total is 1 only make an empty stepper
        if (total == 1) {
            return;
        }
        // create rectangles for each element and mark the current step as active.
        IntStream.range(0, total).forEach(i -> {
            final Rectangle stepperRectangle = new Rectangle(20, 6);
            this.stepper.getChildren().add(stepperRectangle);
            if (i != previous) {
                stepperRectangle.getStyleClass().setAll("inactive-step");
            } else {
                stepperRectangle.getStyleClass().setAll("active-step");
            }
        });
    }

    private void initStepListener() {
        // Updates are deferred with runLater so that a section change and the following step reset
        // in next() or back() are both applied before the dialog reads them.
        this.listenerSubscription = EventStreams.changesOf(this.currentStep)
            .or(EventStreams.changesOf(this.currentSection))
            .subscribe(stepChange -> Platform.runLater(this::updateDialog));
    }

    private void updateDialog() {
        log.debug("Updating dialog ...");
        final TutorialSection previousSection = this.currentSection.get().getPreviousSection();
        // Assumes currentStep is a valid index into the current section's steps; a section without
        // steps would throw here.
        final TutorialStep tutorialStep = this.currentSection.get().getSteps().get(this.currentStep.get());
        // show back button if step or section change is allowed and if and only if this is not the first
        // step of the whole tutorial
        final boolean goingBackAllowed = tutorialStep.getFlowControl() == null
            || tutorialStep.getFlowControl().isGoingBackAllowed();
        // Back is hidden on a step that forbids going back, and on the very first step of the
        // whole tutorial.
        this.backButton.setVisible(goingBackAllowed && (this.currentStep.get() > 0 || previousSection != null));
        if (tutorialStep.getContent() != null) {
            this.headline.setText(tutorialStep.getContent().getTitle());
            this.content.setText(tutorialStep.getContent().getDescription());
            this.backButton.setText(this.getSetStringOrDefault(
                tutorialStep.getContent().getBackButtonText(),
                this.messageService.getLocaleBundle().getString("general.back")
            ));
            this.nextButton.setText(this.getSetStringOrDefault(
                tutorialStep.getContent().getNextButtonText(),
                this.messageService.getLocaleBundle().getString("general.next")
            ));
        } else {
            log.error("No content defined in tutorial step.");
        }
        this.updateConditionForNextHandling(tutorialStep);
        this.updateStepper();
        // The shown stage keeps its size unless asked; it is fitted to the new texts, which it
        // takes at the next pulse, and the positioning streams place it again then.
        this.stage.sizeToScene();
        this.updatePositionSubscription(tutorialStep.getHighlight());
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    private void updateConditionForNextHandling(TutorialStep tutorialStep) {
        // The old subscription and binding are removed first, so a condition from a previous step
        // can neither disable Next nor advance the tutorial.
        if (this.conditionForNextSubscription != null) {
            this.conditionForNextSubscription.unsubscribe();
        }
        this.nextButton.disableProperty().unbind();
        if (
            tutorialStep.getFlowControl() != null
                && tutorialStep.getFlowControl().getConditionForNext() != null
        ) {
            this.nextButton.disableProperty()
                .bind(
                    // invert observable value to match disable function
                    Val.orElseConst(
                        tutorialStep.getFlowControl().getConditionForNext().get(),
                        true
                    ).map(b -> !b)
                );
            if (tutorialStep.getFlowControl().isGoToNextImmediately()) {
                // subscribeForOne advances only once, on the first change of the condition, so
                // later changes cannot skip a further step.
                this.conditionForNextSubscription = EventStreams
                    .changesOf(tutorialStep.getFlowControl().getConditionForNext().get())
                    .subscribeForOne(change -> this.next());
            }
        } else {
            this.nextButton.setDisable(false);
        }
    }

    private String getSetStringOrDefault(String text, String defaultText) {
        if (text == null || text.isBlank()) {
            return defaultText;
        }
        return text;
    }

    private void updatePositionSubscription(Highlight highlight) {
        if (this.currentPositioningSubscription != null) {
            this.currentPositioningSubscription.unsubscribe();
        }
        Node highlightNode = null;
        // Without a highlightable node the dialog is centered on the owner and re-centered
        // whenever the owner window moves or is resized.
        if (Highlight.isNodeHighlightable(highlight)) {
            highlightNode = Utils.getFromNonNullableSupplier(highlight.getNode());
        }
        if (highlightNode != null) {
            // Dialogs are placed beside the highlight and popups directly below it; both are
            // repositioned when the node's bounds or its window position change.
            if (!this.isPopup.get()) {
                this.placeDialogNextToHighlight(highlight);
                this.currentPositioningSubscription = this.getPositioningStream(highlightNode)
                    .or(this.getSizeStream())
                    .subscribe(bounds -> this.placeDialogNextToHighlight(highlight));
            } else {
                this.placePopupBelowHighlight(highlight);
                this.currentPositioningSubscription = this.getPositioningStream(highlightNode)
                    .or(this.getSizeStream())
                    .subscribe(bounds -> this.placePopupBelowHighlight(highlight));
            }
        } else {
            this.centerDialog();
            this.currentPositioningSubscription = this.getPositioningStream(this.stage.getOwner().getScene().getWindow())
                .or(this.getSizeStream())
                .subscribe(bounds -> this.centerDialog());
        }
    }

    private void close() {
        if (this.stage != null) {
            this.stage.close();
        }
        if (this.listenerSubscription != null) {
            this.listenerSubscription.unsubscribe();
        }
        if (this.currentPositioningSubscription != null) {
            this.currentPositioningSubscription.unsubscribe();
        }
        if (this.conditionForNextSubscription != null) {
            this.conditionForNextSubscription.unsubscribe();
        }
        if (this.closeSubscription != null) {
            this.closeSubscription.unsubscribe();
        }
        // Clearing stage makes later calls to show(), next(), back() and similar throw
        // IllegalStateException.
        this.stage = null;
    }

    private EventStream<Either<Either<Change<Bounds>, Change<Number>>, Change<Number>>>
    getPositioningStream(@NotNull Node node) {
        if (node.getScene() != null && node.getScene().getWindow() != null) {
            return EventStreams.changesOf(node.boundsInParentProperty())
                .or(EventStreams.changesOf(node.getScene().getWindow().xProperty()))
                .or(EventStreams.changesOf(node.getScene().getWindow().yProperty()));
        } else {
            log.warn(
                "Cannot listen to positioning stream of node as "
                    + "the node is not a child of a scene or the scene was not added to a window."
            );
            // A node outside a window yields a stream that never fires, so the dialog keeps its
            // first placement.
            return EventStreams.never();
        }
    }

    private EventStream<Either<Either<Either<Change<Number>, Change<Number>>, Change<Number>>, Change<Number>>>
    getPositioningStream(Window window) {
        return EventStreams.changesOf(window.widthProperty())
            .or(EventStreams.changesOf(window.heightProperty()))
            .or(EventStreams.changesOf(window.xProperty()))
            .or(EventStreams.changesOf(window.yProperty()));
    }

    /**
     * Changes of the dialog's own size, so that it is placed from the size it has.
     */
    private EventStream<Change<Number>> getSizeStream() {
        return EventStreams.merge(
            EventStreams.changesOf(this.stage.widthProperty()),
            EventStreams.changesOf(this.stage.heightProperty()));
    }

    private void placeDialogNextToHighlight(@NotNull Highlight highlight) {
        final Bounds highlightBounds = this.getHighlightBounds(highlight);
        if (highlightBounds == null) {
            return;
        }
        final int distanceToHighlight = 6;

        // Screen configuration and the subsequent placement calculation
        final Rectangle2D bounds = this.fxUiService.getWindowScreen(this.stage).getVisualBounds();
        final Placement placement = new Placement(
            this.stage.getWidth(),
            this.stage.getHeight(),
            bounds,
            highlightBounds,
            this.rootPadding - distanceToHighlight,
            0
        );

        // apply positioning priority list, horizontal positions first
        Double x = this.getPositionViaPriorities(
            placement,
            List.of(
                placement.toTheRight(),
                placement.toTheLeft(),
                placement.insideRight(),
                placement.insideLeft()
            ),
            false
        );

        // if the dialog is higher than the highlight, prefer placing it below instead of above
        final List<Double> positionPriorities = new ArrayList<>(List.of(
            placement.above(),
            placement.below(),
            placement.insideBottom(),
            placement.insideTop()
        ));
        // Being taller than the highlight moves 'below' ahead of 'above' in the vertical
        // priorities.
        if (this.stage.getHeight() > placement.getToAlignTo().getHeight()) {
            Collections.swap(positionPriorities, 0, 1);
        }

        this.stage.setX(x);
        this.stage.setY(this.getPositionViaPriorities(placement, positionPriorities, true));
    }

    @Nullable
    private Bounds getHighlightBounds(@NotNull Highlight highlight) {
        final Node highlightNode = Utils.getFromNonNullableSupplier(highlight.getNode());
        // need complete bounds of highlight (rectangle + node bounds)
        final Bounds highlightBounds = GeometryUtils.addRectangleToBounds(
            highlightNode.localToScreen(highlightNode.getBoundsInLocal()),
            highlight.getTransformation() != null
                ? highlight.getTransformation().get()
                : null
        );
        if (highlightBounds == null) {
            log.warn("Highlight bounds are null. Is the highlight not visible yet?");
            // With no bounds yet, the dialog is centered as a fallback and callers skip their own
            // placement.
            this.centerDialog();
            return null;
        } else {
            return highlightBounds;
        }
    }

    private Double getPositionViaPriorities(Placement placement, List<Double> priorities, boolean vertical) {
        Double pos = null;
        final DoubleFunction<Position> overlapOf = candidate -> {
            if (vertical) {
                return placement.getVerticalOverlap(candidate);
            }
            return placement.getHorizontalOverlap(candidate);
        };
        for (final Double position : priorities) {
            if (overlapOf.apply(position) == null) {
                // position is not overlapping any element -> okay!
                pos = position;
                break;
            }
        }
        // if all positions are overlapping -> take pos of last priority
        if (pos == null) {
            // When every candidate overlaps, the last priority is used, which is an inside
            // position.
            pos = priorities.getLast();
        }
        return pos;
    }

    private void placePopupBelowHighlight(@NotNull Highlight highlight) {
        final Bounds boundsInScreen = this.getHighlightBounds(highlight);
        if (boundsInScreen == null) {
            return;
        }
        final int distanceToHighlight = 10;
        // Shifts the popup left by the arrow's margin and half its width so the arrow tip sits
        // under the horizontal center of the highlight.
        this.stage.setX(
            boundsInScreen.getCenterX()
                - VBox.getMargin(this.arrow).getLeft()
                - this.arrow.getBoundsInLocal().getWidth() / 2
        );
        this.stage.setY(
            boundsInScreen.getMaxY()
                + distanceToHighlight
        );
    }

    private void centerDialog() {
        this.stage.setX(
            this.stage.getOwner().getX()
                + this.stage.getOwner().getWidth() / 2
                - this.stage.getWidth() / 2
        );
        // Subtracting rootPadding balances the transparent padding, which is only on the sides and
        // bottom, not on top.
        this.stage.setY(
            this.stage.getOwner().getY()
                + this.stage.getOwner().getHeight() / 2
                - this.stage.getHeight() / 2
                - this.rootPadding
        );
    }

    private void checkIfDialogIsInitialized() {
        if (this.stage == null) {
            throw new IllegalStateException("Dialog is already closed or was never initialized.");
        }
    }
}
