package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.RequiredFieldValidator;

import eu.mimerix.easytranscript3.commons.fx.controls.DurationPickerController;
import eu.mimerix.easytranscript3.mvc.transcript.TranscriptCreationUIHelperService;
import eu.mimerix.easytranscript3.service.MessageService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for a single speaker media file entry in the transcript creation view.
 * Each entry represents one speaker/media file pair and contains controls for
 * selecting a media file, entering the speaker name, and an optional details
 * section with a duration picker.
 */
@Slf4j
@Component
@Scope("prototype")
@FxmlView("speakerFileEntry.fxml")
@RequiredArgsConstructor
@Getter
public class SpeakerFileEntryController {

    private final TranscriptCreationUIHelperService transcriptCreationUIHelperService;
    private final MessageService messageService;

    @FXML
    private VBox root;

    /**
     * Label displaying the path to the selected media file.
     */
    @FXML
    private Label mediaPathLabel;

    /**
     * Button to remove this speaker entry from the list.
     */
    @FXML
    private Button removeSpeakerButton;

    /**
     * Button to open a file dialog for selecting a media file.
     */
    @FXML
    private Button mediaFileButton;

    /**
     * Text field for entering the speaker's name.
     */
    @FXML
    private JFXTextField speakerNameTextField;

    @FXML
    private HBox detailsHBox;

    @FXML
    private DurationPickerController durationPickerController;

    /**
     * Observable property indicating if the entry is valid.
     * An entry is valid when a media file is selected and, if the details are shown,
     * the speaker name is not blank.
     */
    private final SimpleBooleanProperty validProperty = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty showDetailsProperty = new SimpleBooleanProperty(false);

    @FXML
    public void initialize() {
        // Details row is hidden and takes no layout space until showDetailsProperty is true;
        // binding managed as well as visible keeps the row from leaving a gap.
        detailsHBox.visibleProperty().bind(showDetailsProperty);
        detailsHBox.managedProperty().bind(showDetailsProperty);

        mediaFileButton.setText(mediaFileButton.getText() + " ›");

        removeSpeakerButton.setOnAction(event -> removeSpeaker());

        mediaFileButton.setOnAction(event -> {
            // A null or empty result from the dialog leaves the previously selected path in place.
            var media = transcriptCreationUIHelperService.openMediaFile((Stage) mediaFileButton.getScene().getWindow());
            if (media != null && !media.isEmpty()) {
                mediaPathLabel.setText(media);
            }
        });

        // Validity is recomputed when any of its three inputs changes, so validProperty never lags
        // behind the path, the name or the details flag.
        mediaPathLabel.textProperty().addListener((obs, old, newValue) -> checkForValidity());
        speakerNameTextField.textProperty().addListener((obs, old, newValue) -> checkForValidity());
        showDetailsProperty.addListener((obs, old, newValue) -> checkForValidity());

        setupValidation();
    }

    private void setupValidation() {
        var bundle = messageService.getLocaleBundle();
        speakerNameTextField.getValidators().add(new RequiredFieldValidator(
                bundle.getString("createTranscriptScreen.pleaseEnterName")));
        // The name is validated only when the field loses focus, so the required-field message
        // does not appear while the user is still typing.
        speakerNameTextField.focusedProperty().addListener((obs, old, isFocused) -> {
            if (!isFocused) {
                speakerNameTextField.validate();
            }
        });
    }

    /**
     * Updates the {@link #validProperty} based on whether a media file is selected
     * and, if the details are shown, the speaker name is not blank.
     */
    private void checkForValidity() {
        // The speaker name only counts while details are shown; with details hidden, a selected
        // media path alone makes the entry valid. A blank path is always invalid.
        validProperty.set(!mediaPathLabel.getText().isBlank() && (!showDetailsProperty.get() || !speakerNameTextField.getText().isBlank()));
    }

    /**
     * Removes this speaker entry from the list by removing it from its parent pane.
     */
    public void removeSpeaker() {
        // If the entry is not inside a Pane (or has no parent), nothing is removed.
        if (root.getParent() instanceof Pane pane) {
            pane.getChildren().remove(root);
        }
    }

    /**
     * Either argument may be null to keep the default; a non-null showDetails is bound, so the
     * details row then follows that external property and showDetailsProperty can no longer be set
     * directly.
     */
    public void prepare(String mediaPath, BooleanProperty showDetails) {
        if (mediaPath != null) mediaPathLabel.setText(mediaPath);
        if (showDetails != null) showDetailsProperty.bind(showDetails);
    }
}
