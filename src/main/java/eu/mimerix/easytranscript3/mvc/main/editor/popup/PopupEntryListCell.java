/*
 * Renders a popup entry's whole text as a single uncoloured node in a reused TextFlow, using the
 * same style classes as the highlighted cell but with no coloured part.
 */
package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import com.jfoenix.controls.JFXListCell;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class PopupEntryListCell extends JFXListCell<PopupEntry> {
    TextFlow textFlow = new TextFlow();
    Text uncoloredText = new Text();

    public PopupEntryListCell() {
        textFlow.getStyleClass().add("partial-highlighted");
        uncoloredText.getStyleClass().add("uncolored-text");
        textFlow.getChildren().add(uncoloredText);
    }

    @Override
    protected void updateItem(PopupEntry item, boolean empty){
        super.updateItem(item, empty);

        // Empty cells drop the graphic so recycled cells show nothing.
        if (empty){
            setGraphic(null);
        } else {
            uncoloredText.setText(item.getText());
            setGraphic(textFlow);
        }
    }
}
