package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;

import java.util.List;

/**
 * An event that is used to show a speaker popup.
 *
 * @param segment           the segment for which the speaker is shown
 * @param suggestedSpeakers the speakers, i.e. speaker suggestions
 */
public record ShowSpeakerPopupEvent(SpeakerSegment segment, List<Speaker> suggestedSpeakers) {
}
