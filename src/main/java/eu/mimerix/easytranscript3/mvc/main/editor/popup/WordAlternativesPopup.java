/*
 * Offers alternative words for a low-confidence segment of the transcript.
 * addWordAlternativesToPopup loads the words, and show stores the segment and opens the popup
 * below its text node. Picking an entry swaps the segment in the text area for a new
 * low-confidence segment that holds the chosen word. The replaced word stays in the list of
 * alternatives, so the choice can be reversed later.
 */
package eu.mimerix.easytranscript3.mvc.main.editor.popup;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.fx.controls.SpacedText;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceData;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.LowConfidenceSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.MessageService;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.layout.Region;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

/**
 * A popup that shows alternative spellings for a word with low confidence.
 */
@Slf4j
@Component
public class WordAlternativesPopup extends AbstractPopup<PopupEntry, LowConfidenceSegment> {
    private final MessageService messageService;
    private final GuiStateService guiStateService;

    /**
     * Segment from the latest show call; insert both locates the text to replace and builds the
     * replacement from it.
     */
    private LowConfidenceSegment lowConfidenceSegment;

    public WordAlternativesPopup(TranscriptTextArea transcriptTextArea, MessageService messageService, GuiStateService guiStateService) {
        super(transcriptTextArea);
        this.messageService = messageService;
        this.guiStateService = guiStateService;
    }

    @PostConstruct
    public void init() {
        listView.setCellFactory(view -> new PopupEntryListCell());

        // Localised message that the list shows as its placeholder when no alternatives are
        // loaded.
        SpacedText text = new SpacedText(messageService.getLocaleBundle().getString("mainScreen.noAlternativesFound"), 0.8);
        text.setPadding(new Insets(5, 10, 5, 10)); // top, right, bottom, left
        listView.setPlaceholder(text);
    }

    @Override
    void insert(PopupEntry alternative) {
        int index = getTranscriptTextArea().findAbsolutePositionOfSegment(lowConfidenceSegment);
        // Reads the selection from the list again; when called through the shared click or Enter
        // handlers, this is the same entry as the argument.
        String selected = listView.getSelectionModel().getSelectedItem().getText();

        // replace the current lowConfidenceSegment with one holding the selected word; the original word and the remaining alternatives become the new alternatives
        LowConfidenceSegment replacementSegment = getLowConfidenceReplacementSegment(selected);

        // Replaces exactly the old segment's span, starting at its absolute position in the text,
        // using the current insertion style.
        getTranscriptTextArea().replace(index, index + lowConfidenceSegment.length(), replacementSegment, getTranscriptTextArea().getTextInsertionStyle());
    }

    @NotNull
    private LowConfidenceSegment getLowConfidenceReplacementSegment(String selected) {
        LowConfidenceData lowConfidenceData = new LowConfidenceData();
        // Example: word "their" with alternatives "there" and "they're", choosing "there", gives
        // word "there" and alternatives "they're", "their"; remove drops only the first equal
        // entry.
        ArrayList<String> alternatives = new ArrayList<>(lowConfidenceSegment.getAlternatives());
        alternatives.add(lowConfidenceSegment.getRealText());
        alternatives.remove(selected);

        lowConfidenceData.setWord(selected);
        lowConfidenceData.setAlternatives(alternatives);
        // Carries the old segment's confidence over to the replacement.
        lowConfidenceData.setConfidence(lowConfidenceSegment.getData().getConfidence());

        return new LowConfidenceSegment(lowConfidenceData, true);
    }

    @Override
    public void show(LowConfidenceSegment lowConfidenceSegment) {
        // Stored before the null check, so a null call also clears the remembered segment.
        this.lowConfidenceSegment = lowConfidenceSegment;

        if (lowConfidenceSegment == null) {
            log.warn("No low confidence segment set.");
            return;
        }

        // Places the popup at the bottom-left corner of the segment's text node on screen.
        Bounds bounds = lowConfidenceSegment.getTextNode().localToScreen(lowConfidenceSegment.getTextNode().getLayoutBounds());

        showAt(guiStateService.getController(), bounds.getMinX(), bounds.getMaxY());
    }

    public void addWordAlternativesToPopup(List<String> words) {
        listView.getItems().clear();

        if (!words.isEmpty()) {
            // Lets the list size itself to its entries; refresh redraws the cells for the new
            // items.
            listView.setPrefHeight(Region.USE_COMPUTED_SIZE);
            List<PopupEntry> popupEntries = words.stream().map(PopupEntry::new).toList();
            listView.getItems().addAll(popupEntries);
            listView.refresh();
        } else {
            // With no words, the list keeps a fixed height of 60, equal to the minimum height set
            // in the shared popup base.
            listView.setPrefHeight(60);
        }
    }
}
