/*
 * Opens file dialogs for picking a media file and a transcript save location, and resizes the
 * transcript property grid depending on whether a media path is set. Both dialogs start in the
 * directory stored on Main. After a successful pick they write the chosen file's parent folder
 * back there, so the next dialog opens where the last one ended. The media filters offered follow
 * the configuration flag that chooses between the VLCJ player and the FX player.
 */
package eu.mimerix.easytranscript3.mvc.transcript;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.mvc.player.fx.FXPlayer;
import eu.mimerix.easytranscript3.mvc.player.vlcj.VLCJPlayer;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.File;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
@RequiredArgsConstructor
@Slf4j
public class TranscriptCreationUIHelperService {
    private final ConfigurationService configurationService;
    private final TranscriptService transcriptService;

    /**
     * Returns the selected file's path as a string, or an empty string when the dialog is
     * cancelled. That empty string is the no-path case updateGridPanesOfTranscriptPropertyScreen
     * checks with isEmpty.
     */
    public String openMediaFile(Stage stage) {
        FileChooser filechooser = new FileChooser();

        if (Main.getRecentOpenedFileChooserPath() != null) {
            filechooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
        }
        filechooser.getExtensionFilters().addAll(
                configurationService.getConfiguration().isUseVLCPlayer() ? VLCJPlayer.getSupportedFormats() : FXPlayer.getSupportedFormats());

        File selectedFile = filechooser.showOpenDialog(stage);
        if (selectedFile != null) {
            Main.setRecentOpenedFileChooserPath(selectedFile.toPath().getParent().toFile());

            return selectedFile.toString();
        } else {
            return "";
        }
    }

    /**
     * An empty path collapses the first column to 0 percent and removes the gap; any other path
     * gives it 70 percent with a gap of 15. The grid needs at least one column constraint, because
     * getFirst throws on an empty list.
     */
    public void updateGridPanesOfTranscriptPropertyScreen(String path, GridPane transcriptPropertySettingsGridPane) {
        if (path.isEmpty()) {
            transcriptPropertySettingsGridPane.getColumnConstraints().getFirst().setPercentWidth(0);
            transcriptPropertySettingsGridPane.setHgap(0);
        } else {
            transcriptPropertySettingsGridPane.setHgap(15);
            transcriptPropertySettingsGridPane.getColumnConstraints().getFirst().setPercentWidth(70);
        }
    }

    /**
     * The label must already be in a scene whose window is a Stage. Its text changes only when a
     * location is chosen, so cancelling keeps the previous location.
     */
    public void setTranscriptLocation(Label transcriptLocationLabel, boolean useEttExtension) {
        Stage stage = (Stage) transcriptLocationLabel.getScene().getWindow();

        FileChooser filechooser = new FileChooser();
        if (Main.getRecentOpenedFileChooserPath() != null) {
            filechooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
        }
        if (useEttExtension) {
            filechooser.getExtensionFilters().add(transcriptService.getEttFilter());
        }

        File transcriptLocation = filechooser.showSaveDialog(stage);
        if (transcriptLocation != null) {
            transcriptLocationLabel.setText(transcriptLocation.toString());

            Main.setRecentOpenedFileChooserPath(transcriptLocation.toPath().getParent().toFile());
        }
    }

}
