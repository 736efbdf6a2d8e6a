/*
 * Renders an autocomplete suggestion in two styled parts inside one reused TextFlow, so the typed
 * prefix can look different from the rest of the word.
 */
package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import com.jfoenix.controls.JFXListCell;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * A list cell that highlights the part of the word already matching the entered text.
 */
public class PartialHighlightedListCell extends JFXListCell<AutocompleteWord> {
    TextFlow textFlow = new TextFlow();
    Text coloredText = new Text();
    Text uncoloredText = new Text();

    public PartialHighlightedListCell() {
        textFlow.getStyleClass().add("partial-highlighted");
        textFlow.getChildren().add(coloredText);
        coloredText.getStyleClass().add("colored-text");
        textFlow.getChildren().add(uncoloredText);
        uncoloredText.getStyleClass().add("uncolored-text");
    }

    @Override
    protected void updateItem(AutocompleteWord item, boolean empty){
        super.updateItem(item, empty);

        // Empty cells drop the graphic so no stale word stays visible in a recycled cell.
        if (empty){
            setGraphic(null);
        } else {
            // Splits at lastColoredIndex: "transcript" with index 3 becomes coloured "tra" and
            // uncoloured "nscript".
            uncoloredText.setText(item.getText().substring(item.getLastColoredIndex()));
            coloredText.setText(item.getText().substring(0, item.getLastColoredIndex()));

            setGraphic(textFlow);
        }
    }
}
