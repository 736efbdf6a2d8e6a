package eu.mimerix.easytranscript3.mvc.main.drawer;

import com.jfoenix.controls.JFXTextField;

import eu.mimerix.easytranscript3.commons.fx.FXUiService;
import eu.mimerix.easytranscript3.commons.fx.MinLengthValidator;
import eu.mimerix.easytranscript3.commons.fx.NoDuplicatesTextFieldValidator;
import eu.mimerix.easytranscript3.commons.fx.NotEqualToPlayerSettingsTextFieldValidator;
import eu.mimerix.easytranscript3.commons.fx.controls.KeyCombinationTextField;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.SVGPath;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Keeps the rows of the shortcut grid in step with what the user types. The last row is always an
 * empty entry row, and whenever a row is filled a new empty one is appended.
 */
@RequiredArgsConstructor
@Component
@Slf4j
public class ShortcutGridPaneManager {

    private final MessageService messageService;
    private final ConfigurationService configurationService;
    private final FXUiService fxUiService;
    private final DrawerService drawerService;

    private GridPane shortcutGridPane;

    /**
     * @param shortcutGridPane grid pane to manage new row additions and deletions
     */
    public void initialize(GridPane shortcutGridPane) {
        // This must be called before addNewShortcut or deleteShortcutWithIndex, because both of
        // them use this pane.
        this.shortcutGridPane = shortcutGridPane;
    }

    /**
     * Adds a new shortcut to the grid pane. Creates TextFields for each column, a Button to
     * delete the row and sets event listeners for textProperty changes and for lost focus.
     * Triggers add and delete events. Also validates.
     *
     * @param shortcut that user specifies with keys (e.g. Ctrl+Alt+1)
     * @param fullWord that shortcut represents (e.g. [Husten])
     */
    public void addNewShortcut(String shortcut, String fullWord) {
        // replace the platform independent key name by the platform specific one
        shortcut = KeyCombinationTextField.replacePlatformIndependentBySpecific(shortcut);

        log.debug("Adding new shortcut with combination '{}' and full word '{}'", shortcut, fullWord);

        KeyCombinationTextField first = new KeyCombinationTextField(true);
        first.setText(shortcut);
        first.setPromptText(messageService.getLocaleBundle().getString("transcriptPropertiesScreen.shortcut"));

        NoDuplicatesTextFieldValidator validator = new NoDuplicatesTextFieldValidator();
        NotEqualToPlayerSettingsTextFieldValidator notEqualToPlayerSettingsTextFieldValidator = new NotEqualToPlayerSettingsTextFieldValidator(configurationService.getConfiguration());
        MinLengthValidator stringLengthValidator = new MinLengthValidator(2,
                messageService.getLocaleBundle().getString("drawer.invalidError"));
        validator.setMessage(messageService.getLocaleBundle().getString("drawer.duplicateError"));
        notEqualToPlayerSettingsTextFieldValidator.setMessage(messageService.getLocaleBundle().getString("drawer.duplicateError"));
        first.getValidators().addAll(validator, stringLengthValidator, notEqualToPlayerSettingsTextFieldValidator);

        JFXTextField full = new JFXTextField(fullWord);
        full.setPromptText(messageService.getLocaleBundle().getString("transcriptPropertiesScreen.fullWord"));

        // The same listener is attached to both fields, so typing in either one can add or remove
        // a row.
        ChangeListener<String> textChangeListener = (observable, oldValue, newValue) -> {
            // if a new text is added.
            if (oldValue.isEmpty() && !newValue.isEmpty() && GridPane.getRowIndex(first) + 1 == fxUiService.getGridPaneRowCount(shortcutGridPane)) {
                // This call is recursive, but the new row starts empty, so its own listener does
                // not fire for it.
                addNewShortcut("", "");
            } else if (first.getText().isEmpty() && full.getText().isEmpty()) { // if text is cleared.
                // When both fields are cleared, the row is removed. For the last row,
                // deleteShortcutWithIndex returns without doing anything, so the entry row stays.
                deleteShortcutWithIndex(GridPane.getRowIndex(first));
            }
        };

        first.textProperty().addListener(textChangeListener);
        full.textProperty().addListener(textChangeListener);

        full.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // if focus out of full word text field, show error if only other field is full (same for first).
            if (Boolean.FALSE.equals(newValue)) {
                if (full.getText().isEmpty() && !first.getText().isEmpty()) {
                    full.getStyleClass().add("error-in-field");
                } else {
                    full.getStyleClass().remove("error-in-field");
                    first.getStyleClass().remove("error-in-field");
                }
            }
            // The key field is checked again on every focus change of either field, because
            // duplicate and length errors depend only on the key text.
            first.validate();
        });

        first.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                if (first.getText().isEmpty() && !full.getText().isEmpty()) {
                    full.getStyleClass().add("error-in-field");
                } else {
                    first.getStyleClass().remove("error-in-field");
                    full.getStyleClass().remove("error-in-field");
                }
            }
            first.validate();
        });

        Button deleteButton = new Button();
        SVGPath svgPath = new SVGPath();
        svgPath.setContent("M9.05160734,0.162718455 C9.26856528,-0.054239485 9.62032361,-0.054239485 9.83728155,0.162718455 C10.034516,0.359952946 10.0524464,0.668592711 9.89107277,0.886082706 L9.83728155,0.948392656 L0.948392656,9.83728155 C0.731434716,10.0542395 0.379676395,10.0542395 0.162718455,9.83728155 C-0.0345160359,9.64004705 -0.0524464441,9.33140729 0.10892723,9.11391729 L0.162718455,9.05160734 L9.05160734,0.162718455 ZM9.05160734,0.162718455 C9.26856528,-0.054239485 9.62032361,-0.054239485 9.83728155,0.162718455 C10.034516,0.359952946 10.0524464,0.668592711 9.89107277,0.886082706 L9.83728155,0.948392656 L0.948392656,9.83728155 C0.731434716,10.0542395 0.379676395,10.0542395 0.162718455,9.83728155 C-0.0345160359,9.64004705 -0.0524464441,9.33140729 0.10892723,9.11391729 L0.162718455,9.05160734 L9.05160734,0.162718455 Z M0.162718455,0.162718455 C0.359952946,-0.0345160359 0.668592711,-0.0524464441 0.886082706,0.10892723 L0.948392656,0.162718455 L9.83728155,9.05160734 C10.0542395,9.26856528 10.0542395,9.62032361 9.83728155,9.83728155 C9.64004705,10.034516 9.33140729,10.0524464 9.11391729,9.89107277 L9.05160734,9.83728155 L0.162718455,0.948392656 C-0.054239485,0.731434716 -0.054239485,0.379676395 0.162718455,0.162718455 ZM0.162718455,0.162718455 C0.359952946,-0.0345160359 0.668592711,-0.0524464441 0.886082706,0.10892723 L0.948392656,0.162718455 L9.83728155,9.05160734 C10.0542395,9.26856528 10.0542395,9.62032361 9.83728155,9.83728155 C9.64004705,10.034516 9.33140729,10.0524464 9.11391729,9.89107277 L9.05160734,9.83728155 L0.162718455,0.948392656 C-0.054239485,0.731434716 -0.054239485,0.379676395 0.162718455,0.162718455 Z");
        svgPath.getStyleClass().add("delete-icon");
        deleteButton.setGraphic(svgPath);
        // The row index is looked up when the button is clicked rather than captured when the row
        // is made, because deleting earlier rows moves this row's index.
        deleteButton.setOnAction(event -> deleteShortcutWithIndex(GridPane.getRowIndex(deleteButton)));

        // The new row goes at the current row count, so rows are always appended at the bottom.
        shortcutGridPane.addRow(
                fxUiService.getGridPaneRowCount(shortcutGridPane),
                first,
                full,
                deleteButton);

        // if focus leaves a completely filled row, validate and set the key combinations of all shortcuts.
        ChangeListener<Boolean> focusedListener = (observable, oldValue, newValue) -> {
            // Key combinations are updated only for complete rows, so partly filled rows never
            // become active.
            if (Boolean.FALSE.equals(newValue) && !first.getText().isEmpty() && !full.getText().isEmpty()) {
                drawerService.validateAndSetKeyCombinations(shortcutGridPane.getChildren());
            }
        };

        first.focusedProperty().addListener(focusedListener);
        full.focusedProperty().addListener(focusedListener);
    }

    /**
     * Deletes the shortcut row with the specified index and calls {@link DrawerService#validateAndSetKeyCombinations}.
     * The last row is kept, hence, if index is the last row or beyond, the method does nothing.
     * If no row is left afterwards, an empty one is added.
     *
     * @param index row index of button
     */
    public void deleteShortcutWithIndex(int index) {
        // The last row is the trailing entry row and is never deleted. Indices at or past it are
        // ignored.
        if (index >= shortcutGridPane.getRowCount() - 1) {
            return;
        }
        fxUiService.deleteRow(shortcutGridPane, index);

        // If no row is left after deleting, an empty one is added so there is always one row to
        // type into.
        if (fxUiService.getGridPaneRowCount(shortcutGridPane) == 0) {
            addNewShortcut("", "");
        }
        // Any deletion can change which combinations are duplicates, so all rows are checked
        // again.
        drawerService.validateAndSetKeyCombinations(shortcutGridPane.getChildren());
    }
}
