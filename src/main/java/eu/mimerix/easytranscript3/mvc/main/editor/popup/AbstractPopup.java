package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import com.jfoenix.controls.JFXListView;

import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.main.MainController;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;

import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Popup;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * A popup to select items from a list. This class is generic and can be used to implement popups for different purposes.
 * Most importantly it provides the basic functionality for a popup.
 *
 * @param <ListEntry> the type of the list items
 * @param <PositioningReference> the type of the positioning reference. This is used to determine the position of the popup.
 */
@Slf4j
public abstract class AbstractPopup<ListEntry extends PopupEntry, PositioningReference> extends Popup {
    @Getter
    private final TranscriptTextArea transcriptTextArea;
    /**
     * Package-private so subclasses set its cell factory and items; the size limits below keep
     * long lists scrollable and an empty list visible.
     */
    JFXListView<ListEntry> listView;

    protected AbstractPopup(TranscriptTextArea transcriptTextArea) {
        this.transcriptTextArea = transcriptTextArea;

        // closes the popup with a click/touch not on the popup
        setAutoHide(true);

        listView = new JFXListView<>();
        listView.setMaxHeight(400);
        listView.setPrefWidth(165);
        listView.setMinHeight(60);

        final ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(listView);
        scrollPane.getStyleClass().add("suggestion-popup");

        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        getContent().add(scrollPane);

        // Acts on a single primary click only when an item is selected, so clicks on empty space
        // do nothing.
        listView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 1 && listView.getSelectionModel().getSelectedItem() != null) {
                insertValue();
            }
        });

        listView.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER) && listView.getSelectionModel().getSelectedItem() != null) {
                insertValue();
            }

            if (event.getCode().equals(KeyCode.ESCAPE)) {
                hide();
            }

            // Arrow keys move the caret one position in the text area and close the popup instead
            // of moving inside the list.
            if (event.getCode().equals(KeyCode.RIGHT)) {
                transcriptTextArea.moveTo(transcriptTextArea.getCaretPosition() + 1);
                hide();
            }

            if (event.getCode().equals(KeyCode.LEFT)) {
                transcriptTextArea.moveTo(transcriptTextArea.getCaretPosition() - 1);
                hide();
            }
        });
    }

    /**
     * Inserts first, then hides; subclasses may still read the selection inside insert.
     */
    private void insertValue() {
        ListEntry text = listView.getSelectionModel().getSelectedItem();
        insert(text);
        hide();
    }

    abstract void insert(ListEntry text);

    /**
     * Copies the menu bar's current effect onto the popup so it matches the window's state; the
     * cast requires the controller to be a MainController. Selects the first entry so Enter works
     * right away.
     */
    void showAt(ExtendedController controller, double screenX, double screenY) {
        getScene().getRoot().setEffect(((MainController) controller).getMenuBarController().getRoot().getEffect());
        show(controller.getStage(), screenX, screenY);
        listView.getSelectionModel().select(0);
    }

    abstract void show(PositioningReference positioningReference);
}
