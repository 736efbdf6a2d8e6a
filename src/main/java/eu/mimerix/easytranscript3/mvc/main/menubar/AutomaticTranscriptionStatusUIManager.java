/*
 * Connects the menubar status button to a single PopOver that holds the status panel loaded
 * through FxWeaver. initialize must be called with the button first, because the other methods
 * dereference statusButton. The popover opens on a one-shot request flag, on a button click, or
 * two seconds after uploading begins, and it closes on IDLE. The button is visible in every state
 * except IDLE. showPopover does nothing unless the user license has STT enabled.
 */
package eu.mimerix.easytranscript3.mvc.main.menubar;

import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTEvent;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.time.Duration;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxWeaver;

import org.controlsfx.control.PopOver;
import org.girod.javafx.svgimage.SVGImage;
import org.girod.javafx.svgimage.SVGLoader;
import org.reactfx.util.FxTimer;
import org.springframework.statemachine.listener.StateMachineListener;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;
import org.springframework.statemachine.state.State;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class AutomaticTranscriptionStatusUIManager {

    /**
     * Pixel offsets added to the button's screen coordinates when placing the popover.
     */
    private static final int POPOVER_X_OFFSET = 27;
    private static final int POPOVER_Y_OFFSET = 18;
    private static final Duration UPLOADING_AUTO_SHOW_DELAY = Duration.ofSeconds(2);

    private final LicenseService licenseService;
    private final STTStatusService sttStatusService;
    private final FxWeaver fxWeaver;
    private final MessageService messageService;

    /**
     * A single popover instance is reused across every show and hide.
     */
    private final PopOver popover = new PopOver();
    private Button statusButton;
    private StateMachineListener<STTState, STTEvent> stateListener;

    public void initialize(Button statusButton) {
        this.statusButton = statusButton;

        // The flag works as a one-shot request. Resetting it to false lets callers set it true
        // again to reopen the popover, and the listener ignores the change back to false.
        sttStatusService.getShowStatusInfoPopOver().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                sttStatusService.getShowStatusInfoPopOver().set(false);
                showPopover();
            }
        });

        // Loading here creates the panel's controller and view together; the view becomes the
        // popover's content below.
        FxControllerAndView<AutomaticTranscriptionStatusController, GridPane> cav = fxWeaver.load(AutomaticTranscriptionStatusController.class, messageService.getLocaleBundle());

        // requireNonNull fails at once with an exception if the SVG is missing from this class's
        // package.
        SVGImage img = SVGLoader.load(Objects.requireNonNull(getClass().getResource("automatic_status.svg")));
        Group graphic = new Group(img);

        statusButton.setGraphic(graphic);

        // orElseThrow stops initialisation if FxWeaver produced no view.
        popover.setContentNode(cav.getView().orElseThrow());
        setStatusButtonVisibility();

        cav.getController().getCloseButton().setOnAction(e -> popover.hide());
        statusButton.setOnAction(ev -> showPopover());

        log.debug("Adding phase listener for status button, current phase: {}", sttStatusService.getState());
        // Removing the previous listener stops a repeated initialize from handling each transition
        // twice.
        if (stateListener != null) {
            sttStatusService.getStateMachine().removeStateListener(stateListener);
        }
        stateListener = new StateMachineListenerAdapter<STTState, STTEvent>() {
            @Override
            public void stateChanged(State<STTState, STTEvent> from, State<STTState, STTEvent> to) {
                handlePhaseChange(to.getId());
            }
        };
        sttStatusService.getStateMachine().addStateListener(stateListener);
        // Applies the current state immediately. For example, if it is already UPLOADING, the
        // auto-show is scheduled now.
        handlePhaseChange(sttStatusService.getState());

        popover.setArrowLocation(PopOver.ArrowLocation.TOP_RIGHT);
        popover.setArrowSize(0);
        popover.setDetachable(false);
        popover.setAutoFix(false);
        popover.setCloseButtonEnabled(false);
        popover.setTitle("");
        popover.setAutoHide(true);

    }

    void handlePhaseChange(STTState newValue) {
        log.debug("Status of transcription job changed to {}, setting disable status of status button", newValue);

        // Uploading schedules an automatic show. IDLE hides the popover, and other states leave it
        // as it is.
        if (newValue == STTState.UPLOADING) {
            scheduleDelayedShowPopover();
        } else if (newValue == STTState.IDLE) {
            popover.hide();
        }

        setStatusButtonVisibility();
    }

    /**
     * Schedules showPopover() after UPLOADING_AUTO_SHOW_DELAY.
     */
    void scheduleDelayedShowPopover() {
        // FxTimer runs the callback on the FX thread after the delay. showPopover still checks the
        // license and the showing state at that moment.
        FxTimer.runLater(UPLOADING_AUTO_SHOW_DELAY, this::showPopover);
    }

    void setStatusButtonVisibility() {
        statusButton.setVisible(
                sttStatusService.getState() != STTState.IDLE);
    }

    /**
     * The license check runs on the caller's thread. The isShowing check runs inside runLater so
     * that repeated requests do not reopen an open popover.
     */
    void showPopover() {
        if (licenseService.getUserLicense() == null || !licenseService.getUserLicense().isSttEnabled()) {
            return;
        }

        Platform.runLater(() -> {
            if (popover.isShowing()) {
                return;
            }

            // Place the popover below the button, shifted by fixed offsets
            final Bounds screenBounds = statusButton.localToScreen(statusButton.getBoundsInLocal());
            // Example: a button at screen x 100, width 40, y 10, height 30 gives x = 100 + 20 + 27
            // = 147 and y = 10 + 30 + 18 = 58.
            popover.show(
                    statusButton,
                    screenBounds.getMinX() + screenBounds.getWidth() / 2 + POPOVER_X_OFFSET,
                    screenBounds.getMinY() + screenBounds.getHeight() + POPOVER_Y_OFFSET);
            // Moves focus to the first child of the popover scene's root.
            popover.getContentNode().getScene().getRoot().getChildrenUnmodifiable().getFirst().requestFocus();
        });
    }

    /**
     * Package-private accessor to the shared popover instance.
     */
    PopOver getPopover() {
        return popover;
    }
}
