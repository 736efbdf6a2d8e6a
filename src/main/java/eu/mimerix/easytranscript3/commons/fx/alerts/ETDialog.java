/*
 * Controller for the dialog's FXML view. It turns ETButtonType entries into ButtonBar buttons,
 * each of which records its entry and closes the stage; showAndWait blocks until that happens and
 * reports the chosen ButtonType. Prototype scope gives each loaded view its own controller and its
 * own state.
 */
package eu.mimerix.easytranscript3.commons.fx.alerts;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@FxmlView("etDialog.fxml")
@Component
@Scope("prototype")
@Slf4j
public class ETDialog {

    /**
     * Set by a button's action just before the stage closes; it stays null when the window is
     * closed in any other way.
     */
    ETButtonType selectedButtonType;
    @FXML
    private VBox root;
    @FXML
    private Label text;
    @FXML
    private ButtonBar buttonBar;
    @FXML
    @Getter
    private VBox otherContent;
    @Getter
    @Setter
    private Stage stage;

    protected Button createButton(ETButtonType buttonType) {
        var button = new Button(buttonType.getButtonType().getText());
        // The ButtonData taken from the ButtonType decides where the ButtonBar places the button.
        var buttonData = buttonType.getButtonType().getButtonData();
        ButtonBar.setButtonData(button, buttonData);
        // Enter activation and the primary style both follow the ETButtonType default flag.
        button.setDefaultButton(buttonType.isDefaultButton());
        if (buttonType.isDefaultButton()) {
            button.getStyleClass().add("primary-button");
        } else {
            button.getStyleClass().add("secondary-button");
        }
        // A button built from a cancel entry fires on Escape.
        button.setCancelButton(buttonType.isCancelButton());
        return button;
    }

    public void setText(String content) {
        text.setText(content);
    }

    /**
     * Replaces any existing buttons. The stage must be set before a button is clicked, because the
     * action closes it.
     */
    public void setButtons(List<ETButtonType> buttons) {
        buttonBar.getButtons().clear();
        buttons.forEach(b -> {
            var button = createButton(b);
            button.setOnAction(event -> {
                selectedButtonType = b;
                stage.close();
            });
            buttonBar.getButtons().add(button);
        });
    }

    public ButtonType showAndWait() {
        // Reset so that a choice from an earlier showing is not reported again; the result is null
        // when the dialog closes without a button, for example through the window's close control.
        selectedButtonType = null;
        stage.centerOnScreen();
        stage.showAndWait();
        return selectedButtonType == null ? null : selectedButtonType.getButtonType();
    }

    /**
     * Reaches the stage through the label's scene window, so the scene must already be on the
     * stage, and this must run before the stage is shown.
     */
    public void initModality(Modality modality) {
        ((Stage) text.getScene().getWindow()).initModality(modality);
    }

    public void setTitle(String title) {
        stage.setTitle(title);
    }
}
