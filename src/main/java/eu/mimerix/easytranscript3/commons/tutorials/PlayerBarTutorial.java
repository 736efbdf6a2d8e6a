/*
 * Builds a tutorial section of three player bar steps, in argument order, each highlighting one
 * node returned by a getter of the player bar controller. The steps carry no flow control, so
 * nothing is opened or expanded before they show.
 */
package eu.mimerix.easytranscript3.commons.tutorials;

import eu.mimerix.easytranscript3.commons.types.tutorialstep.Highlight;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialSection;
import eu.mimerix.easytranscript3.commons.types.tutorialstep.TutorialStep;
import eu.mimerix.easytranscript3.mvc.main.playerbar.PlayerBarController;
import eu.mimerix.easytranscript3.service.MessageService;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.Node;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Goes through the player bar: playback controls, speed and winding interval, volume.
 */
@Component
@RequiredArgsConstructor
public class PlayerBarTutorial implements Tutorial {

    private final MessageService messageService;
    /**
     * Looked up only when a highlight asks for its node, so the controller is resolved at show
     * time rather than at bean creation.
     */
    private final ObjectProvider<PlayerBarController> playerBarController;

    @Override
    public TutorialSection get() {
        final ResourceBundle bundle = messageService.getTutorialLocaleBundle();
        return new TutorialSection(
            step(bundle, "playerBarTutorial.controls", PlayerBarController::getPlayerBarControlsVBox),
            step(bundle, "playerBarTutorial.speed", PlayerBarController::getPlayerBarSpeedGridPane),
            step(bundle, "playerBarTutorial.volume", PlayerBarController::getPlayerBarVolumeGridPane)
        );
    }

    /**
     * Wraps the getter in a Highlight supplier that fetches the controller anew on each call.
     */
    private TutorialStep step(ResourceBundle bundle, String key, Function<PlayerBarController, Node> node) {
        return new TutorialStep(
            TutorialStep.Content.of(bundle, key),
            new Highlight(() -> node.apply(playerBarController.getObject()))
        );
    }
}
