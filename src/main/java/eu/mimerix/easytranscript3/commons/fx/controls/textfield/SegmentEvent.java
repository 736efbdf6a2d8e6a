package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

/**
 * Fired by the node of a segment when it is clicked. The event bubbles up to the text area, which
 * decides what the click means for the kind of segment.
 */
@Getter
public class SegmentEvent extends Event {

    /**
     * Handlers for ANY receive every segment event; CLICKED is a subtype of it.
     */
    public static final EventType<SegmentEvent> ANY = new EventType<>(Event.ANY, "SEGMENT");
    public static final EventType<SegmentEvent> CLICKED = new EventType<>(ANY, "SEGMENT_CLICKED");

    /**
     * Event is Serializable; marking the segment transient leaves it out when the event is
     * serialized.
     */
    private final transient AbstractSegment<?> segment;
    private final int clickCount;

    public SegmentEvent(EventType<SegmentEvent> eventType, AbstractSegment<?> segment, int clickCount) {
        super(eventType);
        this.segment = segment;
        this.clickCount = clickCount;
    }
}
