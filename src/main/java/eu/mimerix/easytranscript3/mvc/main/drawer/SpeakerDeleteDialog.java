package eu.mimerix.easytranscript3.mvc.main.drawer;

import com.jfoenix.controls.JFXRadioButton;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.fx.controls.jfoenix.CustomJFXComboBox;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.service.MessageService;

import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * <p>Modal dialog asking how a speaker is to be removed: unlink it, delete all its
 * occurrences, or merge it into another speaker. Merging requires a target speaker, so
 * the merge option is only offered when at least one merge target exists.</p>
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class SpeakerDeleteDialog {

    /**
     * UNLINK is the default and also the result when nothing else applies. DELETE_ALL and MERGE
     * must be chosen explicitly.
     */
    public enum Mode {
        UNLINK,
        DELETE_ALL,
        MERGE
    }

    /**
     * The chosen way of deleting a speaker.
     * @param mergeTarget speaker to merge into (only with {@code MERGE})
     */
    public record Choice(Mode mode, Speaker mergeTarget) {
    }

    private final DialogService dialogService;
    private final MessageService messageService;

    /**
     * Prompts the user for a deletion mode. Blocks until the dialog is closed.
     *
     * @param mergeTargets speakers that could be merged into (may be empty)
     * @return the user's choice, or empty if the dialog was cancelled or no merge target was chosen
     */
    public Optional<Choice> prompt(List<Speaker> mergeTargets) {
        ToggleGroup group = new ToggleGroup();

        JFXRadioButton unlink = optionRadio("drawer.deleteSpeakerUnlink", group);
        // UNLINK is selected at the start, so an OK with no other change always gives UNLINK.
        unlink.setSelected(true);
        JFXRadioButton deleteAll = optionRadio("drawer.deleteSpeakerAllOccurrences", group);

        VBox options = new VBox(16, unlink, deleteAll);

        JFXRadioButton merge = null;
        CustomJFXComboBox<Speaker> targetBox = null;
        // The merge row is built only when there are targets, so merge and targetBox stay null
        // otherwise.
        if (!mergeTargets.isEmpty()) {
            merge = optionRadio("drawer.deleteSpeakerMerge", group);
            targetBox = new CustomJFXComboBox<>(FXCollections.observableArrayList(mergeTargets));
            targetBox.setConverter(speakerNameConverter());
            // The first target is preselected, so choosing merge gives a target straight away
            // without picking one from the list.
            targetBox.getSelectionModel().selectFirst();
            targetBox.setPrefWidth(200);
            // The combo box is enabled only while merge is selected, so the target cannot be
            // changed under a different option.
            targetBox.disableProperty().bind(merge.selectedProperty().not());

            HBox mergeRow = new HBox(12, merge, targetBox);
            mergeRow.setAlignment(Pos.CENTER_LEFT);
            options.getChildren().add(mergeRow);
        }
        ETButtonType ok = new ETButtonType(ButtonType.OK, true, false);
        ETButtonType cancel = new ETButtonType(ButtonType.CANCEL, false, true);
        ETDialog dialog = dialogService.createDialog(
                messageService.getLocaleBundle().getString("drawer.deleteSpeakerTitle"),
                messageService.getLocaleBundle().getString("drawer.deleteSpeakerChoice"),
                Modality.WINDOW_MODAL,
                List.of(ok, cancel));
        dialog.getOtherContent().getChildren().add(options);

        ButtonType result = dialog.showAndWait();
        // Any result other than OK, including closing the window, counts as cancelled.
        if (result != ButtonType.OK) {
            return Optional.empty();
        }
        Toggle selected = group.getSelectedToggle();
        if (selected == deleteAll) {
            return Optional.of(new Choice(Mode.DELETE_ALL, null));
        }
        // The null check is needed because merge does not exist when mergeTargets is empty. If
        // merge exists, targetBox exists too.
        if (merge != null && selected == merge) {
            Speaker target = targetBox.getValue();
            // A MERGE choice with no target is returned as empty, the same as a cancel.
            return target == null ? Optional.empty() : Optional.of(new Choice(Mode.MERGE, target));
        }
        return Optional.of(new Choice(Mode.UNLINK, null));
    }

    private JFXRadioButton optionRadio(String key, ToggleGroup group) {
        JFXRadioButton radio = new JFXRadioButton(messageService.getLocaleBundle().getString(key));
        radio.setToggleGroup(group);
        return radio;
    }

    private StringConverter<Speaker> speakerNameConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(Speaker speaker) {
                return speaker == null ? "" : speaker.getName();
            }

            @Override
            public Speaker fromString(String string) {
                // Speakers cannot be built from typed text, so this converter only turns a speaker
                // into its shown name.
                return null;
            }
        };
    }
}
