/*
 * Builds a pop-over anchored at the help button on the first openHelpMenu call, with three
 * tutorial entries and two help links. Each later call toggles it: it hides the pop-over if it is
 * showing, and otherwise restyles, resizes and shows it. initialize must run before the first
 * opening, because owner and helpFab are read when the pop-over is created. The speaker and player
 * tutorial entries stay disabled while no transcript is loaded. Finishing the create-transcript
 * tutorial records it as seen in the saved configuration.
 */
package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.commons.TutorialService;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.WindowManagerService;
import eu.mimerix.easytranscript3.commons.fx.controls.ETPopOver;
import eu.mimerix.easytranscript3.commons.fx.controls.PopOverService;
import eu.mimerix.easytranscript3.commons.tutorials.CreateTranscriptTutorial;
import eu.mimerix.easytranscript3.commons.tutorials.DrawerTutorial;
import eu.mimerix.easytranscript3.commons.tutorials.PlayerBarTutorial;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.ThemeService;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class HelpMenuManager {
    //internal services
    private final PopOverService popOverService;
    private final MessageService messageService;

    private final TutorialService tutorialService;
    private final ConfigurationService configurationService;
    private final CreateTranscriptTutorial createTranscriptTutorial;
    private final DrawerTutorial drawerTutorial;
    private final PlayerBarTutorial playerBarTutorial;

    private final StatusService statusService;
    private final ThemeService themeService;
    private final WindowManagerService windowManagerService;

    /**
     * Created on the first opening and reused afterwards; null until then.
     */
    private ETPopOver helpContextMenu;
    private Stage owner;
    private Button helpFab;

    /**
     * Only the first openHelpMenu after this call uses helpFab as the anchor; owner is also read
     * on every opening to find the screen used for the width.
     */
    public void initialize(Stage owner, Button helpFab) {
        this.owner = owner;
        this.helpFab = helpFab;
    }

    public void openHelpMenu() {
        if (helpContextMenu == null) {
            log.debug("Creating help menu ...");
            helpContextMenu = popOverService.create(owner, helpFab);

            Button createNewTranscript = popOverService.createMenuItem(messageService.getLocaleBundle().getString("helpButton.createANewTranscript"), () -> {
                // Cleared before each show, so a skip-menu setting left from another start of this
                // tutorial does not carry over.
                createTranscriptTutorial.setSkipMenu(false);
                // Adds the tutorial's key to the seen list and saves the configuration once, on
                // the first event the tutorial stream emits.
                tutorialService.show(createTranscriptTutorial).subscribeForOne(ignored -> {
                    configurationService.getConfiguration().getSeenTutorials().add("CreateTranscript");
                    configurationService.save();
                });
            });

            Button changeOfSpeakerAndShortcuts = popOverService.createMenuItem(messageService.getLocaleBundle().getString("helpButton.changeOfSpeakerAndShortcuts"), () -> {
                tutorialService.show(drawerTutorial);
            });
            Button playerFunctionality = popOverService.createMenuItem(messageService.getLocaleBundle().getString("helpButton.playerFeatures"), () -> {
                tutorialService.show(playerBarTutorial);
            });
            // Bound rather than set once, so both entries turn on and off as transcripts load and
            // unload for as long as the pop-over exists.
            changeOfSpeakerAndShortcuts.disableProperty().bind(statusService.transcriptLoadedProperty().not());
            playerFunctionality.disableProperty().bind(statusService.transcriptLoadedProperty().not());
            helpContextMenu.getContent().getChildren().addAll(
                    popOverService.createHeadline(messageService.getLocaleBundle().getString("helpButton.tutorialsHeadline")),
                    createNewTranscript,
                    changeOfSpeakerAndShortcuts,
                    playerFunctionality,
                    popOverService.createHeadline(messageService.getLocaleBundle().getString("helpButton.additionalHelp")),
                    popOverService.createMenuItem(messageService.getLocaleBundle().getString("helpButton.website"), () -> openInBrowser("https://www.product-site.example")),
                    popOverService.createMenuItem(messageService.getLocaleBundle().getString("helpButton.help"), () -> openInBrowser(messageService.getLocaleBundle().getString("helpButton.helpLink")))
            );
            log.debug("Help menu created.");
        }

        if (helpContextMenu.isShowing()) {
            helpContextMenu.hide();
        } else {
            // Stylesheets are applied again on every opening, so the pop-over uses the theme that
            // is current at that moment.
            themeService.setStyleSheets(helpContextMenu.getRoot().getScene());

            //help box width adjusted to the screen's dpi
            double dpi = windowManagerService.getScreenWithBiggestOverlap(owner).getDpi();
            // Width shrinks as dpi grows: 96 dpi gives 310 + 49 = 359, 145 dpi gives 310, and 192
            // dpi gives 310 - 47 = 263.
            helpContextMenu.setWidth(310 + (145 - dpi));

            helpContextMenu.show();
        }
    }

    private void openInBrowser(String url) {
        Utils.safeBrowse(url);
    }
}
