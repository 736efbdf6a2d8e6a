/*
 * Runs the screen that turns an existing document into a new transcript: the user picks a
 * document, a media file and a target location, and the finish action imports the document and
 * saves the result. After confirmation, createManualTranscript checks the paths, the timestamp
 * pattern and the file size. It picks an importer by file extension, falling back to plain text,
 * and runs the import on the executor. If speaker labels are detected, the mapping dialog runs on
 * the FX thread with autosave suspended, and conversion and saving go back to the executor. The
 * importInProgress flag disables the finish button and blocks repeated runs; it is cleared on save
 * completion and in the failure handlers, which also end any autosave suspension.
 */
package eu.mimerix.easytranscript3.mvc.transcript.importtranscript;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.controls.SpacedText;
import eu.mimerix.easytranscript3.commons.fx.controls.TimestampFormattingController;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.io.SaveKind;
import eu.mimerix.easytranscript3.commons.io.SaveRequest;
import eu.mimerix.easytranscript3.commons.io.SaveTranscriptService;
import eu.mimerix.easytranscript3.commons.io.importers.DocumentImporter;
import eu.mimerix.easytranscript3.commons.io.importers.Importer;
import eu.mimerix.easytranscript3.commons.io.importers.NothingToImportException;
import eu.mimerix.easytranscript3.commons.io.importers.SpeakerLabels;
import eu.mimerix.easytranscript3.commons.io.importers.TXTImporter;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.CloseDialog;
import eu.mimerix.easytranscript3.mvc.main.TimerService;
import eu.mimerix.easytranscript3.mvc.transcript.TranscriptCreationUIHelperService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this controller lazily, and Lombok builds a constructor for the final fields, so
 * all collaborators are injected through the constructor.
 */
@Slf4j
@FxmlView("importScreen.fxml")
@Component
@StageTitle("%importScreen.Title")
@RequiredArgsConstructor
@Lazy
public class ImportTranscriptController extends ExtendedController {

    /**
     * Upper bound (in bytes) for a document we hand off to an importer. Any larger
     * file is rejected before it is read.
     */
    static final long MAX_IMPORT_BYTES = 100L * 1024 * 1024;

    private final TranscriptCreationUIHelperService transcriptCreationUIHelperService;
    private final SaveTranscriptService saveTranscriptService;
    private final TXTImporter fallbackTXTImporter;
    /**
     * Every injected document importer; the first one whose filter lists the chosen file's
     * extension handles the import, and all of them build the file chooser filters.
     */
    private final List<DocumentImporter> documentImporterList;
    private final StatusService statusService;
    private final CloseDialog closeDialog;
    private final LoadTranscriptService loadTranscriptService;

    /**
     * Matches any text containing at least one SimpleDateFormat pattern letter, so a pattern made
     * only of literals such as "--" fails validation.
     */
    private final Pattern dateFormatSymbolsPattern = Pattern.compile(".*[GyMdkHmsSEDFwWahKzZYuXL].*");

    private final ConfigurationService configurationService;
    private final DialogService dialogService;
    private final TranscriptService transcriptService;
    private final ExecutorService executorService;
    private final SpeakerMappingDialog speakerMappingDialog;
    private final TimerService timerService;

    /**
     * Set only by suspendAutosave and cleared by resumeAutosave, so the timer's close suspension
     * is ended at most once per suspension; it is read and written inside FX-thread tasks.
     */
    private boolean autosaveSuspended;

    /** True while a document import + save is running; shared so a second {@code finish()} is a no-op. */
    private final BooleanProperty importInProgress = new SimpleBooleanProperty(false);

    public Label vlcIntegrationManualLabel;

    public SpacedText mediaLocationSpacedText;

    @FXML private Button finishButton;
    @FXML private Button cancelButton;
    @FXML private Button mediaFileButton;
    @FXML private Button timestampHelpButton;
    @FXML private Button documentFileButton;
    @FXML private Button createTranscriptButton;
    @FXML private CheckBox importTimestampsCheckbox;
    @FXML private HBox timestampHBox;
    @FXML private Label transcriptPathLabel, documentPathLabel, mediaPathLabel;
    @FXML private GridPane mediaPathGridPane, documentPathGridPane, transcriptPathGridPane;
    @FXML private TimestampFormattingController timestampFormattingController;
    @FXML private HBox timestampFormattingHBox;

    @Override
    public void initializeController() {
        log.debug("Initializing import transcript screen...");
        // Each path label drives the look of its grid pane, so setting a label's text, including
        // clearing it in reset, refreshes the matching row.
        mediaPathLabel.textProperty().addListener((observable, oldValue, newValue) ->
                transcriptCreationUIHelperService.updateGridPanesOfTranscriptPropertyScreen(newValue, mediaPathGridPane));
        transcriptPathLabel.textProperty().addListener((observable, oldValue, newValue) ->
                transcriptCreationUIHelperService.updateGridPanesOfTranscriptPropertyScreen(newValue, transcriptPathGridPane));
        documentPathLabel.textProperty().addListener((observable, oldValue, newValue) ->
                transcriptCreationUIHelperService.updateGridPanesOfTranscriptPropertyScreen(newValue, documentPathGridPane));

        //Append an arrow to the navigation buttons
        mediaFileButton.setText(mediaFileButton.getText()+" \u203A");
        createTranscriptButton.setText(createTranscriptButton.getText()+" \u203A");
        documentFileButton.setText(documentFileButton.getText()+" \u203A");

        //VLC Integration
        vlcIntegrationManualLabel.managedProperty().bind(configurationService.getConfiguration().useVLCPlayerProperty().not());
        // The manual VLC hint is shown and takes layout space only while the VLC player option is
        // off.
        vlcIntegrationManualLabel.visibleProperty().bind(configurationService.getConfiguration().useVLCPlayerProperty().not());

        // The bottom margin is read once here: 30 when VLC is in use, otherwise 15; later
        // configuration changes do not move it.
        VBox.setMargin(mediaLocationSpacedText, new Insets(0.0, 0.0, configurationService.getConfiguration().isUseVLCPlayer() ? 30.0 : 15.0, 0.0));

        // The timestamp options appear only when a document is chosen and it is not an .srt or
        // .vtt file; the same subtitle check in createManualTranscript turns timestamp import off
        // for those files.
        final BooleanBinding askForTimestampFormat = Bindings.createBooleanBinding(
                () -> !documentPathLabel.getText().isEmpty() && !isSubtitleFile(documentPathLabel.getText()),
                documentPathLabel.textProperty()
        );
        timestampHBox.managedProperty().bind(askForTimestampFormat);
        timestampHBox.visibleProperty().bind(askForTimestampFormat);
        // The pattern editor is only made visible when the checkbox is ticked; it keeps its layout
        // space, so the window height does not change.
        timestampFormattingHBox.visibleProperty().bind(importTimestampsCheckbox.selectedProperty());

        // Resizes the stage after the timestamp row appears or disappears, deferred so layout has
        // finished first. Example: y 200, old height 400, new height 500, so the difference is 100
        // and y becomes 150, spreading the growth evenly above and below. The minimum height only
        // ever grows here.
        final ChangeListener<? super Boolean> changeListener = (observable, oldValue, newValue) -> Platform.runLater(() -> {
            double pos = getStage().getY();
            final double oldHeight = getStage().getHeight();
            log.info("Size of scene after change: {}", getStage().getScene().getHeight());
            getStage().sizeToScene();
            getStage().setMinHeight(Math.max(getStage().getMinHeight(), getStage().getHeight()));
            final double heightDiff = getStage().getHeight() - oldHeight;
            pos -= heightDiff / 2;
            getStage().setY(pos);
        });

        // Finish stays disabled until all three paths are set and while an import is running,
        // which keeps a second import from starting from the button.
        finishButton.disableProperty().bind(transcriptPathLabel.textProperty().isEmpty()
                .or(mediaPathLabel.textProperty().isEmpty())
                .or(documentPathLabel.textProperty().isEmpty())
                .or(importInProgress));
        // Only the timestamp row's visibility triggers the resize; the pattern editor toggle does
        // not.
        timestampHBox.visibleProperty().addListener(changeListener);
    }

    /**
     * Clears the form for reuse and loads the timestamp pattern from the configuration's default.
     */
    @Override
    public void reset() {
        mediaPathLabel.setText("");
        documentPathLabel.setText("");
        transcriptPathLabel.setText("");
        importTimestampsCheckbox.setSelected(false);
        timestampFormattingController.getTimestampsFormatTextField().setText(configurationService.getConfiguration().getTimestampsFormat());

        //Unset min height
        Platform.runLater(() -> {
            // The minimum height is cleared before sizeToScene so the stage can shrink below any
            // height a resize set earlier; the new height then becomes the minimum again.
            getStage().setMinHeight(0.0);
            getStage().sizeToScene();
            getStage().setMinHeight(getStage().getHeight());
            getStage().centerOnScreen();
        });
    }

    /**
     * The import only starts when the close dialog is accepted.
     */
    public void finish() {
        //Display confirmation in close dialog and run finish options if closing accepted
        closeDialog.showAndWait(false, this::createManualTranscript);
    }

    /**
     * Validates the inputs and imports the selected document asynchronously.
     */
    public void createManualTranscript() {
        // Guards against a repeated call while the background import, speaker mapping or save is
        // still running.
        if (importInProgress.get()) {
            // Ignore a duplicate finish request while an import is running.
            log.debug("Import already in progress; ignoring duplicate finish request.");
            return;
        }
        log.debug("Finished importing transcript...");
        // The importer writes into the shared current transcript, which is emptied first so
        // nothing left from the previously open transcript carries over.
        transcriptService.getCurrentTranscript().reset(new Transcript());
        // Adds the transcript extension when it is missing, e.g. "interview" becomes
        // "interview.ett"; a blank path is left as is.
        if (!transcriptPathLabel.getText().endsWith(".ett") && !transcriptPathLabel.getText().isBlank())
            transcriptPathLabel.setText(transcriptPathLabel.getText() + ".ett");

        //Check existence of document, media file, and transcript location path
        File file = Path.of(documentPathLabel.getText()).toFile();
        // Each failed check shows a localized dialog and returns before the flag is set and before
        // any background work starts.
        if (!file.exists()) {
            dialogService.get(getMessageService().getLocaleBundle().getString("importScreen.documentDoesNotExist")).showAndWait();
            return;
        }
        file = Path.of(mediaPathLabel.getText()).toFile();
        if (!file.exists()) {
            dialogService.get(getMessageService().getLocaleBundle().getString("problems.mediaFileNotFound")).showAndWait();
            return;
        }
        file = Path.of(transcriptPathLabel.getText()).getParent().toFile();
        if (!(file.exists() && file.isDirectory())) {
            dialogService.get(getMessageService().getLocaleBundle().getString("problems.locationOfTranscriptDoesNotExist")).showAndWait();
            return;
        }

        // The locations are stored on the shared transcript before the import, so the save and the
        // final open can read them from it.
        transcriptService.getCurrentTranscript().setMediaLocation(Path.of(mediaPathLabel.getText()));
        transcriptService.getCurrentTranscript().setTranscriptLocation(Path.of(transcriptPathLabel.getText()));
        // Imported documents do not support time tracking estimates.
        transcriptService.getCurrentTranscript().setSupportsTimeTrackingEstimates(false);

        log.debug("Importing transcript...");
        // Timestamp import is forced off for subtitle files even if the hidden checkbox is still
        // ticked; when it is off, an empty pattern is passed to the importer.
        final boolean importTimestamps = importTimestampsCheckbox.isSelected() && !isSubtitleFile(documentPathLabel.getText());
        String timestampFormat = "";
        if (importTimestamps)
            timestampFormat = timestampFormattingController.getTimestampsFormatTextField().getText();

        final String documentName = documentPathLabel.getText();
        // A name without a dot has no extension; substring(-1 + 1) would return the whole name.
        final int extensionDot = documentName.lastIndexOf('.');
        // Example: "notes.DOCX" has its last dot at index 5, so the extension is "docx", which
        // matches a filter entry "*.docx" regardless of case.
        final String documentExtension = extensionDot < 0
                ? ""
                : documentName.substring(extensionDot + 1).toLowerCase(Locale.ROOT);
        // With no extension no importer is searched, so the document goes to the plain text
        // importer.
        final List<DocumentImporter> suitableImporterList = documentExtension.isEmpty()
                ? List.of()
                : documentImporterList.stream()
                .filter((f) -> f.getFilter().getExtensions().stream().anyMatch(
                        extension -> extension.equalsIgnoreCase("*." + documentExtension))).toList();
        final DocumentImporter suitableImporter;
        // When several importers claim the extension, the first in the injected list wins.
        if (!suitableImporterList.isEmpty())
            suitableImporter = suitableImporterList.getFirst();
        else {
            log.warn("No suitable importer found. Going to import as plain text.");
            //Fallback to plain text importer.
            suitableImporter = fallbackTXTImporter;
        }

        if (importTimestamps) {
            try {
                // Constructing a SimpleDateFormat throws IllegalArgumentException for a malformed
                // pattern; the blank and pattern-letter checks feed into the same catch, so all
                // three cases show the same dialog.
                new SimpleDateFormat(timestampFormat);
                if (timestampFormat.trim().isEmpty()) throw new NullPointerException("String contains only whitespace");
                if (!dateFormatSymbolsPattern.matcher(timestampFormat).matches()) throw new IllegalArgumentException("Pattern does not contain any date format symbols.");
            } catch (NullPointerException | IllegalArgumentException e) {
                dialogService.get(getMessageService().getLocaleBundle().getString("problems.timestampPatternInvalid")).showAndWait();
                log.warn("Invalid timestamp pattern: {}. Cause: {}", timestampFormattingController.getTimestampsFormatTextField().getText(), e.getMessage());
                return;
            }
        }

        // The size limit is checked before reading: 100 × 1024 × 1024 = 104,857,600 bytes, and the
        // dialog shows the limit as 100 (MB).
        final Path importPath = Path.of(documentPathLabel.getText());
        // Reject files that are too large before handing them to an importer.
        try {
            final long importBytes = Files.exists(importPath) ? Files.size(importPath) : 0;
            if (importBytes > MAX_IMPORT_BYTES) {
                log.warn("Refusing to import oversized document {} ({} bytes, max {})",
                        importPath, importBytes, MAX_IMPORT_BYTES);
                dialogService.get(MessageFormat.format(getMessageService().getLocaleBundle().getString("importScreen.fileTooLarge"),
                        MAX_IMPORT_BYTES / (1024 * 1024)), Alert.AlertType.WARNING).showAndWait();
                return;
            }
        } catch (IOException e) {
            // Size check is best-effort; unreadable files fail properly in the importer below.
            log.warn("Could not check file size for {}", importPath, e);
        }

        // Setting the flag disables the finish button through its binding. From here on, the save
        // completion or one of the failure handlers must clear it.
        importInProgress.set(true);
        statusService.setShowProgressForSaving(true);

        // Copied into effectively final locals so the background lambda can capture them.
        final String importTimestampFormat = timestampFormat;
        final DocumentImporter importer = suitableImporter;
        log.info("Importing document {} with importer {}", documentPathLabel.getText(), importer.getClass().getName());

        // Runs the import on the executor, off the FX thread; any UI change from inside is posted
        // back with Platform.runLater.
        executorService.execute(() -> {
            try {
                importer.importTranscript(importPath, importTimestampFormat);
                // The transcript saved and later opened is the shared current transcript the
                // importer has just filled.
                final Transcript imported = transcriptService.getCurrentTranscript();
                final Set<String> declaredLabels = importer.declaredSpeakerLabels(importPath);
                // Labels come from the imported text and the labels the importer declares for the
                // file; with none found, the document is saved unchanged without showing the
                // dialog.
                final List<SpeakerLabels.Label> labels = SpeakerLabels.detect(imported.getDocument(), declaredLabels);
                if (labels.isEmpty()) {
                    saveImported(imported);
                } else {
                    // Suspend saves, ask the user for name mappings on the FX thread,
                    // then convert and save off the FX thread.
                    runOnFxThread(() -> {
                        // Autosave is suspended before the dialog opens; resumeAutosave later ends
                        // it either on save completion or on a conversion failure.
                        suspendAutosave();
                        Map<String, String> names;
                        try {
                            // If the dialog throws, an empty map is used, and
                            // convertSpeakersAndSave then leaves the labels as plain text.
                            names = speakerMappingDialog.prompt(labels, getStage());
                        } catch (RuntimeException e) {
                            // A failing dialog falls back to keeping the labels as plain text.
                            log.error("Speaker mapping dialog failed; importing the labels as text.", e);
                            names = Map.of();
                        }
                        final Map<String, String> chosen = names;
                        // Conversion and saving go back to the executor so the FX thread is not
                        // blocked.
                        executorService.execute(() -> convertSpeakersAndSave(imported, chosen));
                    });
                }
            } catch (NothingToImportException e) {
                // Expected for an empty or wholly invalid file: tell the user.
                log.warn("Nothing to import in {}: {}", importPath, e.getMessage());
                // Each failure path clears the flag and the progress indicator on the FX thread
                // before showing its dialog, so finish can be used again.
                Platform.runLater(() -> {
                    importInProgress.set(false);
                    statusService.setShowProgressForSaving(false);
                    dialogService.get(e.getMessage(), Alert.AlertType.WARNING).showAndWait();
                });
            } catch (IOException e) {
                log.error("", e);
                Platform.runLater(() -> {
                    importInProgress.set(false);
                    statusService.setShowProgressForSaving(false);
                    dialogService.get(getMessageService().getLocaleBundle().getString("problems.cannotRead") + "\n\n" + getMessageService().getLocaleBundle().getString("general.error") + ": " + e.getLocalizedMessage(), Alert.AlertType.ERROR).showAndWait();
                });
            } catch (Exception e) {
                log.error("", e);
                Platform.runLater(() -> {
                    importInProgress.set(false);
                    statusService.setShowProgressForSaving(false);
                    exceptionAlert.showModal();
                });
            } catch (Error e) {
                // Reset the UI state so the finish button does not stay disabled, then rethrow.
                log.error("Import failed with an error.", e);
                // Errors get the same UI cleanup but are then rethrown to the executor instead of
                // being swallowed.
                Platform.runLater(() -> {
                    importInProgress.set(false);
                    statusService.setShowProgressForSaving(false);
                    exceptionAlert.showModal();
                });
                throw e;
            }
        });
    }

    /**
     * Applies the user's speaker-name mapping (empty means labels stay as plain text)
     * to the imported document and saves it. Runs off the FX thread.
     */
    void convertSpeakersAndSave(final Transcript imported, final Map<String, String> names) {
        try {
            // An empty map skips conversion and saves the document as imported; otherwise the
            // converted document and its speaker list replace the transcript's.
            if (!names.isEmpty()) {
                final SpeakerLabels.Result result = SpeakerLabels.apply(imported.getDocument(), names);
                imported.setDocument(result.document());
                imported.setSpeakers(new ArrayList<>(result.speakers()));
            }
            // On success the flag and the autosave suspension are cleared later in onSaveComplete,
            // not here.
            saveImported(imported);
        } catch (RuntimeException | Error e) {
            log.error("Could not convert speaker labels of the imported document.", e);
            // A conversion or save-submission failure clears the UI state and ends the autosave
            // suspension, since no save completion will arrive to do it.
            runOnFxThread(() -> {
                importInProgress.set(false);
                statusService.setShowProgressForSaving(false);
                resumeAutosave();
                exceptionAlert.showModal();
            });
            // Errors are rethrown after the UI cleanup has been posted; RuntimeExceptions stop
            // here.
            if (e instanceof Error error) {
                throw error;
            }
        }
    }

    /**
     * Pairs with resumeAutosave; the flag records that this controller started the timer
     * suspension.
     */
    private void suspendAutosave() {
        timerService.suspendForClose();
        autosaveSuspended = true;
    }

    private void resumeAutosave() {
        // Without the flag, a save after an import with no speaker labels would end a suspension
        // this controller never started.
        if (autosaveSuspended) {
            autosaveSuspended = false;
            timerService.endCloseSuspension();
        }
    }

    private void saveImported(final Transcript imported) {
        // Submits a full save of the imported document; the completion handler is dispatched
        // through Platform.runLater, so onSaveComplete always runs on the FX thread.
        saveTranscriptService.submit(new SaveRequest(imported, imported.getDocument(), SaveKind.FULL, true))
                .whenCompleteAsync((saved, error) -> onSaveComplete(imported, saved, error), Platform::runLater);
    }

    /** Runs the given task on the FX thread. */
    protected void runOnFxThread(final Runnable runnable) {
        // Kept as a separate method so all FX-thread posting from the speaker path goes through
        // one place.
        Platform.runLater(runnable);
    }

    /**
     * Completion handling, run on the FX thread. {@code imported} is the transcript the
     * import wrote into and that was saved.
     */
    void onSaveComplete(final Transcript imported, final Boolean saved, final Throwable error) {
        // Clears the running state before checking the result, so the UI is usable again whether
        // the save worked or not.
        importInProgress.set(false);
        statusService.setShowProgressForSaving(false);
        resumeAutosave();
        // A failed save shows the error and returns before close, leaving the import screen open.
        if (error != null) {
            // Never open the target when the save failed.
            log.error("Failed to save", error);
            exceptionAlert.showModal();
            return;
        }
        // The saved file is opened whenever it exists. If it is missing, an error is shown only
        // when the save returned TRUE; a non-true result with no file just closes the screen.
        if (Files.exists(imported.getTranscriptLocation())) {
            loadTranscriptService.openTranscript(imported.getTranscriptLocation());
        } else if (Boolean.TRUE.equals(saved)) {
            // Only report a missing file if the save reported success.
            log.error("Newly created transcript does not exist.");
            exceptionAlert.showModal();
        }
        close();
    }

    /**
     * Closes the window that holds this screen by going through the cancel button's scene.
     */
    public void close() {
        ((Stage) cancelButton.getScene().getWindow()).close();
    }

    /**
     * Builds a file chooser whose first filter combines every importer's extensions, followed by
     * each importer's own filter; choosing a file sets the document label, which updates the
     * timestamp row and the finish button.
     */
    public void setImportLocation() {
        final Stage stage = (Stage) documentPathLabel.getScene().getWindow();

        final FileChooser fileChooser = new FileChooser();
        // Starts in the most recently used chooser folder when one is known.
        if (Main.getRecentOpenedFileChooserPath() != null)
            fileChooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
        fileChooser.getExtensionFilters().clear();
        final StringBuilder descriptionBuilder = new StringBuilder();
        // Builds a description such as "All documents (*.docx, *.txt)" from the localized label
        // and each importer's extension list.
        descriptionBuilder.append(getMessageService().getLocaleBundle().getString("importScreen.allDocuments")).append(" (");
        final ArrayList<String> extensions = new ArrayList<>();
        documentImporterList.forEach((f) -> {
            descriptionBuilder.append(String.join(", ", f.getFilter().getExtensions()))
                    .append(", ");
            extensions.addAll(f.getFilter().getExtensions());
        });
        // Removes the comma after the last extension list before the closing parenthesis is
        // appended.
        descriptionBuilder.delete(descriptionBuilder.length()-2, descriptionBuilder.length()-1).append(")");
        final FileChooser.ExtensionFilter allExtensionFilters = new FileChooser.ExtensionFilter(descriptionBuilder.toString(), extensions);
        fileChooser.getExtensionFilters().add(allExtensionFilters);
        fileChooser.getExtensionFilters().addAll(documentImporterList.stream().map(Importer::getFilter).toList());
        // A cancelled dialog returns null and leaves the current document path unchanged.
        final File file = fileChooser.showOpenDialog(stage);
        if (file != null)
            documentPathLabel.setText(file.toString());
    }

    /**
     * Whether the document is a timed subtitle file. The media-timestamp option does
     * not apply to such files and is hidden; the same condition is used when importing.
     */
    static boolean isSubtitleFile(final String path) {
        // Compared in lower case using the root locale, so ".SRT" and ".Vtt" count as subtitles
        // regardless of the system language.
        final String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".srt") || lower.endsWith(".vtt");
    }

    public void setMediaFile() {
        // An empty result, as when the chooser is cancelled, keeps the previous media path.
        final String media = transcriptCreationUIHelperService.openMediaFile((Stage) documentPathLabel.getScene().getWindow());
        if (!media.isEmpty())
            mediaPathLabel.setText(media);
    }

    public void setTranscriptLocation() {
        // The helper writes the chosen location straight into the transcript label, which then
        // updates its grid pane and the finish button.
        transcriptCreationUIHelperService.setTranscriptLocation(transcriptPathLabel, true);
    }
}
