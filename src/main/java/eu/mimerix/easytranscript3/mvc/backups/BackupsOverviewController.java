/*
 * Shows the backups from BackupService in a two-column table and lets the user open or delete the
 * selected one. reset loads the rows again from listBackups. Both actions read the current
 * selection. The buttons are disabled while nothing is selected, which keeps the handlers from
 * getting a null backup. Deleting reloads the list whether or not the deletion worked.
 */
package eu.mimerix.easytranscript3.mvc.backups;

import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.io.BackupService;
import eu.mimerix.easytranscript3.commons.io.BackupService.Backup;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.mvc.ExtendedController;

import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Lists the backup snapshots {@link BackupService} keeps, newest first, and opens or deletes the selected one.
 */
@FxmlView("backupsOverview.fxml")
@Component
@StageTitle("%backupsScreen.Title")
@Slf4j
@Lazy
@RequiredArgsConstructor
public class BackupsOverviewController extends ExtendedController {

    /**
     * The zone lets values that carry none, such as an Instant, be formatted; times show in the
     * system's zone in the locale's medium date-time style.
     */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

    private final BackupService backupService;
    private final LoadTranscriptService loadTranscriptService;

    @FXML
    private TableView<Backup> backupsTableView;
    @FXML
    private TableColumn<Backup, String> transcriptTableColumn;
    @FXML
    private TableColumn<Backup, String> timeTableColumn;
    @FXML
    private Button openButton;
    @FXML
    private Button deleteButton;

    @Override
    public void initializeController() {
        // Each row shows the original transcript's path as text, not the snapshot's.
        transcriptTableColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().original().toString()));
        timeTableColumn.setCellValueFactory(cell -> new SimpleStringProperty(TIME_FORMAT.format(cell.getValue().timestamp())));
        // Binding to the selection keeps both buttons disabled while no row is selected, so the
        // handlers below can use the selected item without a null check.
        openButton.disableProperty().bind(backupsTableView.getSelectionModel().selectedItemProperty().isNull());
        deleteButton.disableProperty().bind(backupsTableView.getSelectionModel().selectedItemProperty().isNull());
        reset();
    }

    @Override
    public void reset() {
        // setAll replaces every row with the current list, so deleted snapshots disappear.
        backupsTableView.getItems().setAll(backupService.listBackups());
    }

    /**
     * Opens the selected snapshot; the restored transcript saves back to where its original lives.
     */
    @FXML
    private void openBackup() {
        Backup backup = backupsTableView.getSelectionModel().getSelectedItem();
        // The overview closes before the snapshot is loaded.
        getStage().close();
        loadTranscriptService.openBackup(backup.snapshot(), backup.original());
    }

    @FXML
    private void deleteBackup() {
        Backup backup = backupsTableView.getSelectionModel().getSelectedItem();
        try {
            // A snapshot that is already gone is not an error here; the reset below simply drops
            // its row.
            Files.deleteIfExists(backup.snapshot());
        } catch (IOException e) {
            log.error("Could not delete backup {}.", backup.snapshot(), e);
            // A failed deletion is logged and shown to the user, then the list is still reloaded
            // from disk.
            getExceptionAlert().showModal();
        }
        reset();
    }

    @FXML
    private void close() {
        getStage().close();
    }
}
