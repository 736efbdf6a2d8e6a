package eu.mimerix.easytranscript3.mvc.welcome;

import eu.mimerix.easytranscript3.commons.types.RecentLoaded;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

/**
 * List cell showing one recently loaded transcript as title and path, with a delete button that
 * appears while the pointer is over the cell.
 */
@Slf4j
public class RecentListCell extends ListCell<RecentLoaded> {

    private final double width;

    @FXML
    private Label titleLabel;

    @FXML
    private Label pathLabel;

    @FXML
    private HBox rootHBox;

    @FXML
    private VBox textVbox;

    @FXML
    public Button deleteButton;

    private FXMLLoader fxmlLoader;

    /**
     * The width is taken once when the cell is created and is not updated if the list is resized
     * later.
     */
    RecentListCell(double width) {
        this.width = width;
    }

    @Override
    protected void updateItem(RecentLoaded recentLoaded, boolean empty) {
        super.updateItem(recentLoaded, empty);
        if (empty || recentLoaded == null) {
            setText(null);
            setGraphic(null);
            // An emptied cell shows no delete button, so hovering it does nothing; the exit
            // handler stays to reset the cursor if the pointer is still over the cell.
            setOnMouseEntered(null);
        } else {
            // The FXML is loaded once per cell and then reused, because cells are recycled for
            // different items; this cell is its own controller, so the FXML fields are filled in
            // by this load.
            if (fxmlLoader == null) {
                fxmlLoader =
                        new FXMLLoader(getClass().getResource("/eu/mimerix/easytranscript3/mvc/welcome/recentlistcell/recentListCell.fxml"));
                fxmlLoader.setController(this);
                try {
                    fxmlLoader.load();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
            // 55 pixels are kept back from the cell width for the delete button and padding; a
            // 300-pixel list gives a 245-pixel text column.
            textVbox.setPrefWidth(this.width - 55);
            textVbox.setMaxWidth(this.width - 55);
            rootHBox.setPrefWidth(this.width - 55);
            // The handlers are replaced on every update, so they always act on the item the cell
            // currently shows. The exit handler uses the cell's own scene, since the button is
            // detached once the cell turns empty.
            setOnMouseEntered(event -> {
                deleteButton.setVisible(true);
                deleteButton.getScene().setCursor(Cursor.HAND);
            });
            setOnMouseExited(event -> {
                getScene().setCursor(Cursor.DEFAULT);
                deleteButton.setVisible(false);
            });
            deleteButton.setOnMouseEntered(event -> deleteButton.setOpacity(1.0));
            deleteButton.setOnMouseExited(event -> deleteButton.setOpacity(0.5));
            // The cell only marks the item; the listener set up by the welcome screen removes it
            // from the list and the configuration.
            deleteButton.setOnAction(event -> recentLoaded.setToBeDeleted(true));
            this.pathLabel.setMaxWidth(this.rootHBox.getPrefWidth());
            this.titleLabel.setMaxWidth(this.rootHBox.getPrefWidth());
            this.titleLabel.setText(recentLoaded.getTitle());
            this.pathLabel.setText(recentLoaded.getPath());
            setText(null);
            setGraphic(this.rootHBox);
        }
    }
}
