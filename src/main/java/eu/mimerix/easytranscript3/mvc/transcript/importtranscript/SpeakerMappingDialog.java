package eu.mimerix.easytranscript3.mvc.transcript.importtranscript;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.io.importers.SpeakerLabels;
import eu.mimerix.easytranscript3.service.MessageService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Asks which imported speaker labels to rename to which names — a checkbox plus a name field per
 * label, scrolling past {@link Form#VISIBLE_ROWS} speakers so a long list does not overflow the screen.
 */
@Component
@RequiredArgsConstructor
public class SpeakerMappingDialog {

    private final DialogService dialogService;
    private final MessageService messageService;

    /**
     * @return import label → name for every checked speaker with a non-blank name; empty when the
     * keep-text button was pressed or the dialog was closed.
     */
    public Map<String, String> prompt(List<SpeakerLabels.Label> labels, Window owner) {
        ResourceBundle bundle = messageService.getLocaleBundle();
        Form form = new Form(labels, bundle);
        ETButtonType apply = new ETButtonType(new ButtonType(bundle.getString("importScreen.speakersApply"), ButtonBar.ButtonData.OK_DONE), true, false);
        ETButtonType keepText = new ETButtonType(new ButtonType(bundle.getString("importScreen.speakersKeepText"), ButtonBar.ButtonData.CANCEL_CLOSE), false, true);
        ETDialog dialog = dialogService.createDialog(
                bundle.getString("importScreen.speakersTitle"),
                bundle.getString("importScreen.speakersText"),
                Modality.WINDOW_MODAL,
                List.of(apply, keepText),
                owner
        );
        dialog.getOtherContent().getChildren().add(form.node());
        // Only the apply button yields a mapping; any other result, including a closed dialog, is
        // treated like keep-text and returns an empty map.
        return dialog.showAndWait() == apply.getButtonType() ? form.mapping() : Map.of();
    }

    /**
     * The default each field opens with: labels that are not tool labels keep their text; the first
     * tool label becomes {@code I}, the others {@code B} (when there are exactly two tool labels) or
     * {@code B1}, {@code B2}…. A suggestion that collides with an existing name falls back to the label.
     */
    static List<String> suggestNames(List<SpeakerLabels.Label> labels) {
        // Counted up front so the loop knows whether there are exactly two tool labels and can use
        // plain B instead of numbered ones.
        long toolLabels = labels.stream().filter(label -> SpeakerLabels.isToolLabel(label.text())).count();
        // Names taken from non-tool labels; a suggestion equal to one of them would merge two
        // speakers, so it falls back to the label text.
        Set<String> names = labels.stream()
                .map(SpeakerLabels.Label::text)
                .filter(text -> !SpeakerLabels.isToolLabel(text))
                .collect(Collectors.toSet());
        List<String> suggestions = new ArrayList<>();
        int tool = 0;
        for (SpeakerLabels.Label label : labels) {
            if (!SpeakerLabels.isToolLabel(label.text())) {
                suggestions.add(label.text());
                continue;
            }
            // Example: three tool labels give I, B1, B2; two give I, B. The numbering skips zero
            // because the first tool label always takes I.
            String suggestion = tool == 0 ? "I" : (toolLabels == 2 ? "B" : "B" + tool);
            tool++;
            suggestions.add(names.contains(suggestion) ? label.text() : suggestion);
        }
        return suggestions;
    }

    static final class Form {

        /**
         * Anything longer than this scrolls instead of growing the dialog.
         */
        private static final int VISIBLE_ROWS = 8;

        private final List<SpeakerLabels.Label> labels;
        private final List<CheckBox> checks = new ArrayList<>();
        private final List<TextField> names = new ArrayList<>();
        private final Node node;

        Form(List<SpeakerLabels.Label> labels, ResourceBundle bundle) {
            // The copy keeps mapping() indexes aligned with the rows built here even if the
            // caller's list changes later.
            this.labels = List.copyOf(labels);
            List<String> suggestions = suggestNames(labels);
            GridPane grid = new GridPane();
            grid.setHgap(16);
            grid.setVgap(10);
            grid.setAlignment(Pos.CENTER_LEFT);
            for (int i = 0; i < labels.size(); i++) {
                CheckBox check = new CheckBox(MessageFormat.format(
                        bundle.getString("importScreen.speakersLabel"),
                        labels.get(i).text(),
                        labels.get(i).paragraphs()
                ));
                // Every row starts checked, so confirming without edits applies all suggestions.
                check.setSelected(true);
                // Labels come from imported text and may contain underscores, which would
                // otherwise be taken as mnemonics and vanish.
                check.setMnemonicParsing(false);
                check.getStyleClass().add("form-check-box");
                TextField name = new TextField(suggestions.get(i));
                name.getStyleClass().add("underline-text-field");
                name.setPrefColumnCount(12);
                // A disabled field still keeps its text, but mapping() ignores it because it
                // checks the box first.
                name.disableProperty().bind(check.selectedProperty().not());
                grid.addRow(i, check, name);
                checks.add(check);
                names.add(name);
            }
            if (labels.size() > VISIBLE_ROWS) {
                ScrollPane scroll = new ScrollPane(grid);
                scroll.setFitToWidth(true);
                // About 36 pixels per row including the gap, so 8 rows give a viewport of 288
                // pixels.
                scroll.setPrefViewportHeight(VISIBLE_ROWS * 36);
                node = scroll;
            } else {
                node = grid;
            }
        }

        Node node() {
            return node;
        }

        List<CheckBox> checks() {
            return checks;
        }

        List<TextField> names() {
            return names;
        }

        /**
         * Unchecked or blank → no entry: the label is kept as it is.
         */
        Map<String, String> mapping() {
            Map<String, String> mapping = new LinkedHashMap<>();
            for (int i = 0; i < labels.size(); i++) {
                // Stripped so a field holding only spaces counts as blank and produces no entry.
                String name = names.get(i).getText().strip();
                if (checks.get(i).isSelected() && !name.isEmpty()) {
                    // Label texts are the keys; if two labels had the same text the later row
                    // overwrites the earlier one.
                    mapping.put(labels.get(i).text(), name);
                }
            }
            return mapping;
        }

    }

}
