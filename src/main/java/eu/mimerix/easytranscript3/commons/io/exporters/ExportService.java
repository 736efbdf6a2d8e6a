package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.types.TimeTrackingEntry;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.StyledDocument;
import org.springframework.stereotype.Service;

/**
 * The one place that picks the exporter for a format and runs it: documents go to the
 * {@link DocumentExporter}s, time tracking entries to the {@link TableExporter}s, each chosen by the
 * extension of the target file.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExportService {

    /**
     * Document exporters in their {@code @Order}, which is the order of the file chooser's filters.
     */
    private final List<DocumentExporter> documentExporters;
    private final List<TableExporter> tableExporters;
    private final AutomaticTranscriptionLabeler automaticTranscriptionLabeler;
    private final TranscriptService transcriptService;
    private final GuiStateService guiStateService;
    private final DialogService dialogService;
    private final MessageService messageService;
    private final ExceptionAlert exceptionAlert;

    /**
     * Asks for the target file and format of the document, and for the numbering when that format
     * supports it, then exports. Cancelling any step exports nothing.
     *
     * @param document the document to export.
     */
    public void showExportDialog(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document) {
        // The filters appear in exporter order, so the first exporter's filter is the default.
        Optional<Path> file = chooseFile(documentExporters.stream().map(DocumentExporter::getFilter).toList());
        if (file.isEmpty()) {
            return;
        }
        // chooseFile ensures the name matches the selected filter, but when filters share an
        // extension, the earlier exporter wins here.
        DocumentExporter exporter = findExporter(documentExporters, DocumentExporter::getFilter, file.get());
        ExportNumbering numbering = ExportNumbering.NONE;
        // Numbering is asked only after a file is chosen; cancelling it leaves no file written.
        if (exporter.supportsNumbering()) {
            Optional<ExportNumbering> chosen = askForNumbering();
            if (chosen.isEmpty()) {
                return;
            }
            numbering = chosen.get();
        }
        try {
            export(document, file.get(), numbering);
        } catch (MissingTimestampsException e) {
            log.warn("Document has no timestamps; nothing exported to {}.", file.get());
            dialogService.get(messageService.getLocaleBundle().getString("problems.exportMissingTimestamps")).showAndWait();
        } catch (Exception e) {
            log.error("Could not export the document to {}.", file.get(), e);
            exceptionAlert.showModal();
        }
    }

    /**
     * Asks for the target file and format of the time tracking entries, then exports them.
     *
     * @param entries the time tracking entries.
     */
    public void showExportDialog(ArrayList<TimeTrackingEntry> entries) {
        Optional<Path> file = chooseFile(tableExporters.stream().map(TableExporter::getFilter).toList());
        if (file.isEmpty()) {
            return;
        }
        try {
            export(entries, file.get());
        } catch (Exception e) {
            log.error("Could not export the time tracking entries to {}.", file.get(), e);
            exceptionAlert.showModal();
        }
    }

    /**
     * Exports the document with the exporter whose filter holds the extension of the file. The
     * content is labelled as automatically transcribed when the current transcript or the document
     * says so.
     *
     * @param document  the document to export.
     * @param file      the target file; its extension selects the format.
     * @param numbering the numbering; exporters that do not support numbering get none.
     * @throws IllegalArgumentException if no exporter writes files with that extension.
     * @throws Exception                if the exporter fails.
     */
    public void export(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document, Path file,
                       ExportNumbering numbering) throws Exception {
        DocumentExporter exporter = findExporter(documentExporters, DocumentExporter::getFilter, file);
        // Numbering is forced to NONE here too, so direct callers cannot hand numbering to an
        // exporter that ignores it.
        ExportOptions options = new ExportOptions(exporter.supportsNumbering() ? numbering : ExportNumbering.NONE,
                automaticTranscriptionLabeler.labelFor(transcriptService.getCurrentTranscript(), document));
        log.info("Exporting document to {} with {}.", file, exporter.getClass().getSimpleName());
        exporter.export(document, file, options);
    }

    /**
     * Exports the time tracking entries with the exporter whose filter holds the extension of the
     * file.
     *
     * @param entries the time tracking entries.
     * @param file    the target file; its extension selects the format.
     * @throws IllegalArgumentException if no exporter writes files with that extension.
     * @throws Exception                if the exporter fails.
     */
    public void export(ArrayList<TimeTrackingEntry> entries, Path file) throws Exception {
        TableExporter exporter = findExporter(tableExporters, TableExporter::getFilter, file);
        log.info("Exporting time tracking entries to {} with {}.", file, exporter.getClass().getSimpleName());
        // Table exports are never numbered or labelled.
        exporter.export(entries, file, new ExportOptions(ExportNumbering.NONE, Optional.empty()));
    }

    /**
     * Shows a save dialog with the given filters, starting in the last used folder with the name
     * of the current transcript. A file without one of the selected filter's extensions gets its
     * first extension appended.
     */
    private Optional<Path> chooseFile(List<FileChooser.ExtensionFilter> filters) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(filters);
        if (Main.getRecentOpenedFileChooserPath() != null) {
            fileChooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
        }
        Path transcriptLocation = transcriptService.getCurrentTranscript().getTranscriptLocation();
        if (transcriptLocation != null) {
            String name = transcriptLocation.getFileName().toString();
            // Only the last extension is cut: "a.b.ett" suggests "a.b".
            int dot = name.lastIndexOf('.');
            fileChooser.setInitialFileName(dot < 0 ? name : name.substring(0, dot));
        }
        File file = fileChooser.showSaveDialog(guiStateService.getMainStage());
        if (file == null) {
            return Optional.empty();
        }
        // The folder is remembered even if numbering is later cancelled or the export fails.
        Main.setRecentOpenedFileChooserPath(file.getParentFile());
        // Without a selected filter, the first one decides the extension.
        FileChooser.ExtensionFilter selected = fileChooser.getSelectedExtensionFilter() != null
                ? fileChooser.getSelectedExtensionFilter() : filters.getFirst();
        // The extension is appended even when the name carries another filter's extension:
        // "notes.txt" with RTF selected becomes "notes.txt.rtf".
        if (!matches(selected, file.toPath())) {
            // "*.rtf" gives ".rtf"
            file = new File(file.getPath() + selected.getExtensions().getFirst().substring(1));
        }
        return Optional.of(file.toPath());
    }

    /**
     * Asks whether to number paragraphs, lines or nothing.
     *
     * @return the chosen numbering, or empty when the dialog was closed.
     */
    private Optional<ExportNumbering> askForNumbering() {
        ResourceBundle bundle = messageService.getLocaleBundle();
        ETButtonType none = new ETButtonType(new ButtonType(bundle.getString("exportScreen.numberingNone"),
                ButtonBar.ButtonData.OK_DONE), true, false);
        ETButtonType paragraphs = new ETButtonType(new ButtonType(bundle.getString("exportScreen.numberingParagraphs"),
                ButtonBar.ButtonData.OTHER), false, false);
        ETButtonType lines = new ETButtonType(new ButtonType(bundle.getString("exportScreen.numberingLines"),
                ButtonBar.ButtonData.OTHER), false, false);
        ButtonType result = dialogService.createDialog(bundle.getString("exportScreen.numberingTitle"),
                bundle.getString("exportScreen.numberingText"), Modality.WINDOW_MODAL,
                List.of(none, paragraphs, lines)).showAndWait();
        // Identity comparison works because these exact ButtonType instances were handed to the
        // dialog. Closing the dialog returns none of them and gives empty.
        if (result == none.getButtonType()) {
            return Optional.of(ExportNumbering.NONE);
        } else if (result == paragraphs.getButtonType()) {
            return Optional.of(ExportNumbering.PARAGRAPHS);
        } else if (result == lines.getButtonType()) {
            return Optional.of(ExportNumbering.LINES);
        }
        return Optional.empty();
    }

    /**
     * The first exporter (in order) whose filter holds the extension of the file, case-insensitive.
     */
    private static <T> T findExporter(List<T> exporters, Function<T, FileChooser.ExtensionFilter> filter, Path file) {
        // The first match wins, so list order decides between exporters that share an extension.
        return exporters.stream()
                .filter(exporter -> matches(filter.apply(exporter), file))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No exporter for " + file.getFileName()));
    }

    private static boolean matches(FileChooser.ExtensionFilter filter, Path file) {
        // Locale.ROOT keeps lower-casing independent of the user's locale, e.g. the Turkish
        // dotless i.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        // "*.txt" matches "notes.txt" and "NOTES.TXT"
        return filter.getExtensions().stream()
                .anyMatch(extension -> name.endsWith(extension.substring(1).toLowerCase(Locale.ROOT)));
    }
}
