/*
 * Builds a tutorial section with one step per drawer pane, in argument order. Each step turns a
 * getter on the drawer controller into the pane it uses twice: once as the node to highlight and
 * once to expand before the step is shown.
 */
package eu.mimerix.easytranscript3.commons.tutorials;

import eu.mimerix.easytranscript3.commons.types.tutorialstep.Highlight;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialSection;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialStep;
import eu.mimerix.easytranscript3.mvc.main.drawer.DrawerController;
import eu.mimerix.easytranscript3.service.MessageService;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.TitledPane;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Goes through the panes of the drawer: text formatting, change of speaker and shortcuts.
 */
@Component
@RequiredArgsConstructor
public class DrawerTutorial implements Tutorial {

    private final MessageService messageService;
    /**
     * The controller is resolved through the provider only inside the step lambdas. It is
     * therefore fetched when a step is highlighted or shown, not when this bean is created.
     */
    private final ObjectProvider<DrawerController> drawerController;

    @Override
    public TutorialSection get() {
        final ResourceBundle bundle = messageService.getTutorialLocaleBundle();
        return new TutorialSection(
            paneStep(bundle, "drawerTutorial.text", DrawerController::getTextTitledPane),
            paneStep(bundle, "drawerTutorial.changeOfSpeaker", DrawerController::getChangeOfSpeakerTitledPane),
            paneStep(bundle, "drawerTutorial.shortcuts", DrawerController::getShortcutsTitledPane)
        );
    }

    /**
     * The getter is applied to a freshly fetched controller on each use. The highlight and the
     * expansion both act on whatever pane the controller returns at that moment.
     */
    private TutorialStep paneStep(ResourceBundle bundle, String key, Function<DrawerController, TitledPane> pane) {
        return new TutorialStep(
            TutorialStep.Content.of(bundle, key),
            new Highlight(() -> pane.apply(drawerController.getObject())),
            TutorialStep.FlowControl.builder()
                // expanding a pane opens the drawer and collapses the other panes
                .beforeShow(() -> pane.apply(drawerController.getObject()).setExpanded(true))
                .build()
        );
    }
}
