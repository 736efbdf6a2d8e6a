package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;

import lombok.Getter;

import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;

/**
 * The speaker at the start of a turn. The data is the speaker's UUID; the name is only shown and
 * exported, so a renamed speaker is shown under the new name once the segment is refreshed.
 */
public class SpeakerSegment extends AbstractSegment<Object> implements HasPreDefinedStyle {

    private final String name;
    private TextStyle speakerTextStyle;

    // UI
    @Getter
    private Label item;

    /**
     * The UUID is the data, so equality compares it together with the real text, which holds the
     * name.
     */
    public SpeakerSegment(Object uuid, String name, TextStyle speakerTextStyle) {
        super(uuid);
        this.name = name;
        this.speakerTextStyle = speakerTextStyle;
    }

    /**
     * The UUID of the speaker in its string form.
     */
    public String getUuid() {
        // Null data gives the string "null".
        return String.valueOf(getData());
    }

    @Override
    public Node createNode(TextStyle style) {
        // As for timestamps, each call makes a new Label that replaces the stored item.
        item = new Label(name);
        item.getStyleClass().add("speaker");
        // The speaker style is used, and the style passed in for the range is ignored.
        item.setStyle(speakerTextStyle.toCss());
        // The user data carries the UUID, so the node alone identifies its speaker.
        item.setUserData(getData());
        Nodes.addInputMap(item, InputMap.consume(
                EventPattern.mouseClicked(MouseButton.PRIMARY),
                event -> item.fireEvent(new SegmentEvent(SegmentEvent.CLICKED, this, event.getClickCount()))));
        return item;
    }

    /**
     * The label last created for this segment, the same as {@link #getItem()}; null until shown.
     */
    public Label getLabel() {
        return item;
    }

    /**
     * Applies a new speaker style to the segment and to its node, if it is shown.
     */
    public void updateStyle(TextStyle speakerTextStyle) {
        this.speakerTextStyle = speakerTextStyle;
        // Before the first createNode, only the style is stored, and the next node picks it up.
        if (item != null) {
            item.setStyle(speakerTextStyle.toCss());
        }
    }

    /**
     * The name followed by one space, so the exported speaker stands apart from the text after it.
     */
    @Override
    public String getRealText() {
        // Because equals compares the real text, segments for one speaker under different names
        // are not equal.
        return name + " ";
    }

    @Override
    public TextStyle getTextStyle() {
        return speakerTextStyle;
    }
}
