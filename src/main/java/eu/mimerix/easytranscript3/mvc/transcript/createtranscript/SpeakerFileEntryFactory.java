/*
 * Builds speaker file entries: each call loads the entry's FXML view and controller through
 * FxWeaver with the locale bundle, then passes the optional media path and details flag to
 * prepare.
 */
package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import eu.mimerix.easytranscript3.service.MessageService;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;

import lombok.RequiredArgsConstructor;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxWeaver;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SpeakerFileEntryFactory {

    private final FxWeaver fxWeaver;
    private final MessageService messageService;

    public SpeakerFileEntryController create() {
        return create(null, null);
    }

    public SpeakerFileEntryController create(String mediaPath, BooleanProperty showDetails) {
        FxControllerAndView<SpeakerFileEntryController, Node> controllerAndView =
                fxWeaver.load(SpeakerFileEntryController.class, messageService.getLocaleBundle());
        SpeakerFileEntryController controller = controllerAndView.getController();

        // Runs after loading because prepare writes into FXML-injected controls; a null argument
        // leaves that part untouched.
        controller.prepare(mediaPath, showDetails);

        return controller;
    }
}
