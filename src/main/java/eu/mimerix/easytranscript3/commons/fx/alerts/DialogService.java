/*
 * Builds ETDialog windows by loading the dialog's FXML view and controller through FxWeaver with
 * the locale bundle. Each view goes into a new themed, non-resizable utility Stage. Buttons, text,
 * title, owner and modality are then set, and the dialog is returned unshown for the caller to
 * display. The get overloads are shortcuts for a window-modal dialog with the default button list.
 */
package eu.mimerix.easytranscript3.commons.fx.alerts;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.ThemeService;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxWeaver;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@Lazy(false)
@RequiredArgsConstructor
public class DialogService {

    private final FxWeaver fxWeaver;
    private final ThemeService themeService;
    private final MessageService messageService;
    private final GuiStateService guiStateService;

    public ETDialog createDialog(String title, String text, Modality modality, List<ETButtonType> buttons, Window owner) {
        log.debug("Creating dialog...");
        var view = fxWeaver.load(ETDialog.class, messageService.getLocaleBundle());
        ETDialog etDialog = view.getController();
        var node = view.getView().orElseThrow(() -> new RuntimeException("Could not load view for ETDialog"));
        var scene = new Scene((Parent) node);
        themeService.setStyleSheets(scene);
        var stage = new Stage();
        stage.initStyle(StageStyle.UTILITY);
        stage.setResizable(false);
        // The scene must be on the stage before initModality below, which reaches the stage
        // through a label's scene window.
        stage.setScene(scene);
        etDialog.setStage(stage);
        // A null button list yields a single OK button carrying OK_DONE button data.
        if (buttons != null) {
            etDialog.setButtons(buttons);
        } else {
            var buttonTypeList = new ArrayList<ETButtonType>();
            buttonTypeList.add(new ETButtonType(new ButtonType(ButtonType.OK.getText(), ButtonBar.ButtonData.OK_DONE), true, false));
            etDialog.setButtons(buttonTypeList);
        }
        // The extra content box takes no layout space until something is added; the listener keeps
        // its managed flag equal to having children, so clearing it collapses the box again.
        etDialog.getOtherContent().setManaged(false);
        etDialog.getOtherContent().getChildren().addListener((ListChangeListener<Node>) change -> etDialog.getOtherContent().setManaged(!etDialog.getOtherContent().getChildren().isEmpty()));

        // The owner falls back to the main stage; with neither present, the dialog has no owner.
        if (owner != null) {
            stage.initOwner(owner);
        } else if (guiStateService.getMainStage() != null) {
            stage.initOwner(guiStateService.getMainStage());
        }
        etDialog.setText(text);
        etDialog.setTitle(title);
        // JavaFX allows initModality and initOwner only before a stage is first shown, so this
        // method must not show the dialog.
        etDialog.initModality(modality);
        log.debug("Dialog created.");
        return etDialog;
    }

    /**
     * Passes the main stage as owner; it may be null, and then the dialog has no owner.
     */
    public ETDialog createDialog(String title, String text, Modality modality, List<ETButtonType> buttons) {
        return createDialog(title, text, modality, buttons, guiStateService.getMainStage());
    }

    public ETDialog get(String text) {
        return get("", text);
    }

    public ETDialog get(String text, Alert.AlertType type) {
        return get("", text);
    }

    public ETDialog get(String title, String text) {
        return createDialog(title, text, Modality.WINDOW_MODAL, null);
    }

    public ETDialog get(String title, String text, Window owner) {
        return createDialog(title, text, Modality.WINDOW_MODAL, null, owner);
    }
}
