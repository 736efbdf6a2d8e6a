/*
 * Wraps a timestamp value as an inline text segment whose node is a styled Label, and turns a
 * primary-button click on that label into a SegmentEvent carrying the segment and the click count.
 * The millisecond value is kept only when the data passed in is a Long.
 */
package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;

@Slf4j
public class TimestampSegment extends AbstractSegment<Object> implements HasPreDefinedStyle {

    public static final String TAG = "Timestamp";

    // Attribute
    public static final String MS_ATTRIBUTE = "ms";

    @Getter
    private final long millis;
    private final String formattedText;
    private final TextStyle timestampTextStyle;

    // UI
    @Getter
    private Label item;

    public TimestampSegment(Object millis, String formattedText, TextStyle timestampTextStyle) {
        super(millis);
        this.formattedText = formattedText;
        this.timestampTextStyle = timestampTextStyle;
        // Any data that is not a Long, such as an Integer 5000 or null, gives millis 0, while
        // super still receives the raw object.
        this.millis = (millis instanceof Long longMillis) ? longMillis : 0L;
    }

    @Override
    public Node createNode(TextStyle style) {
        // A new label is built on every call, so the item getter returns only the most recently
        // created one.
        item = new Label(formattedText);
        item.getStyleClass().add("timestamp");
        // The style argument is not used here; the label always takes the CSS of the timestamp
        // style.
        item.setStyle(timestampTextStyle.toCss());
        item.setUserData(getData());

        // The click is consumed and re-fired from the label itself, so handlers on ancestor nodes
        // receive the SegmentEvent instead of the raw mouse event.
        Nodes.addInputMap(item, InputMap.consume(
                EventPattern.mouseClicked(MouseButton.PRIMARY),
                event -> item.fireEvent(new SegmentEvent(SegmentEvent.CLICKED, this, event.getClickCount()))));
        return item;
    }

    @Override
    public String getRealText() {
        // Pads the text with one space on each side, e.g. "ab" becomes " ab ".
        return " " + formattedText + " ";
    }

    @Override
    public TextStyle getTextStyle() {
        return timestampTextStyle;
    }
}
