/*
 * Reports whether the transcript text area has a selection and attaches a case-insensitive
 * substring autocomplete popup to an editable JFoenix combo box. The popup and the combo box
 * dropdown exclude each other: typing shows the popup and hides the dropdown, and opening the
 * dropdown hides the popup.
 */
package eu.mimerix.easytranscript3.commons.fx.controls.textformattingcontrol;

import com.jfoenix.controls.JFXAutoCompletePopup;
import com.jfoenix.controls.JFXComboBox;

import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;

import java.util.Locale;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TextFormattingService {

    private final TranscriptTextArea transcriptTextArea;

    public boolean isSelectionActive() {
        // A bare caret has length 0 and counts as no selection.
        return transcriptTextArea.getSelection().getLength() > 0;
    }

    public <T> JFXAutoCompletePopup<T> addAutoCompletePopup(JFXComboBox<T> combobox) {
        JFXAutoCompletePopup<T> autoCompletePopup = new JFXAutoCompletePopup<>();
        autoCompletePopup.setFixedCellSize(36);
        // Suggestions are a snapshot of the items at call time; items added later are not
        // suggested.
        autoCompletePopup.getSuggestions().addAll(combobox.getItems());
        autoCompletePopup.setSelectionHandler(e -> combobox.setValue(e.getObject()));

        TextField editor = combobox.getEditor();
        editor.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            // Escape and Enter releases are consumed here, before the editor's own handlers see
            // them.
            if (e.getCode() == KeyCode.ESCAPE || e.getCode() == KeyCode.ENTER) {
                e.consume();
                return;
            }

            // Arrow keys move within the popup without filtering again, and an emptied editor
            // leaves the popup as it was.
            if (e.getCode().isArrowKey() || editor.getText().isEmpty()) return;

            // Both sides are lowercased, so typing "ari" matches "Arial".
            String query = editor.getText().toLowerCase(Locale.getDefault());
            autoCompletePopup.filter(item -> item.toString().toLowerCase(Locale.getDefault()).contains(query));

            if (autoCompletePopup.getFilteredSuggestions().isEmpty()) {
                autoCompletePopup.hide();
            } else {
                autoCompletePopup.show(editor);
                combobox.hide();
            }
        });

        // Opening the dropdown closes the popup, so the two lists never show at once.
        combobox.showingProperty().addListener((observable, wasShowing, showing) -> {
            if (showing) autoCompletePopup.hide();
        });
        return autoCompletePopup;
    }
}
