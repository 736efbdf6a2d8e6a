/*
 * Builds the main stage title from the current transcript's file location, its saved state and its
 * recovered state.
 */
package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class WindowTitleService {

    private static final String APP_NAME = "easytranscript";
    private final TranscriptService transcriptService;
    private final StatusService statusService;
    private final MessageService messageService;
    private final GuiStateService guiStateService;

    public void setTitle() {
        Path location = transcriptService.getCurrentTranscript().getTranscriptLocation();
        // A transcript without a location gets only the app name, and the saved and recovered
        // markers are ignored.
        if (location == null) {
            guiStateService.getMainStage().setTitle(APP_NAME);
        } else {
            String unsavedMarker = statusService.isSaved() ? "" : "*";
            String recoveredMarker = statusService.isRecovered() ? " ("+messageService.getLocaleBundle().getString("general.recovered")+")": "";
            // Example: an unsaved, recovered transcript at …/interview.etr gives "easytranscript –
            // interview.etr* (…)", with an en dash and the localized recovered text in
            // parentheses.
            guiStateService.getMainStage().setTitle(APP_NAME + " \u2013 " + location.getFileName() + unsavedMarker + recoveredMarker);

        }
    }
}
