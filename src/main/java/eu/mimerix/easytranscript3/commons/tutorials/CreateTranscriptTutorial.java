package eu.mimerix.easytranscript3.commons.tutorials;

import eu.mimerix.easytranscript3.commons.fx.alerts.TutorialEvent;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.Highlight;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialSection;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialStep;
import eu.mimerix.easytranscript3.mvc.main.menubar.MenuBarController;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.CreateTranscriptController;
import eu.mimerix.easytranscript3.service.MessageService;

import java.time.Duration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.Node;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Explains the create transcript screen: the type of transcript, then the settings of the chosen
 * type, the saving location and the button that creates the transcript. Unless the menu is
 * skipped, it starts in the main window at the menu bar and opens the screen itself.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CreateTranscriptTutorial implements Tutorial {

    /**
     * Time the create transcript screen gets to open before its first step is shown.
     */
    private static final Duration SCREEN_OPENING_TIME = Duration.ofMillis(500);

    private final MessageService messageService;
    private final ObjectProvider<CreateTranscriptController> createTranscriptController;
    /**
     * Both controllers are fetched only when a highlight or action runs, which may be after the
     * menu step has opened the screen.
     */
    private final ObjectProvider<MenuBarController> menuBarController;

    /**
     * True when the tutorial starts on the already open create transcript screen.
     */
    @Setter
    private boolean skipMenu;

    /**
     * Set while the tutorial is shown: the screen it opens starts this tutorial on being shown,
     * which must not start a second run.
     */
    private boolean running;

    /**
     * @return the starting section, or null while the tutorial is already being shown
     */
    @Override
    public TutorialSection get() {
        // running is cleared only in onEvent. A run that never reports its end keeps every later
        // call returning null.
        if (running) {
            log.debug("Create transcript tutorial is already running.");
            return null;
        }
        running = true;
        final ResourceBundle bundle = messageService.getTutorialLocaleBundle();

        // Chosen when the automatic media files box and all its parents are visible.
        final TutorialSection automaticSection = new TutorialSection(
            () -> isShown(createTranscriptController.getObject().getAutomaticMediaFilesVBox()),
            List.of(
                step(bundle, "createTranscriptTutorial.automaticMediaFiles", CreateTranscriptController::getAutomaticMediaFilesVBox),
                step(bundle, "createTranscriptTutorial.language", CreateTranscriptController::getLanguageVBox),
                step(bundle, "createTranscriptTutorial.asrEngine", CreateTranscriptController::getAsrEngineVBox),
                step(bundle, "createTranscriptTutorial.transcriptionRules", CreateTranscriptController::getTranscriptionRulesVBox),
                step(bundle, "createTranscriptTutorial.dataPrivacy", CreateTranscriptController::getDataPrivacyVBox),
                step(bundle, "createTranscriptTutorial.savingLocation", CreateTranscriptController::getSavingLocationVBox),
                step(bundle, "createTranscriptTutorial.finish", CreateTranscriptController::getButtonBarHBox)
            ),
            List.of(),
            null
        );
        // Chosen when the manual settings box and all its parents are visible. Both branches end
        // with the same saving location and finish steps.
        final TutorialSection manualSection = new TutorialSection(
            () -> isShown(createTranscriptController.getObject().getSettingsManualVBox()),
            List.of(
                step(bundle, "createTranscriptTutorial.manualMediaFile", CreateTranscriptController::getSettingsManualVBox),
                step(bundle, "createTranscriptTutorial.savingLocation", CreateTranscriptController::getSavingLocationVBox),
                step(bundle, "createTranscriptTutorial.finish", CreateTranscriptController::getButtonBarHBox)
            ),
            List.of(),
            null
        );

        // the type chosen when leaving the first step of the screen decides how the tutorial goes on
        final TutorialStep typeOfTranscriptStep = new TutorialStep(
            TutorialStep.Content.of(bundle, "createTranscriptTutorial.typeOfTranscript"),
            highlight(CreateTranscriptController::getTypeOfTranscriptVBox),
            skipMenu
                ? null
                : TutorialStep.FlowControl.builder()
                    .waitBeforeShow(SCREEN_OPENING_TIME)
                    // the menu step cannot be gone back to once the screen is open
                    .goingBackAllowed(false)
                    .build()
        );
        // No condition of its own. After the type step it goes on to the automatic or the manual
        // section, each guarded by its own visibility check.
        final TutorialSection screenSection = new TutorialSection(
            null,
            List.of(typeOfTranscriptStep),
            List.of(automaticSection, manualSection),
            null
        );
        // The screen is already open, so the menu step and the 500 ms wait before the type step
        // are left out.
        if (skipMenu) {
            return screenSection;
        }

        // afterNext opens the screen from the menu bar. This is why the type step waits
        // SCREEN_OPENING_TIME before it is shown and cannot go back.
        final TutorialStep menuStep = new TutorialStep(
            TutorialStep.Content.of(bundle, "createTranscriptTutorial.menu"),
            new Highlight(() -> menuBarController.getObject().getMenuBar()),
            TutorialStep.FlowControl.builder()
                .afterNext(() -> menuBarController.getObject().createNewTranscript())
                .build()
        );
        return new TutorialSection(null, List.of(menuStep), List.of(screenSection), null);
    }

    @Override
    public void onEvent(TutorialEvent tutorialEvent) {
        // Every way of ending clears the flag, so the next start builds a new run.
        running = false;
    }

    private TutorialStep step(ResourceBundle bundle, String key, Function<CreateTranscriptController, Node> node) {
        return new TutorialStep(TutorialStep.Content.of(bundle, key), highlight(node));
    }

    private Highlight highlight(Function<CreateTranscriptController, Node> node) {
        return new Highlight(() -> node.apply(createTranscriptController.getObject()));
    }

    /**
     * Whether the node and all its parents are visible.
     */
    private static boolean isShown(Node node) {
        // Walks up to the root. A single hidden ancestor makes the node count as not shown.
        for (Node current = node; current != null; current = current.getParent()) {
            if (!current.isVisible()) {
                return false;
            }
        }
        // Without this check, a null node would pass the loop and count as shown.
        return node != null;
    }
}
