package eu.mimerix.easytranscript3.commons.fx;

import com.jfoenix.controls.JFXListCell;

import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * List cell for the speaker popup: shows the speaker's name with the part that matches what was
 * already typed colored.
 */
public class SpeakerListCell extends JFXListCell<Speaker> {
    /**
     * One set of nodes per cell, reused for every item the cell shows.
     */
    TextFlow textFlow = new TextFlow();
    Text coloredText = new Text();
    Text uncoloredText = new Text();

    public SpeakerListCell() {
        textFlow.getStyleClass().add("partial-highlighted");
        coloredText.getStyleClass().add("colored-text");
        uncoloredText.getStyleClass().add("uncolored-text");
        textFlow.getChildren().addAll(coloredText, uncoloredText);
    }

    @Override
    protected void updateItem(Speaker item, boolean empty) {
        // Runs first so the cell's item and empty state are current.
        super.updateItem(item, empty);

        // Reused cells must drop their graphic when empty, or they would still show an old name.
        if (empty || item == null) {
            setGraphic(null);
        } else {
            String name = item.getName();
            // The colored index must lie between 0 and the name's length, or substring throws.
            // "Anna" with 2 colors "An" and leaves "na" plain.
            coloredText.setText(name.substring(0, item.getLastColoredIndex()));
            uncoloredText.setText(name.substring(item.getLastColoredIndex()));
            setGraphic(textFlow);
        }
    }
}
