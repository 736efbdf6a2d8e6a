/*
 * Checks that the tutorial builders turn controller nodes into ordered steps. Each test mocks the
 * needed controllers, wraps them with provider, builds a section through get(), and then checks
 * two things per step: its title and description against the English tutorial bundle, and its
 * highlighted node against the expected node. The constructor makes the mocked MessageService
 * return that same bundle, so the tutorials and assertTexts read identical strings.
 * FxThread.start() runs once before any test, ahead of the JavaFX controls the tests create and
 * the step hooks that change them.
 */
package eu.mimerix.easytranscript3.commons.tutorials;

import eu.mimerix.easytranscript3.commons.fx.FxThread;

import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.alerts.TutorialEvent;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialSection;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialStep;
import eu.mimerix.easytranscript3.mvc.main.drawer.DrawerController;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.menubar.MenuBarController;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.CreateTranscriptController;
import eu.mimerix.easytranscript3.service.MessageService;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class TutorialsTest {

    /**
     * The tutorials (through messageService) and the assertions both read this one bundle, so
     * expected and actual texts come from the same source.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("bundles.tutorials_i18n", Locale.ENGLISH);

    private final MessageService messageService = mock(MessageService.class);

    @BeforeAll
    static void startToolkit() {
        FxThread.start();
    }

    /**
     * JUnit creates a new instance for each test method by default, so this stubbing is repeated
     * on a fresh MessageService mock every time.
     */
    TutorialsTest() {
        when(messageService.getTutorialLocaleBundle()).thenReturn(BUNDLE);
    }

    @Test
    void drawerTutorialOpensAndHighlightsEachPaneInOrder() {
        // Only the three pane getters are stubbed, and assertHighlights later compares the steps'
        // nodes with exactly these instances.
        DrawerController drawer = mock(DrawerController.class);
        TitledPane text = new TitledPane();
        TitledPane changeOfSpeaker = new TitledPane();
        TitledPane shortcuts = new TitledPane();
        when(drawer.getTextTitledPane()).thenReturn(text);
        when(drawer.getChangeOfSpeakerTitledPane()).thenReturn(changeOfSpeaker);
        when(drawer.getShortcutsTitledPane()).thenReturn(shortcuts);

        // get() builds the section from the node the provider returns; the steps are then checked
        // in list order.
        List<TutorialStep> steps = new DrawerTutorial(messageService, provider(drawer)).get().getSteps();

        assertTexts(steps, "drawerTutorial.text", "drawerTutorial.changeOfSpeaker", "drawerTutorial.shortcuts");
        assertHighlights(steps, text, changeOfSpeaker, shortcuts);
        // Index 1 is the change-of-speaker step in the order asserted above, so its beforeShow
        // hook is the one expected to expand changeOfSpeaker.
        steps.get(1).getFlowControl().getBeforeShow().run();
        assertThat(changeOfSpeaker.isExpanded()).isTrue();
    }

    @Test
    void createTranscriptTutorialOpensTheScreenFromTheMenuThenFollowsTheShownType() {
        MenuBarController menuBar = mock(MenuBarController.class);
        MenuBar menuBarNode = new MenuBar();
        when(menuBar.getMenuBar()).thenReturn(menuBarNode);
        CreateTranscriptController screen = mock(CreateTranscriptController.class);
        // Only automaticMediaFiles is placed inside settingsAutomatic, and settingsManual starts
        // hidden while settingsAutomatic keeps the default visible state; the branch conditions
        // are checked against these states further down.
        VBox settingsManual = new VBox();
        VBox settingsAutomatic = new VBox();
        VBox automaticMediaFiles = new VBox();
        settingsAutomatic.getChildren().add(automaticMediaFiles);
        settingsManual.setVisible(false);
        when(screen.getSettingsManualVBox()).thenReturn(settingsManual);
        when(screen.getAutomaticMediaFilesVBox()).thenReturn(automaticMediaFiles);
        when(screen.getButtonBarHBox()).thenReturn(new HBox());
        CreateTranscriptTutorial tutorial = new CreateTranscriptTutorial(messageService, provider(screen), provider(menuBar));
        // With skipMenu false, get() starts at the menu section; the test further down shows that
        // true starts directly on the screen.
        tutorial.setSkipMenu(false);

        TutorialSection menuSection = tutorial.get();
        TutorialStep menuStep = menuSection.getSteps().getFirst();
        assertTexts(menuSection.getSteps(), "createTranscriptTutorial.menu");
        assertThat(menuStep.getHighlight().getNode().get()).isSameAs(menuBarNode);
        // Running the menu step's afterNext hook must ask the menu bar controller to open the
        // create-transcript screen.
        menuStep.getFlowControl().getAfterNext().run();
        verify(menuBar).createNewTranscript();

        TutorialSection screenSection = menuSection.getNextSections().getFirst();
        TutorialStep typeStep = screenSection.getSteps().getFirst();
        assertTexts(screenSection.getSteps(), "createTranscriptTutorial.typeOfTranscript");
        // These flow-control values apply on the path that came through the menu; with skipMenu
        // true the same first step has no flow control at all.
        assertThat(typeStep.getFlowControl().isGoingBackAllowed()).isFalse();
        assertThat(typeStep.getFlowControl().getWaitBeforeShow()).isPositive();

        // The next sections are ordered with the automatic branch first and the manual branch
        // second, and each has a condition supplier.
        TutorialSection automatic = screenSection.getNextSections().get(0);
        TutorialSection manual = screenSection.getNextSections().get(1);
        assertTexts(automatic.getSteps(), "createTranscriptTutorial.automaticMediaFiles", "createTranscriptTutorial.language",
            "createTranscriptTutorial.asrEngine", "createTranscriptTutorial.transcriptionRules", "createTranscriptTutorial.dataPrivacy",
            "createTranscriptTutorial.savingLocation", "createTranscriptTutorial.finish");
        assertTexts(manual.getSteps(), "createTranscriptTutorial.manualMediaFile", "createTranscriptTutorial.savingLocation",
            "createTranscriptTutorial.finish");
        // only the settings that are shown are explained
        assertThat(automatic.getCondition().get()).isTrue();
        assertThat(manual.getCondition().get()).isFalse();
        // Flipping visibility after the sections were built must flip both conditions, so the
        // suppliers re-read visibility on every get() call.
        settingsAutomatic.setVisible(false);
        settingsManual.setVisible(true);
        assertThat(automatic.getCondition().get()).isFalse();
        assertThat(manual.getCondition().get()).isTrue();
    }

    @Test
    void createTranscriptTutorialStartsOnTheScreenOnlyOnceAtATime() {
        // Both providers return null; with skipMenu true the start section is expected to build
        // without using either controller.
        CreateTranscriptTutorial tutorial = new CreateTranscriptTutorial(messageService, provider(null), provider(null));
        tutorial.setSkipMenu(true);

        TutorialSection start = tutorial.get();

        assertTexts(start.getSteps(), "createTranscriptTutorial.typeOfTranscript");
        assertThat(start.getSteps().getFirst().getFlowControl()).isNull();
        // the screen opened by a running tutorial asks for it again
        assertThat(tutorial.get()).isNull();
        // While one run is active, a second get() yields null; only after a CANCELLED event does
        // get() build a start section again.
        tutorial.onEvent(TutorialEvent.CANCELLED);
        assertThat(tutorial.get()).isNotNull();
    }

    @Test
    void changeOfSpeakerTutorialPointsAtTheSpeakerJustBeforeTheCaret() {
        SpeakerService speakerService = mock(SpeakerService.class);
        TranscriptTextArea textArea = mock(TranscriptTextArea.class);
        Label earlier = new Label();
        Label inserted = new Label();
        Label later = new Label();
        // The caret is at 12, which equals the end of the middle occurrence (8..12), so the
        // speaker just before the caret is the one labelled inserted. The earlier occurrence ends
        // at 5, and the later one starts at 20, past the caret.
        List<SpeakerService.SegmentOccurrence> occurrences = List.of(
            occurrence(0, 5, earlier), occurrence(8, 12, inserted), occurrence(20, 30, later));
        when(speakerService.getSegmentOccurrences()).thenReturn(occurrences);
        when(textArea.getCaretPosition()).thenReturn(12);
        DrawerController drawer = mock(DrawerController.class);
        TitledPane changeOfSpeaker = new TitledPane();
        when(drawer.getChangeOfSpeakerTitledPane()).thenReturn(changeOfSpeaker);

        List<TutorialStep> steps = new ChangeOfSpeakerTutorial(messageService, speakerService, textArea, provider(drawer))
            .get().getSteps();

        assertTexts(steps, "changeOfSpeakerTutorial.insertedSpeaker", "changeOfSpeakerTutorial.drawer");
        assertHighlights(steps, inserted, changeOfSpeaker);
    }

    /**
     * Each occurrence wraps a mocked SpeakerSegment whose getLabel returns the given node; the
     * last constructor argument is 0 in every call here.
     */
    private static SpeakerService.SegmentOccurrence occurrence(int start, int end, Label label) {
        SpeakerSegment segment = mock(SpeakerSegment.class);
        when(segment.getLabel()).thenReturn(label);
        return new SpeakerService.SegmentOccurrence(start, end, segment, 0);
    }

    /**
     * Returns a Mockito mock of ObjectProvider whose getObject() returns bean; the unchecked
     * warning comes from mocking the raw generic interface.
     */
    @SuppressWarnings("unchecked")
    private static <T> ObjectProvider<T> provider(T bean) {
        ObjectProvider<T> provider = mock(ObjectProvider.class);
        when(provider.getObject()).thenReturn(bean);
        return provider;
    }

    /**
     * Title and description are joined with " / " on both sides, so a single containsExactly
     * checks the count, the order and both texts of every step. A key lacking its .title or
     * .description entry makes BUNDLE.getString throw MissingResourceException.
     */
    private static void assertTexts(List<TutorialStep> steps, String... keys) {
        assertThat(steps).extracting(step -> step.getContent().getTitle() + " / " + step.getContent().getDescription())
            .containsExactly(Stream.of(keys)
                .map(key -> BUNDLE.getString(key + ".title") + " / " + BUNDLE.getString(key + ".description"))
                .toArray(String[]::new));
    }

    /**
     * Compares each step's highlighted node, in order, with nodes; JavaFX nodes do not override
     * equals, so this amounts to an identity check.
     */
    private static void assertHighlights(List<TutorialStep> steps, Node... nodes) {
        assertThat(steps).extracting(step -> step.getHighlight().getNode().get()).containsExactly(nodes);
    }
}
