/*
 * Drives the dialog that collects the settings for a new transcript, either manual (one media file
 * and a transcript path) or automatic (several speaker media files sent to a speech-to-text
 * engine). initializeController wires the FXML controls once, hands mode switching to
 * TranscriptionModeUIManager and cost display to BalanceDisplayUIManager, and sets up the rule,
 * engine and language combo boxes, whose validators check the input. Each added speaker file is a
 * SpeakerFileEntryController whose root node carries that controller as user data, so the combined
 * validity flag can be recomputed from the VBox children. finish branches on the selected radio
 * button: manual creation runs through the close dialog and ManualTranscriptCreator, while
 * automatic creation builds an AutomaticTranscriptCreationInfo and runs the orchestrator's
 * reactive flow, closing the window on success.
 */
package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import com.jfoenix.controls.JFXAutoCompletePopup;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.validation.RequiredFieldValidator;
import com.jfoenix.validation.base.ValidatorBase;

import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.SttLanguageService;
import eu.mimerix.easytranscript3.commons.TutorialService;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.controls.SpacedText;
import eu.mimerix.easytranscript3.commons.fx.controls.textformattingcontrol.TextFormattingService;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.io.SaveTranscriptService;
import eu.mimerix.easytranscript3.commons.tutorials.CreateTranscriptTutorial;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AsrEngine;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.license.LicenseController;
import eu.mimerix.easytranscript3.mvc.main.CloseDialog;
import eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.transcript.TranscriptCreationUIHelperService;
import eu.mimerix.easytranscript3.networking.license.LicenseInvalidException;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.controlsfx.control.PopOver;
import org.jspecify.annotations.NonNull;
import org.reactfx.EventStreams;
import org.reactfx.Subscription;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClientRequestException;

/**
 * Spring creates the controller lazily and FxWeaver loads it with createTranscriptScreen.fxml; the
 * Lombok constructor takes as dependencies every final field that has no initializer.
 */
@Slf4j
@FxmlView("createTranscriptScreen.fxml")
@Component
@StageTitle("%createTranscriptScreen.Title")
@Lazy
@RequiredArgsConstructor
public class CreateTranscriptController extends ExtendedController {

    private final SaveTranscriptService saveTranscriptService;
    private final TranscriptCreationUIHelperService transcriptCreationUIHelperService;
    private final StatusService statusService;
    private final CloseDialog closeDialog;
    private final LoadTranscriptService loadTranscriptService;
    private final TutorialService tutorialService;
    private final JobCreationService jobCreationService;
    private final AutomaticTranscriptCreationOrchestrator automaticTranscriptCreationOrchestrator;
    private final TranscriptionModeUIManager transcriptionModeUIManager;
    private final ManualTranscriptCreator manualTranscriptCreator;
    private final BalanceDisplayUIManager balanceDisplayUIManager;
    /**
     * Holds the subscriptions added by the balance display manager and one subscription for each
     * speaker file added in addAdditionalFile; close() unsubscribes every entry.
     */
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final LicenseService licenseService;
    private final SttLanguageService sttLanguageService;
    /**
     * True while the speaker entries show their details. It is passed to every
     * SpeakerFileEntryController and, together with the file count, decides whether the add-file
     * button or the show-details button is visible. reset and switching to manual mode set it back
     * to false.
     */
    private final SimpleBooleanProperty showDetailsProperty = new SimpleBooleanProperty(false);
    private final TranscriptTextArea transcriptTextArea;
    private final ConfigurationService configurationService;
    private final SpeakerFileEntryFactory speakerFileEntryFactory;
    private final DocumentSerializer documentSerializer;
    private final TextFormattingService textFormattingService;
    private final TranscriptService transcriptService;
    private final AutomaticTranscriptService automaticTranscriptService;
    /**
     * Stays null until initializeLanguageComboBox finishes, which is why updateLanguageComboBox
     * checks it before refreshing the suggestions.
     */
    private JFXAutoCompletePopup<String> languageAutoCompletePopup;
    @FXML
    private Text totalDurationText;
    @FXML
    private Text totalBalanceText;
    @Getter
    @FXML
    private VBox dataPrivacyVBox;
    @Getter
    @FXML
    private VBox transcriptionRulesVBox;
    @Getter
    @FXML
    private VBox asrEngineVBox;
    @Getter
    @FXML
    private VBox automaticMediaFilesVBox;
    @Getter
    @FXML
    private HBox buttonBarHBox;
    @Getter
    @FXML
    private VBox savingLocationVBox;
    @Getter
    @FXML
    private VBox typeOfTranscriptVBox;
    @FXML
    private Button cancelButton;
    @Getter
    @FXML
    private Button finishButton;
    @FXML
    private Button createTranscriptButton;
    @FXML
    private Button mediaFileButton;
    @FXML
    private GridPane mediaPathGridPane;
    @FXML
    private GridPane transcriptPathGridPane;
    @Getter
    @FXML
    private JFXRadioButton manualRadioButton;
    @Getter
    @FXML
    private JFXRadioButton automaticallyRadioButton;
    @Getter
    @FXML
    private VBox settingsManualVBox;
    @FXML
    private VBox settingsAutomaticVBox;
    @FXML
    private VBox automaticTranscriptionNeedsLicenseVBox;
    @FXML
    private VBox trialOfferVBox;
    @FXML
    private Label automaticTranscriptionNeedsLicenseLabel;
    @FXML
    private Button addAdditionalFileButton;
    @Getter
    @FXML
    private Button showDetailsButton;
    @Getter
    @FXML
    private Label transcriptPathLabel;
    @FXML
    private VBox scrollContentVBox;
    @Getter
    @FXML
    private ScrollPane scrollPane;
    @Getter
    @FXML
    private Label mediaPathLabel;
    @Getter
    @FXML
    private VBox addedFilesAutomaticVBox;
    @FXML
    private Button backButton;
    @FXML
    private VBox firstPageContentVBox;
    @Getter
    @FXML
    private JFXComboBox<String> languageComboBox;
    @Getter
    @FXML
    private VBox languageVBox;
    @Getter
    @FXML
    private JFXComboBox<TranscriptionRuleSet> transcriptRuleSelectionComboBox;
    @Getter
    @FXML
    private JFXComboBox<AsrEngine> asrEngineComboBox;
    @FXML
    private Button asrEngineInfoButton;
    @Getter
    @FXML
    private JFXCheckBox agreeToDataPrivacyCheckBox;
    public Label automaticOptionStatusLabel;
    public Label vlcIntegrationManualLabel;
    public SpacedText mediaLocationSpacedText;
    public Text insufficientBalanceText;

    /**
     * Order matters here. The engine combo box is set up before the language combo box, because
     * selecting the default engine already fills the language list and the language validator
     * reads the engine value. The balance manager receives a supplier of the current creation info
     * plus subscriptions::add, so its subscriptions are released in close().
     */
    @Override
    public void initializeController() {

        log.debug("Initializing create transcript screen...");

        initializeScrollPane();
        initializeStageBindings();
        initializeLabelAndButtonTexts();
        initializeVlcIntegrationLabel();
        transcriptionModeUIManager.initialize(new TranscriptionModeUIManager.FxmlRefs(manualRadioButton, automaticallyRadioButton, settingsManualVBox,
                settingsAutomaticVBox, savingLocationVBox, automaticTranscriptionNeedsLicenseVBox, trialOfferVBox, automaticTranscriptionNeedsLicenseLabel, addedFilesAutomaticVBox, finishButton,
                mediaPathLabel, transcriptPathLabel, agreeToDataPrivacyCheckBox, transcriptRuleSelectionComboBox, asrEngineComboBox, languageComboBox, this::onSwitchToManualMode));
        initializeAdditionalFileButton();
        initializeAutomaticSpeakerValidationOnRemoveListener();
        balanceDisplayUIManager.initialize(new BalanceDisplayUIManager.FxmlRefs(
                totalDurationText,
                totalBalanceText,
                insufficientBalanceText,
                addedFilesAutomaticVBox,
                this::getAutomaticTranscriptCreationInfo,
                subscriptions::add
        ));
        initializeRuleSelectionComboBox();
        initializeAsrEngineComboBox();
        initializeLanguageComboBox();
        initializeTypeOfTranscriptionVBox();
        initializeAutomaticTranscriptionRadioBinding();

        // Closing the window through its decoration runs onClose, and the tutorial check waits
        // until the stage is actually shown.
        stage.setOnCloseRequest(this::onClose);
        stage.setOnShown(windowEvent -> showTutorial());

        // Always manual on first show
        transcriptionModeUIManager.showManualMode();
    }

    /**
     * Recomputes the combined validity whenever a speaker entry is added or removed. The immediate
     * call sets it to false, because no entries exist yet.
     */
    private void initializeAutomaticSpeakerValidationOnRemoveListener() {

        getSubscriptions().add(EventStreams.changesOf(addedFilesAutomaticVBox.getChildren()).subscribe(change -> {
            updateAllAutomaticMediaFilesValidBinding();
        }));

        updateAllAutomaticMediaFilesValidBinding();
    }

    /**
     * The hint is shown and takes layout space only while the configuration does not use the VLC
     * player, and it follows later changes to that setting because both properties are bound.
     */
    private void initializeVlcIntegrationLabel() {

        vlcIntegrationManualLabel.managedProperty().bind(configurationService.getConfiguration().useVLCPlayerProperty().not());
        vlcIntegrationManualLabel.visibleProperty().bind(configurationService.getConfiguration().useVLCPlayerProperty().not());
    }

    private void initializeTypeOfTranscriptionVBox() {

        typeOfTranscriptVBox.setVisible(true);
        typeOfTranscriptVBox.setManaged(true);
    }

    /**
     * Each change to the entry list relabels the button as add-additional-files when entries
     * exist, or as select when the list is empty. The listener then appends the › chevron again,
     * because setText replaced it.
     */
    private void initializeAdditionalFileButton() {
        // update text of add additional file button
        addedFilesAutomaticVBox.getChildren().addListener((InvalidationListener) event -> {
            if (!addedFilesAutomaticVBox.getChildren().isEmpty()) {
                addAdditionalFileButton.setText(messageService.getLocaleBundle().getString("createTranscriptScreen.addAdditionalFiles"));
            } else {
                addAdditionalFileButton.setText(messageService.getLocaleBundle().getString("general.select"));
            }

            addAdditionalFileButton.setText(addAdditionalFileButton.getText() + " \u203A");
        });

        // The add button shows when details are open or no file has been added, and the
        // show-details button is its exact opposite. Example: with one file added and details
        // closed, the add button is hidden and show-details is visible; clicking show-details sets
        // showDetailsProperty, which brings the add button back.
        addAdditionalFileButton.managedProperty().bind(Bindings.or(showDetailsProperty, Bindings.isEmpty(addedFilesAutomaticVBox.getChildren())));
        addAdditionalFileButton.visibleProperty().bind(addAdditionalFileButton.managedProperty());

        showDetailsButton.managedProperty().bind(addAdditionalFileButton.managedProperty().not());
        showDetailsButton.visibleProperty().bind(addAdditionalFileButton.managedProperty().not());
    }

    private void initializeStageBindings() {

        // The cast assumes the FXML root is an AnchorPane; the window can never grow wider than
        // the root's maximum width.
        stage.maxWidthProperty().bind(((AnchorPane) root).maxWidthProperty());
    }

    private void initializeLabelAndButtonTexts() {
        // update grid panes when the media location or transcript location changes
        mediaPathLabel.textProperty().addListener((observable, oldValue, newValue) -> transcriptCreationUIHelperService.updateGridPanesOfTranscriptPropertyScreen(newValue, mediaPathGridPane));
        transcriptPathLabel.textProperty().addListener((observable, oldValue, newValue) -> transcriptCreationUIHelperService.updateGridPanesOfTranscriptPropertyScreen(newValue, transcriptPathGridPane));

        // The FXML texts get the › chevron appended once here; the add-file button's list listener
        // re-appends it after every relabel.
        mediaFileButton.setText(mediaFileButton.getText() + " \u203A");
        createTranscriptButton.setText(createTranscriptButton.getText() + " \u203A");
        addAdditionalFileButton.setText(addAdditionalFileButton.getText() + " \u203A");

        // The bottom margin under the media location text is 28 when the VLC player is configured
        // and 14 otherwise. The setting is read only once, so the margin does not follow later
        // changes to it.
        VBox.setMargin(mediaLocationSpacedText, new Insets(0, 0, configurationService.getConfiguration().isUseVLCPlayer() ? 28 : 14, 0));
    }

    /**
     * Runs the update once at start and again on each change of the license loading flag. The
     * update enables the automatic radio button and hides the status label, and it goes through
     * Platform.runLater so it runs on the FX thread even when the flag changes on another thread.
     */
    private void initializeAutomaticTranscriptionRadioBinding() {

        Consumer<Boolean> setDisableOfAutomaticallyRadioButton = newValue -> Platform.runLater(() -> {
            automaticallyRadioButton.setDisable(false);
            automaticOptionStatusLabel.setVisible(false);
            automaticOptionStatusLabel.setManaged(false);
        });

        getSubscriptions().add(EventStreams.changesOf(LicenseService.getLoading())
                .subscribe(booleanChange -> setDisableOfAutomaticallyRadioButton.accept(booleanChange.getNewValue())));

        setDisableOfAutomaticallyRadioButton.accept(LicenseService.getLoading().get());
    }

    private void initializeRuleSelectionComboBox() {

        transcriptRuleSelectionComboBox.setPromptText(messageService.getLocaleBundle().getString("createTranscriptScreen.TranscriptionRules"));
        transcriptRuleSelectionComboBox.getItems().setAll(TranscriptionRuleSet.values());

        transcriptRuleSelectionComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(TranscriptionRuleSet object) {

                // A null item, as with an empty selection, renders as empty text instead of
                // reaching the bundle lookup; other items use their translation key, so labels
                // follow the UI language.
                if (object == null) {
                    return "";
                }

                return messageService.getLocaleBundle().getString(object.getTranslationKey());
            }

            @Override
            public TranscriptionRuleSet fromString(String string) {

                return null;
            }
        });

        // The required validator flags the box while nothing is selected. Validation runs on each
        // selection change and when focus leaves the box, not while the box is focused.
        transcriptRuleSelectionComboBox.getValidators().add(new RequiredFieldValidator(messageService.getLocaleBundle().getString("createTranscriptScreen.pleaseChooseRuleSet")));

        transcriptRuleSelectionComboBox.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
            transcriptRuleSelectionComboBox.validate();
        });

        transcriptRuleSelectionComboBox.focusedProperty().addListener((obs, old, newVal) -> {

            if (Boolean.FALSE.equals(newVal)) {
                transcriptRuleSelectionComboBox.validate();
            }
        });
    }

    private void initializeAsrEngineComboBox() {

        asrEngineComboBox.setPromptText(messageService.getLocaleBundle().getString("createTranscriptScreen.asrEngine"));
        asrEngineComboBox.getItems().setAll(AsrEngine.values());

        asrEngineComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(AsrEngine object) {

                if (object == null) {
                    return "";
                }

                // Engine labels are looked up under asrEngine. plus the constant name, e.g.
                // asrEngine.AZURE_SPEECH_TO_TEXT, so each AsrEngine constant needs a matching
                // bundle key.
                return messageService.getLocaleBundle().getString("asrEngine." + object.name());
            }

            @Override
            public AsrEngine fromString(String string) {

                return null;
            }
        });

        asrEngineComboBox.getValidators().add(new RequiredFieldValidator(messageService.getLocaleBundle().getString("createTranscriptScreen.pleaseChooseAsrEngine")));

        // Besides validating, a newly selected engine refills the language list with that engine's
        // languages; clearing the selection leaves the list as it is.
        asrEngineComboBox.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {

            asrEngineComboBox.validate();
            if (newVal != null) {
                updateLanguageComboBox(newVal);
            }
        });

        asrEngineComboBox.focusedProperty().addListener((obs, old, newVal) -> {

            if (Boolean.FALSE.equals(newVal)) {
                asrEngineComboBox.validate();
            }
        });

        // Selecting the default engine fires the listener above, so the language list is already
        // filled before initializeLanguageComboBox runs; languageAutoCompletePopup is still null
        // at that point.
        asrEngineComboBox.getSelectionModel().select(AsrEngine.AZURE_SPEECH_TO_TEXT);

        // Information PopOver
        PopOver popOver = new PopOver();
        VBox popOverContent = new VBox();
        popOverContent.setPadding(new Insets(10));
        Label infoLabel = new Label(messageService.getLocaleBundle().getString("createTranscriptScreen.asrEngineInfo"));
        infoLabel.setWrapText(true);
        infoLabel.setMaxWidth(300);
        popOverContent.getChildren().add(infoLabel);
        popOver.setContentNode(popOverContent);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);

        // The PopOver opens while the pointer is over the info button and closes when it leaves.
        // It is anchored, in screen coordinates, at the button's horizontal centre, 5 pixels below
        // its bottom edge, which matches the top-centre arrow.
        asrEngineInfoButton.hoverProperty().addListener((obs, wasHovering, isHovering) -> {

            if (isHovering) {
                Bounds bounds = asrEngineInfoButton.localToScreen(asrEngineInfoButton.getBoundsInLocal());
                popOver.show(asrEngineInfoButton, bounds.getMinX() + bounds.getWidth() / 2, bounds.getMinY() + bounds.getHeight() + 5);
            } else {
                popOver.hide();
            }
        });
    }

    /**
     * Replaces the items with the labels of the engine's supported languages. The current choice
     * is kept only if that label is still offered; otherwise it is cleared, e.g. a label missing
     * from the new engine's list leaves the box empty and the required validator then flags it.
     * Once the popup exists, its suggestions are synced to the same list.
     */
    private void updateLanguageComboBox(AsrEngine engine) {

        String currentSelection = languageComboBox.getValue();
        languageComboBox.getItems().setAll(sttLanguageService.getSupportedLanguages(engine).stream().map(SttLanguage::label).toList());
        if (currentSelection != null && languageComboBox.getItems().contains(currentSelection)) {
            languageComboBox.setValue(currentSelection);
        } else {
            languageComboBox.setValue(null);
        }
        if (languageAutoCompletePopup != null) {
            languageAutoCompletePopup.getSuggestions().setAll(languageComboBox.getItems());
        }
    }

    private void initializeLanguageComboBox() {

        languageComboBox.setPromptText(messageService.getLocaleBundle().getString("createTranscriptScreen.language"));

        updateLanguageComboBox(AsrEngine.AZURE_SPEECH_TO_TEXT);

        // setValidators installs two checks that share one message. The first requires a value;
        // the second fails when the label does not resolve to a language of the engine selected
        // right now, so a label that resolves only under another engine also fails.
        languageComboBox.setValidators(new RequiredFieldValidator(messageService.getLocaleBundle().getString("createTranscriptScreen.pleaseChooseLanguage")), new ValidatorBase(messageService.getLocaleBundle().getString("createTranscriptScreen.pleaseChooseLanguage")) {

            @Override
            protected void eval() {

                hasErrors.set(sttLanguageService.getLanguageByLabel(languageComboBox.getValue(), asrEngineComboBox.getValue()) == null);
            }
        });

        languageComboBox.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> languageComboBox.validate());

        languageComboBox.focusedProperty().addListener((obs, old, newVal) -> {

            if (Boolean.FALSE.equals(newVal)) {
                languageComboBox.validate();
            }
        });

        // The popup is created last; from then on updateLanguageComboBox keeps its suggestions in
        // step with the items.
        languageAutoCompletePopup = textFormattingService.addAutoCompletePopup(languageComboBox);
    }

    private void initializeScrollPane() {
        // only scroll vertically - scrollbar on the bottom of the screen destroys the design
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // adjust the content to the width of the pane
        scrollPane.setFitToWidth(true);

        scrollPane.requestFocus();

        // container in scroll pane should take up entire width as well
        scrollContentVBox.prefWidthProperty().bind(scrollPane.widthProperty());
    }

    /**
     * Runs when the window is closed through its decoration and uses the base controller's
     * unsubscribeAllSubscriptions, whereas close() releases the local subscriptions list.
     */
    private void onClose(WindowEvent windowEvent) {

        unsubscribeAllSubscriptions();
    }

    /**
     * Returns the screen to its empty state. Both path labels are cleared, which also passes
     * through the grid-pane listeners. After the balance manager resets, duration and balance show
     * ? placeholders. Details are collapsed and the mode manager returns to manual mode.
     */
    @Override
    public void reset() {

        transcriptPathLabel.setText("");
        mediaPathLabel.setText("");

        balanceDisplayUIManager.reset();

        totalDurationText.setText("?");
        totalBalanceText.setText("?");
        showDetailsProperty.set(false);

        transcriptionModeUIManager.resetToManualMode();
    }

    /**
     * Both getters expose state owned by TranscriptionModeUIManager rather than by this
     * controller.
     */
    public @NonNull BooleanBinding getInvalidSelectedLanguageBinding() {
        return transcriptionModeUIManager.getInvalidSelectedLanguageBinding();
    }

    public SimpleBooleanProperty getAllAutomaticMediaFilesValid() {
        return transcriptionModeUIManager.getAllAutomaticMediaFilesValid();
    }

    /**
     * Derives the combined validity from the entries' user data. An empty list gives false, so
     * having no files counts as not valid. Otherwise every entry's valid property must be true,
     * e.g. two entries with one invalid give false. Nodes without a controller in user data are
     * skipped, so if none had one, allMatch on the empty stream would give true.
     */
    private void updateAllAutomaticMediaFilesValidBinding() {
        SimpleBooleanProperty validProperty = transcriptionModeUIManager.getAllAutomaticMediaFilesValid();
        List<Node> children = addedFilesAutomaticVBox.getChildren();

        if (children.isEmpty()) {
            validProperty.set(false);
            return;
        }

        boolean allValid = children.stream()
                .map(node -> (SpeakerFileEntryController) node.getUserData())
                .filter(Objects::nonNull)
                .allMatch(ctrl -> ctrl.getValidProperty().get());

        validProperty.setValue(allValid);
        log.info("All automatic media files valid: {}", validProperty.get());
    }

    /**
     * Unsubscribes the local subscriptions and closes the window that owns the cancel button. It
     * serves as the success callback of both creation paths and also runs before the license
     * screen opens.
     */
    public void close() {

        subscriptions.forEach(Subscription::unsubscribe);
        ((Stage) cancelButton.getScene().getWindow()).close();
    }

    /**
     * Anything other than a selected manual radio button is treated as automatic mode.
     */
    public void finish() {

        log.debug("Finished entering information for transcript.");

        if (manualRadioButton.isSelected()) {
            finishManualTranscriptionCreation();
        } else {
            finishAutomaticTranscriptionCreation();
        }
    }

    /**
     * Sets the wait cursor and full saving progress before the work starts, then builds the
     * creation info and runs the orchestrator flow. doFinally restores the cursor and the saving
     * flag after success or error. Both that reset and the close on success go through
     * Platform.runLater, so they run on the FX thread whatever thread delivers the flow's signals.
     */
    private void finishAutomaticTranscriptionCreation() {

        log.debug("Creating an automatic transcript.");

        finishButton.getScene().setCursor(Cursor.WAIT);
        statusService.setSaving(true);
        statusService.setSavingProgress(100);

        AutomaticTranscriptCreationInfo meta = getAutomaticTranscriptCreationInfo();

        automaticTranscriptCreationOrchestrator.executeCreationFlow(meta)
                .doFinally(signal -> resetUIStateAfterProcessing())
                .subscribe(
                        uuid -> Platform.runLater(this::close),
                        this::handleCreationError
                );
    }

    /**
     * Only errors that are neither license failures nor web client request failures open the
     * generic exception alert.
     */
    private void handleCreationError(Throwable throwable) {

        log.error("An error occurred during transcription creation.", throwable);

        if (throwable instanceof LicenseInvalidException) {
            // already handled.
        } else if (throwable instanceof WebClientRequestException) {
            // already handled.
        } else {
            exceptionAlert.showModal();
        }
    }

    private void resetUIStateAfterProcessing() {
        Platform.runLater(() -> {
            finishButton.getScene().setCursor(Cursor.DEFAULT);
            statusService.setSaving(false);
        });
    }

    /**
     * Package-private because the balance manager calls it through the supplier handed over in
     * initializeController. It fills the object returned by
     * automaticTranscriptService.getCurrentInfo() in place instead of building a new one, and it
     * clears the persons list before refilling it, so repeated calls do not duplicate speakers.
     */
    AutomaticTranscriptCreationInfo getAutomaticTranscriptCreationInfo() {

        AutomaticTranscriptCreationInfo meta = automaticTranscriptService.getCurrentInfo();

        // Path.of takes the label text as it is; an empty label gives an empty path.
        meta.setTranscriptLocation(Path.of(transcriptPathLabel.getText()));
        SttLanguage language = sttLanguageService.getLanguageByLabel(languageComboBox.getValue(), asrEngineComboBox.getValue());

        // A label that does not resolve to a language of the selected engine falls back to the
        // fixed tag de-DE and logs a warning instead of failing.
        if (language == null) {
            log.warn("No stt language was detected. Input: {}", languageComboBox.getValue());
            meta.setLanguage("de-DE");
        } else {
            meta.setLanguage(language.tag());
        }

        meta.setTranscriptionRuleSet(transcriptRuleSelectionComboBox.getValue());
        meta.setAsrEngineKey(asrEngineComboBox.getValue());

        meta.getPersons().clear();
        meta.getPersons().addAll(jobCreationService.getAllPersons(addedFilesAutomaticVBox));
        meta.setPrivacyPolicyAccepted(agreeToDataPrivacyCheckBox.isSelected());

        return meta;
    }

    /**
     * The manual transcript is created only through the callback handed to the close dialog.
     */
    private void finishManualTranscriptionCreation() {

        log.debug("Creating a manual transcript.");
        closeDialog.showAndWait(false, this::createManualTranscript);
    }

    /**
     * The .ett extension is added first so the creator sees the final path. If prepareTranscript
     * yields nothing, nothing is saved and the window stays open; otherwise saveAndOpen receives
     * close as its completion callback.
     */
    private void createManualTranscript() {

        addFileExtensionIfMissing();

        manualTranscriptCreator.prepareTranscript(mediaPathLabel.getText(), transcriptPathLabel.getText()).ifPresent(transcript ->
                manualTranscriptCreator.saveAndOpen(transcript, transcriptTextArea, exceptionAlert, this::close));

    }

    /**
     * Appends .ett unless the path already ends with it or is blank. Example: interview becomes
     * interview.ett, interview.ett stays unchanged, and an empty path stays empty, so a bare .ett
     * is never produced.
     */
    private void addFileExtensionIfMissing() {

        if (!transcriptPathLabel.getText().endsWith(".ett") && !transcriptPathLabel.getText().isBlank()) {
            transcriptPathLabel.setText(transcriptPathLabel.getText() + ".ett");
        }
    }

    /**
     * Callback from the mode manager: switching to manual mode adds the missing extension and
     * collapses the speaker details.
     */
    private void onSwitchToManualMode() {
        addFileExtensionIfMissing();
        showDetailsProperty.set(false);
    }

    public void setMediaFile() {

        String media = transcriptCreationUIHelperService.openMediaFile((Stage) transcriptPathLabel.getScene().getWindow());

        // An empty result from the file dialog keeps the previously chosen media path.
        if (!media.isEmpty()) {
            mediaPathLabel.setText(media);
        }
    }

    public void setTranscriptLocation() {

        // The extension is added only in manual mode; a path chosen in automatic mode gets it
        // later through onSwitchToManualMode if the user switches modes.
        transcriptCreationUIHelperService.setTranscriptLocation(transcriptPathLabel, true);

        // add file extension of transcript, we need it!
        if (manualRadioButton.isSelected() && !transcriptPathLabel.getText().isEmpty() && !transcriptPathLabel.getText().endsWith(".ett")) {
            transcriptPathLabel.setText(transcriptPathLabel.getText() + ".ett");
        }
    }

    /**
     * An empty dialog result adds nothing; otherwise the chosen file becomes a new speaker entry
     * sharing showDetailsProperty.
     */
    public void addAdditionalFile() {

        String media = transcriptCreationUIHelperService.openMediaFile((Stage) transcriptPathLabel.getScene().getWindow());

        if (media.isEmpty()) {
            return;
        }

        SpeakerFileEntryController speakerFileEntryController = speakerFileEntryFactory.create(media, showDetailsProperty);
        var rootNode = speakerFileEntryController.getRoot();
        // User data must be set before the root is added, because adding fires the children
        // listener, which reads it to recompute validity.
        rootNode.setUserData(speakerFileEntryController);

        addedFilesAutomaticVBox.getChildren().add(speakerFileEntryController.getRoot());

        // Recomputes the combined validity whenever this entry's own valid property changes; the
        // subscription is released with the other local ones in close().
        subscriptions.add(EventStreams.changesOf(speakerFileEntryController.getValidProperty()).subscribe(change ->
                updateAllAutomaticMediaFilesValidBinding()));

        updateAllAutomaticMediaFilesValidBinding();
    }

    public void openPrivacyPolicy() {

        // The privacy policy address comes from the locale bundle, so it can differ per UI
        // language; a failed browse opens the exception alert.
        if (!Utils.safeBrowse(messageService.getLocaleBundle().getString("createTranscriptScreen.privacyURL"))) {
            exceptionAlert.showModal();
        }

    }

    public void openBuyLicenseLink() {

        // Same handling as openPrivacyPolicy, but with a fixed address instead of one from the
        // bundle.
        if (!Utils.safeBrowse("https://vendor.example")) {
            exceptionAlert.showModal();
        }
    }

    public void openEnterLicense() {

        // This screen closes and releases its local subscriptions before the license screen opens
        // window-modal.
        close();
        ExtendedController extendedController = showAdditionalScreen(LicenseController.class, Modality.WINDOW_MODAL, false);
        extendedController.getStage().hide();
        extendedController.getStage().show();
    }

    private void showTutorial() {

        // The tutorial shows at most until it has been recorded as seen. CreateTranscript is added
        // to the seen tutorials, and the configuration saved, only when the tutorial observable
        // emits its first value.
        if (configurationService.getConfiguration().getSeenTutorials().contains("CreateTranscript")) {
            return;
        }

        CreateTranscriptTutorial tutorial = tutorialService.getTutorialBean(CreateTranscriptTutorial.class);
        tutorial.setSkipMenu(true);
        var tutorialObservable = tutorialService.show(tutorial);

        tutorialObservable.subscribeForOne(ignored -> {
            configurationService.getConfiguration().getSeenTutorials().add("CreateTranscript");
            configurationService.save();
        });
    }

    public void showDetails() {

        // Expands the details of every speaker entry sharing this property and swaps the
        // show-details button for the add button.
        showDetailsProperty.set(true);
    }
}
