/*
 * Drives an FXML formatting panel with font family and size combo boxes, bold, italic and
 * underline toggles, and four alignment toggles. initialize groups the alignment toggles so
 * exactly one stays selected, binds the alignment row to hideAlignment, and fills both combo
 * boxes. It then attaches the service's autocomplete popup and checks the typed font whenever the
 * font editor loses focus. Prototype scope gives each view its own controller and state.
 */
package eu.mimerix.easytranscript3.commons.fx.controls.textformattingcontrol;

import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.controls.jfoenix.CustomJFXComboBox;
import eu.mimerix.easytranscript3.service.MessageService;

import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@FxmlView("textFormatting.fxml")
@Getter
@RequiredArgsConstructor
@Slf4j
public class TextFormattingController {

    /**
     * Supplies the autocomplete popup and tells whether the transcript currently has a text
     * selection.
     */
    private final TextFormattingService formattingService;
    private final MessageService messageService;

    /**
     * Starts false, so the alignment row is shown until setHideAlignment(true) is called.
     */
    private final SimpleBooleanProperty hideAlignment = new SimpleBooleanProperty(false);

    @FXML
    private CustomJFXComboBox<String> textFontComboBox;
    @FXML
    private CustomJFXComboBox<String> textFontSizeComboBox;
    @FXML
    private ToggleButton textBoldToggleButton;
    @FXML
    private ToggleButton textItalicToggleButton;
    @FXML
    private ToggleButton textUnderlineToggleButton;
    @FXML
    private HBox textOrientationHBox;
    @FXML
    private ToggleButton textLeftToRightToggleButton;
    @FXML
    private ToggleButton textCenterToggleButton;
    @FXML
    private ToggleButton textJustifyToggleButton;
    @FXML
    private ToggleButton textRightToLeftToggleButton;
    @FXML
    private VBox root;

    /**
     * Built in code rather than in FXML, so it exists only after initialize has run.
     */
    private ToggleGroup textOrientationToggleGroup;

    @FXML
    public void initialize() {
        textOrientationToggleGroup = new ToggleGroup();
        textOrientationToggleGroup.getToggles().addAll(
                textLeftToRightToggleButton,
                textRightToLeftToggleButton,
                textCenterToggleButton,
                textJustifyToggleButton
        );
        // Left-to-right is the default alignment.
        textOrientationToggleGroup.selectToggle(textLeftToRightToggleButton);

        // Forces a selected toggle button to remain selected when clicked again
        textOrientationToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // Clicking the selected toggle again clears the group's selection (new value null);
            // reselecting the old toggle keeps one alignment selected at all times.
            if (newToggle == null && oldToggle != null) {
                oldToggle.setSelected(true);
            }
        });

        // Show according to alignment property.
        textOrientationHBox.managedProperty().bind(hideAlignment.not());
        // Managed is bound as well as visible, so a hidden row also takes no layout space.
        textOrientationHBox.visibleProperty().bind(hideAlignment.not());

        ObservableList<String> fonts = FXCollections.observableList(Utils.getFontFamilies());
        textFontComboBox.getItems().addAll(fonts);
        textFontSizeComboBox.getItems().addAll(Utils.getFontSizes().stream().map(String::valueOf).toList());

        // Must come after the items are filled, because the popup copies the combo box items as
        // its suggestions when it is created.
        formattingService.addAutoCompletePopup(textFontComboBox);
        textFontComboBox.getEditor().focusedProperty().addListener((observable, oldFocused, focused) -> {
            // Only the loss of focus triggers the check; typing alone never resets the font.
            if (!focused) ensureSetFontExists();
        });
    }

    public void ensureSetFontExists() {
        String font = textFontComboBox.getEditor().getText();
        ResourceBundle bundle = messageService.getLocaleBundle();
        // With an active selection the editor may show the localized mixed-fonts placeholder,
        // which is not a font name, so it is left as is.
        if (formattingService.isSelectionActive() &&
                font.equals(bundle.getString("drawer.fontsMixed"))) {
            return;
        }
        // An unknown name falls back to Monospaced, then Arial, then the first list entry; on an
        // empty list getFirst throws.
        if (!textFontComboBox.getItems().contains(font)) {
            if (textFontComboBox.getItems().contains("Monospaced"))
                textFontComboBox.setValue("Monospaced");
            else if (textFontComboBox.getItems().contains("Arial"))
                textFontComboBox.setValue("Arial");
            else textFontComboBox.setValue(textFontComboBox.getItems().getFirst());
        }
    }

    public void setHideAlignment(boolean hide) {
        hideAlignment.set(hide);
    }

    public boolean isHideAlignment() {
        return hideAlignment.get();
    }

    /**
     * Values such as null, "abc" or "14.5" fail to parse and yield 12.
     */
    public int getFontSizeValue() {
        String value = textFontSizeComboBox.getValue();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 12;
        }
    }

    /**
     * Stored as a string so it matches the String.valueOf entries added in initialize.
     */
    public void setFontSizeValue(int number) {
        textFontSizeComboBox.setValue(String.valueOf(number));
    }
}
