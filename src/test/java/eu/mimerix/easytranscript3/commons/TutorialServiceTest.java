/*
 * Drives TutorialService against a real ETTutorialModal on a shown stage holding two 40×40
 * regions, with the message, UI and GUI-state services mocked. Each step's show, next and back
 * hooks and the tutorial's events append to one shared log, and the tests assert its exact order.
 * Buttons are fired by their style class. Each click then waits until the highlight's backdrop has
 * a hole over the expected node, or until no HighlightPane is left. All windows are hidden after
 * each test.
 */
package eu.mimerix.easytranscript3.commons;

import eu.mimerix.easytranscript3.commons.fx.FxThread;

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
import eu.mimerix.easytranscript3.service.ThemeService;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Shape;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.rgielen.fxweaver.core.FxWeaver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class TutorialServiceTest {

    private static final String NEXT = "tutorial-next-button";
    private static final String BACK = "tutorial-back-button";

    /**
     * Filled in call order by the step hooks and by Tutorial.onEvent. The tests compare it as an
     * exact sequence.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * One entry per modal the FxWeaver factory creates, so an empty list means no dialog was ever
     * loaded.
     */
    private final List<ETTutorialModal> loadedModals = new ArrayList<>();
    private TutorialService tutorialService;
    private Stage stage;
    private Pane root;
    private Region first;
    private Region second;

    @BeforeAll
    static void startToolkit() {
        FxThread.start();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Supplies only the button texts that the modal looks up.
        ResourceBundle bundle = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][]{{"general.next", "Next"}, {"general.back", "Back"}, {"general.alright", "Alright"}};
            }
        };
        MessageService messageService = mock(MessageService.class);
        when(messageService.getLocaleBundle()).thenReturn(bundle);
        FXUiService fxUiService = mock(FXUiService.class);
        // Every window is placed against the primary screen, whatever window is asked about.
        when(fxUiService.getWindowScreen(any())).thenAnswer(invocation -> Screen.getPrimary());
        GuiStateService guiStateService = mock(GuiStateService.class);
        // The factory ignores the requested type and always builds a fresh modal. The second
        // lambda closes nothing.
        FxWeaver fxWeaver = new FxWeaver(type -> {
            ETTutorialModal modal = new ETTutorialModal(mock(ThemeService.class), messageService, fxUiService);
            loadedModals.add(modal);
            return modal;
        }, () -> { });
        tutorialService = new TutorialService(fxUiService, mock(ApplicationContext.class), messageService, fxWeaver, guiStateService);

        // The nodes and the stage are built on the FX thread. The getMainStage stub is set here
        // because the stage exists only inside this block.
        FxThread.run(() -> {
            first = new Region();
            first.setPrefSize(40, 40);
            second = new Region();
            second.setPrefSize(40, 40);
            // The second region spans x 100 to 140, so its hole never overlaps the first region,
            // which spans 0 to 40.
            second.setLayoutX(100);
            root = new Pane(first, second);
            stage = new Stage();
            stage.setScene(new Scene(root, 300, 200));
            stage.setX(20);
            stage.setY(20);
            stage.show();
            when(guiStateService.getMainStage()).thenReturn(stage);
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        // The window list is copied first, because hiding a window removes it from the live list.
        FxThread.run(() -> Window.getWindows().stream().toList().forEach(Window::hide));
    }

    @Test
    void walksForwardAndBackThroughTheStepsAndFinishes() throws Exception {
        // The section whose condition returns false is passed over in favour of the one with a
        // null condition. The log asserted below has no "show skipped", and the current section
        // after the first Next is taken.
        TutorialSection skipped = new TutorialSection(() -> false, List.of(step("skipped", second)), List.of(), null);
        TutorialSection taken = new TutorialSection(null, List.of(step("second", second), step("third", first)), List.of(), null);
        Tutorial tutorial = tutorial(new TutorialSection(null, List.of(step("first", first)), List.of(skipped, taken), null));
        List<TutorialEvent> events = new ArrayList<>();

        FxThread.run(() -> tutorialService.show(tutorial).subscribe(events::add));
        ETTutorialModal modal = loadedModals.getFirst();
        FxThread.await(() -> holeAt(first));
        // the dialog is placed beside the highlight, not over it
        Bounds highlighted = FxThread.call(() -> first.localToScreen(first.getBoundsInLocal()));
        // The dialog's left edge must reach the highlight's right edge, so it sits to the right.
        FxThread.await(() -> dialog().getX() >= highlighted.getMaxX());

        click(NEXT, second);
        assertThat(modal.getCurrentSection().get()).isSameAs(taken);
        click(NEXT, first);
        click(BACK, second);
        click(NEXT, first);
        // With no next step, Next finishes the tutorial and the highlight is removed.
        click(NEXT, null);

        // Back from third reruns second's beforeShow, so "show second" appears twice.
        assertThat(log).containsExactly(
            "show first", "next first", "show second", "next second", "show third",
            "back third", "show second", "next second", "show third", "event FINISHED");
        assertThat(events).containsExactly(TutorialEvent.FINISHED);
        // Only the main stage stays open, so the dialog was closed on finishing.
        assertThat(FxThread.call(() -> Window.getWindows().stream().toList())).containsExactly(stage);
    }

    @Test
    void backIntoAOneStepSectionLeavesTheStepBackwards() throws Exception {
        TutorialSection next = new TutorialSection(null, List.of(step("second", second)), List.of(), null);
        Tutorial tutorial = tutorial(new TutorialSection(null, List.of(step("first", first)), List.of(next), null));

        FxThread.run(() -> tutorialService.show(tutorial));
        click(NEXT, second);
        // Going back from second shows first again, and the following Next runs first's afterNext
        // again.
        click(BACK, first);
        click(NEXT, second);

        assertThat(log).containsExactly(
            "show first", "next first", "show second", "back second", "show first", "next first", "show second");
    }

    @Test
    void closingTheHighlightedWindowCancelsTheTutorial() throws Exception {
        Tutorial tutorial = tutorial(new TutorialSection(step("first", first), step("second", second)));

        FxThread.run(() -> tutorialService.show(tutorial));
        // The close request reaches the highlighted stage while the first step shows. The log
        // therefore ends with CANCELLED after "show first", with no next or back entry.
        FxThread.run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));

        FxThread.await(this::noHighlight);
        assertThat(log).containsExactly("show first", "event CANCELLED");
    }

    @Test
    void dialogGrowsWithItsTextAndIsPlacedFromItsGrownSize() throws Exception {
        // Eighty repetitions of the word make a body that forces the dialog to grow taller than
        // its starting size.
        Tutorial tutorial = tutorial(new TutorialSection(
            new TutorialStep(new TutorialStep.Content("long", "word ".repeat(80)), new Highlight(() -> first))));
        // Near the bottom of the screen: the grown dialog no longer fits below the highlight.
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // The stage top sits 150 pixels above the bottom of the visual bounds, so there is too
        // little room below the highlight.
        FxThread.run(() -> stage.setY(screen.getMaxY() - 150));

        FxThread.run(() -> tutorialService.show(tutorial));

        Bounds highlighted = FxThread.call(() -> first.localToScreen(first.getBoundsInLocal()));
        // This passes once three things hold: the Next button lies inside the grown dialog, the
        // dialog ends above the highlight within half a pixel, and its top stays on screen.
        FxThread.await(() -> {
            Window dialog = dialog();
            Node next = dialog.getScene().lookup("." + NEXT);
            double bottom = dialog.getY() + dialog.getHeight();
            return next.localToScreen(next.getBoundsInLocal()).getMaxY() <= bottom
                && bottom <= highlighted.getMinY() + 0.5 && dialog.getY() >= screen.getMinY();
        });
    }

    @Test
    void conditionalFirstSectionIsNotShown() throws Exception {
        Tutorial tutorial = tutorial(new TutorialSection(() -> true, List.of(step("first", first)), List.of(), null));

        FxThread.run(() -> tutorialService.show(tutorial));

        // A true condition on the start section means no modal is loaded and no hook runs.
        assertThat(loadedModals).isEmpty();
        assertThat(log).isEmpty();
    }

    private Tutorial tutorial(TutorialSection start) {
        return new Tutorial() {
            @Override
            public TutorialSection get() {
                return start;
            }

            @Override
            public void onEvent(TutorialEvent tutorialEvent) {
                log.add("event " + tutorialEvent);
            }
        };
    }

    private TutorialStep step(String name, Node node) {
        return new TutorialStep(
            new TutorialStep.Content(name, "about " + name),
            new Highlight(() -> node),
            TutorialStep.FlowControl.builder()
                .beforeShow(() -> log.add("show " + name))
                .afterNext(() -> log.add("next " + name))
                .afterBack(() -> log.add("back " + name))
                .build());
    }

    /**
     * The backdrop is the pane's first child. The node's centre must lie outside its shape, in the
     * hole. The point (250, 150) lies to the right of and below both regions, so it must be
     * covered.
     */
    private boolean holeAt(Node node) {
        HighlightPane pane = (HighlightPane) root.getChildren().stream()
            .filter(HighlightPane.class::isInstance).findFirst().orElseThrow();
        Shape backdrop = (Shape) pane.getChildren().getFirst();
        Bounds bounds = node.localToScene(node.getBoundsInLocal());
        return !backdrop.contains(pane.sceneToLocal(bounds.getCenterX(), bounds.getCenterY()))
            && backdrop.contains(pane.sceneToLocal(250, 150));
    }

    private boolean noHighlight() {
        return root.getChildren().stream().noneMatch(HighlightPane.class::isInstance);
    }

    /**
     * Takes the first window other than the main stage, and throws while no dialog is open.
     */
    private Window dialog() {
        return Window.getWindows().stream().filter(window -> window != stage).findFirst().orElseThrow();
    }

    /**
     * Clicks a button of the tutorial dialog's view and waits until the next step highlights its node (or, without
     * one, until the tutorial has ended).
     */
    private void click(String styleClass, Node nextHighlight) throws Exception {
        // The button is found by its style class in the dialog's scene and fired on the FX thread.
        FxThread.run(() -> ((Button) dialog().getScene().lookup("." + styleClass)).fire());
        FxThread.await(() -> nextHighlight == null ? noHighlight() : holeAt(nextHighlight));
    }
}
