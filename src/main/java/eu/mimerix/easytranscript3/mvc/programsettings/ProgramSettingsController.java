/*
 * Drives the program settings window by copying a Configuration into the controls and back again.
 * initializeController runs once to set up bindings, combo box items and validators. reset fills
 * the controls from the conf field each time the window opens, and checks for VLC on the executor.
 * save checks the timestamp pattern and the player shortcuts, then writes every control into conf
 * and persists it through ConfigurationService. After that it triggers only the follow-up actions
 * whose settings changed, and closes the window; cancel closes it without writing anything.
 */
package eu.mimerix.easytranscript3.mvc.programsettings;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.validation.RequiredFieldValidator;
import com.jthemedetecor.OsThemeDetector;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.AutoCompletionService;
import eu.mimerix.easytranscript3.commons.fx.NoDuplicatesTextFieldValidator;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.controls.ErrorLabel;
import eu.mimerix.easytranscript3.commons.fx.controls.KeyCombinationTextField;
import eu.mimerix.easytranscript3.commons.fx.controls.TimestampFormattingController;
import eu.mimerix.easytranscript3.commons.fx.controls.textformattingcontrol.TextFormattingController;
import eu.mimerix.easytranscript3.commons.types.Channel;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Theme;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.TextAreaService;
import eu.mimerix.easytranscript3.mvc.player.PlayerService;
import eu.mimerix.easytranscript3.mvc.player.fx.FXPlayer;
import eu.mimerix.easytranscript3.mvc.player.vlcj.VLCJPlayer;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Controller class for the program settings screen.
 */
@FxmlView("programSettingsScreen.fxml")
@Component
@StageTitle("%programSettings.Title")
@Slf4j
@RequiredArgsConstructor
@Lazy
public class ProgramSettingsController extends ExtendedController {

  /**
   * Order matters: the combo box lists the entries in this order, and DEFAULT_LANGUAGE is taken by
   * index. The combo box holds only display names, so save maps a selection back to its code by
   * matching the display name.
   */
  private static final List<SupportedLanguage> SUPPORTED_LANGUAGES = List.of(
    new SupportedLanguage("Deutsch", "de"),
    new SupportedLanguage("English", "en"));
  /**
   * Index 1 is the English entry. It is the fallback when the stored code or the selected display
   * name matches no entry.
   */
  private static final SupportedLanguage DEFAULT_LANGUAGE = SUPPORTED_LANGUAGES.get(1);
  private final AutoCompletionService autoCompletionService;
  private final PlayerService playerService;
  private final StatusService statusService;
  private final ConfigurationService configurationService;
  private final LicenseValidationService licenseValidationService;
  private final TextAreaService textAreaService;
  private final DialogService dialogService;
  private final TranscriptService transcriptService;
  /**
   * Runs VLC discovery in reset, so the probe happens off the thread that calls reset.
   */
  private final ExecutorService executorService;

  /**
   * Assigned once in init. reset and save both read and write this same instance, so a save
   * changes it in place before it is persisted.
   */
  private Configuration conf;

  @FXML
  private JFXComboBox<Label> themeComboBox;
  @FXML
  private HBox autosaveDetailsHBox;
  @FXML
  private JFXCheckBox timestampsAtBeginningCheckBox;
  @FXML
  private JFXCheckBox timestampsAtEndCheckBox;
  @FXML
  @Getter
  private TimestampFormattingController timestampFormattingController;
  @FXML
  private HBox timestampFormattingHBox;
  // Autocompletion
  @FXML
  private JFXCheckBox useAutocompletionCheckBox;
  @FXML
  private JFXComboBox<Integer> characterCountSuggestionComboBox;
  //Autosave
  @FXML
  private JFXCheckBox autosaveCheckBox;
  @FXML
  private JFXComboBox<Integer> autosaveMinutesComboBox;

  // Player buttons
  @FXML
  private KeyCombinationTextField rewindTextField;
  @FXML
  private KeyCombinationTextField playPauseTextField;
  @FXML
  private KeyCombinationTextField fastForwardTextField;
  @FXML
  private KeyCombinationTextField quieterTextField;
  @FXML
  private KeyCombinationTextField louderTextField;
  @FXML
  private KeyCombinationTextField slowerTextField;
  @FXML
  private KeyCombinationTextField fasterTextField;

  // Other player settings
  @FXML
  private JFXCheckBox autoRewindCheckBox;
  @FXML
  private JFXCheckBox highlightCurrentWordCheckBox;
  @FXML
  private JFXComboBox<String> languageComboBox;
  @FXML
  private JFXCheckBox autoSearchUpdateCheckBox;
  @FXML
  private JFXCheckBox betaUpdatesCheckBox;

  @FXML
  private Button cancelButton;
  @FXML
  private Button applyButton;

  @FXML
  private JFXCheckBox useVLCCheckBox;

  @FXML
  private JFXCheckBox enableWaveformCheckBox;

  @FXML
  private Label javaBitLabel;

  @FXML
  private Label duplicateEntryLabel;

  @FXML
  private GridPane playerKeysGridPane;

  @FXML
  private JFXCheckBox useLastPlayerPositionCheckBox;

  @FXML
  private JFXCheckBox debugCheckBox;

  @FXML
  private JFXCheckBox useAutoCorrectionCheckBox;

  @FXML
  private JFXCheckBox hideFabCheckBox;

  @FXML
  private JFXTabPane tabPane;

  @FXML
  private TextFormattingController standardTextFormattingController;

  @FXML
  private ErrorLabel applyErrorLabel;


  /**
   * Runs once after injection, so conf keeps the reference the service returned at that moment.
   */
  @PostConstruct
  public void init() {
    conf = configurationService.getConfiguration();
  }

  @Override
  public void initializeController() {
    log.debug("Initializing program settings screen...");
    // Uppercases each tab title with the default JVM locale, not the program language setting.
    tabPane.getTabs().forEach(tabs -> tabs.setText(tabs.getText().toUpperCase(Locale.getDefault())));
    characterCountSuggestionComboBox.visibleProperty().bind(useAutocompletionCheckBox.selectedProperty());
    autosaveDetailsHBox.visibleProperty().bind(autosaveCheckBox.selectedProperty());
    // The timestamp formatting box is shown while either timestamp checkbox is ticked. It is also
    // unmanaged when hidden, so it takes no layout space; the two bindings above only hide their
    // controls and keep the space.
    timestampFormattingHBox.visibleProperty().bind(timestampsAtBeginningCheckBox.selectedProperty()
      .or(timestampsAtEndCheckBox.selectedProperty()));
    timestampFormattingHBox.managedProperty().bind(timestampsAtBeginningCheckBox.selectedProperty()
      .or(timestampsAtEndCheckBox.selectedProperty()));
    // These are the fixed choices. reset selects the stored threshold and interval from these
    // values.
    characterCountSuggestionComboBox.getItems().addAll(3, 4, 5, 6, 7, 8, 9, 10);
    autosaveMinutesComboBox.getItems().addAll(3, 5, 7, 10, 15, 20, 30);

    // Maps os.arch to a label: "aarch64" gives the Arm64 text, "amd64" gives "64 bit", "x86" gives
    // "32 bit". The aarch64 test must come first because that value also contains "64".
    String arch = System.getProperty("os.arch");
    if (arch.equals("aarch64")) {
      arch = "Apple Silicon (Arm64)";
    } else if (arch.contains("64")) {
      arch = "64 bit";
    } else {
      arch = "32 bit";
    }
    javaBitLabel.setText(arch);
    SUPPORTED_LANGUAGES.forEach(lang -> languageComboBox.getItems().add(lang.displayName()));
    // Selects the display name whose code equals the stored language. For example, "de" selects
    // "Deutsch"; an unknown or null code matches nothing and selects English.
    languageComboBox.getSelectionModel().select(
        SUPPORTED_LANGUAGES.stream()
          .filter(lang -> lang.code().equals(conf.getProgramLanguage()))
          .findFirst().orElse(DEFAULT_LANGUAGE)
          .displayName());
    autoSearchUpdateCheckBox.setSelected(conf.isProgramAutomaticUpdateSearch());
    betaUpdatesCheckBox.setSelected(conf.getChannel().equals(Channel.BETA));

    // Only direct children of the grid are scanned. Each shortcut field found gets a duplicate
    // check and a required check, and these run when the field loses focus.
    var children = playerKeysGridPane.getChildren();
    for (var c : children) {
      if (c instanceof KeyCombinationTextField keyCombinationTextField) {
        NoDuplicatesTextFieldValidator validator = new NoDuplicatesTextFieldValidator();
        validator.setMessage(getMessageService().getLocaleBundle().getString("drawer.duplicateError"));
        keyCombinationTextField.getValidators().addAll(validator, new RequiredFieldValidator());

        keyCombinationTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
          if (!newValue) {
            keyCombinationTextField.validate();
          }
        });

      }
    }

    // SYNC_WITH_OS is left out when OsThemeDetector reports no support. Each Label carries its
    // Theme as user data, which save and reset read back.
    themeComboBox.getItems().addAll(
      Arrays.stream(Theme.values())
        .filter(theme -> {
          // The Label is only available when the OS can be detected
          return theme != Theme.SYNC_WITH_OS || OsThemeDetector.isSupported();
        })
        .map(theme -> {
          var l = new Label(getMessageService().getLocaleBundle().getString(theme.getLabel()));
          l.setUserData(theme);
          return l;
        })
        .toList()
    );

    // Apply stays disabled while any of the seven shortcut fields has an active validator, that
    // is, while one of its checks has failed on the last validate call.
    applyButton.disableProperty().bind(rewindTextField.activeValidatorProperty().isNotNull()
      .or(playPauseTextField.activeValidatorProperty().isNotNull()
        .or(fastForwardTextField.activeValidatorProperty().isNotNull()
          .or(quieterTextField.activeValidatorProperty().isNotNull()
            .or(louderTextField.activeValidatorProperty().isNotNull()
              .or(slowerTextField.activeValidatorProperty().isNotNull()
                .or(fasterTextField.activeValidatorProperty().isNotNull())))))));

    // The error label is visible exactly when Apply is disabled.
    applyErrorLabel.visibleProperty().bind(applyButton.disabledProperty());
  }

  /**
   * Cancel the settings and close the screen.
   */
  public void cancel() {
    ((Stage) cancelButton.getScene().getWindow()).close();
  }

  /**
   * Save and apply new properties.
   */
  public void save() {
    log.debug("Saving and applying properties ...");

    // timestamp pattern validation
    try {
      // The pattern is only being tested here and the instance is discarded. A null text throws
      // NullPointerException and a malformed pattern throws IllegalArgumentException. Either way
      // the first tab is selected, a dialog is shown, and save returns before anything is written
      // to conf.
      new SimpleDateFormat(timestampFormattingController.getTimestampsFormatTextField().getText());
    } catch (NullPointerException | IllegalArgumentException e) {
      tabPane.getSelectionModel().select(0);
      dialogService.get(getMessageService().getLocaleBundle().getString("problems.timestampPatternInvalid")).showAndWait();
      log.warn("Invalid timestamp pattern: {}", timestampFormattingController.getTimestampsFormatTextField().getText(), e);
      return;
    }

    // checks if no duplicates in the player keys are set
    var seenShortcuts = new HashSet<String>();
    // Shortcut names are collected in a set. Fields whose validateText returns NO_MATCH are
    // skipped. For example, if rewind and play/pause both give the same name, the second add
    // returns false, so tab 1 is selected, the dialog is shown and save returns with conf
    // untouched.
    for (var field : List.of(
        rewindTextField,
        playPauseTextField,
        fastForwardTextField,
        louderTextField,
        quieterTextField,
        slowerTextField,
        fasterTextField)) {
      var combination = field.validateText();
      if (combination == KeyCombination.NO_MATCH) {
        continue;
      }
      if (!seenShortcuts.add(combination.getName())) {
        tabPane.getSelectionModel().select(1);
        dialogService.get(getMessageService().getLocaleBundle().getString("transcriptPropertiesScreen.duplicate"))
          .showAndWait();
        log.warn("Duplicate player shortcut rejected: {}", combination.getName());
        return;
      }
    }

    /* Set properties */
    standardTextFormattingController.ensureSetFontExists();

    conf.setFormattingFont(standardTextFormattingController.getTextFontComboBox().getSelectionModel().getSelectedItem());
    conf.setFormattingSize(standardTextFormattingController.getFontSizeValue());
    conf.setFormattingBold(standardTextFormattingController.getTextBoldToggleButton().isSelected());
    conf.setFormattingItalic(standardTextFormattingController.getTextItalicToggleButton().isSelected());
    conf.setFormattingUnderlined(standardTextFormattingController.getTextUnderlineToggleButton().isSelected());
    // The first selected toggle wins, checked in the order left, right, center, justify. If none
    // is selected, the previous alignment stays in conf.
    if (standardTextFormattingController.getTextLeftToRightToggleButton().isSelected()) {
      conf.setFormattingParagraphAlignment(TextAlignment.LEFT);
    } else if (standardTextFormattingController.getTextRightToLeftToggleButton().isSelected()) {
      conf.setFormattingParagraphAlignment(TextAlignment.RIGHT);
    } else if (standardTextFormattingController.getTextCenterToggleButton().isSelected()) {
      conf.setFormattingParagraphAlignment(TextAlignment.CENTER);
    } else if (standardTextFormattingController.getTextJustifyToggleButton().isSelected()) {
      conf.setFormattingParagraphAlignment(TextAlignment.JUSTIFY);
    }

    conf.setTimestampsOnBeginning(timestampsAtBeginningCheckBox.isSelected());
    conf.setTimestampsOnEnd(timestampsAtEndCheckBox.isSelected());

    // Captured before it is overwritten, so that updateTimestampFormat runs further down only when
    // the format actually changed.
    var oldTimestampFormat = conf.getTimestampsFormat();
    conf.setTimestampsFormat(timestampFormattingController.getTimestampsFormatTextField().getText());

    conf.setAutocompletionActive(useAutocompletionCheckBox.isSelected());
    conf.setAutoCorrectionActive(useAutoCorrectionCheckBox.isSelected());
    conf.setHideFloatingActionButton(hideFabCheckBox.isSelected());
    conf.setAutocompletionThreshold(characterCountSuggestionComboBox.getSelectionModel().getSelectedItem());

    conf.setAutosaveActive(autosaveCheckBox.isSelected());
    // The interval is written only while autosave is ticked; unticked, the stored interval is
    // kept. With no selection, the stored interval is reused and selected again in the combo box.
    if (autosaveCheckBox.isSelected()) {
      var selectedInterval = autosaveMinutesComboBox.getSelectionModel().getSelectedItem();
      if (selectedInterval == null) {
        selectedInterval = conf.getAutosaveInterval();
        autosaveMinutesComboBox.getSelectionModel().select(selectedInterval);
      }
      conf.setAutosaveInterval(selectedInterval);
    }

    conf.setUseSavedLastPlayerTime(useLastPlayerPositionCheckBox.isSelected());
    conf.setAutoRewindAfterPause(autoRewindCheckBox.isSelected());
    conf.setHighlightCurrentWordDuringPlayback(highlightCurrentWordCheckBox.isSelected());
    conf.setUseVLCPlayer(useVLCCheckBox.isSelected());
    conf.setEnableWaveform(enableWaveformCheckBox.isSelected());

    // Player keys
    conf.setPlayerRewind(rewindTextField.validateText());
    // validateText is called again here, and its result is stored as returned. That includes
    // NO_MATCH for fields the duplicate check skipped.
    conf.setPlayerPlayPause(playPauseTextField.validateText());
    conf.setPlayerFastForward(fastForwardTextField.validateText());
    conf.setPlayerLouder(louderTextField.validateText());
    conf.setPlayerQuieter(quieterTextField.validateText());
    conf.setPlayerSlower(slowerTextField.validateText());
    conf.setPlayerFaster(fasterTextField.validateText());

    // Debug
    conf.setLogLevel(debugCheckBox.isSelected() ? "DEBUG" : "INFO");

    // The old theme is kept for the comparison at the end. A null combo value leaves the theme
    // unchanged.
    Theme oldTheme = conf.getTheme();
    if (themeComboBox.getValue() != null) {
      conf.setTheme((Theme) themeComboBox.getValue().getUserData());
    }
    var oldLang = conf.getProgramLanguage();
    var selectedDisplay = languageComboBox.getSelectionModel().getSelectedItem();
    // Maps the selected display name back to its code. A selection that matches no entry,
    // including null, saves English.
    var newCode = SUPPORTED_LANGUAGES.stream()
      .filter(lang -> lang.displayName().equals(selectedDisplay))
      .findFirst()
      .orElse(DEFAULT_LANGUAGE)
      .code();
    conf.setProgramLanguage(newCode);

    conf.setProgramAutomaticUpdateSearch(autoSearchUpdateCheckBox.isSelected());
    conf.setChannel(betaUpdatesCheckBox.isSelected() ? Channel.BETA : Channel.STABLE);

    /* Save configuration */
    configurationService.save();

    // Show dialog if language changes
    if (!conf.getProgramLanguage().equals(oldLang)) {
      // The code compared here always comes from SUPPORTED_LANGUAGES, so the equals call has a
      // non-null receiver.
      showRestartDialog();
    }

    // Apply timestamp format
    if (!oldTimestampFormat.equals(conf.getTimestampsFormat())) {
      textAreaService.updateTimestampFormat();
    }

    // Change player if setting has changed
    if ((Main.getPlayer() instanceof VLCJPlayer && !useVLCCheckBox.isSelected())
      || (Main.getPlayer() instanceof FXPlayer && useVLCCheckBox.isSelected())) {
      playerService.createPlayer();

      if (statusService.isTranscriptLoaded()) {
        statusService.setMediaNeedsReload(true);
      }
    }

    // Restart autocompletion
    if (transcriptService.getCurrentTranscript() != null
      && useAutocompletionCheckBox.isSelected()
      && transcriptService.getCurrentTranscript().getAutocompletionWords().isEmpty()) {
      autoCompletionService.restart();
    }

    // Apply theme
    if (oldTheme != conf.getTheme()) {
      // Compared by reference, which is exact for enum constants. The theme is reapplied only when
      // it changed.
      getThemeService().reapplyTheme();
    }

    // Close window
    ((Stage) applyButton.getScene().getWindow()).close();
  }

  /**
   * Shows a dialog naming that a program restart is needed for the changes to take place.
   */
  private void showRestartDialog() {
    /* Build buttons */
    var buttons = new ArrayList<ETButtonType>();
    // A single OK button, created with the platform's OK text and OK_DONE button data.
    buttons.add(new ETButtonType(new ButtonType(ButtonType.OK.getText(), ButtonBar.ButtonData.OK_DONE), true, false));

    var changeLanguageNeedsRestartDialog = dialogService.createDialog(
      getMessageService().getLocaleBundle().getString("programSettings.changingTheLanguageNeedsRestartTitle"),
      getMessageService().getLocaleBundle().getString("programSettings.changingTheLanguageNeedsRestart"),
      Modality.WINDOW_MODAL,
      buttons
    );

    // Blocks until the user dismisses the dialog, so the rest of save continues only after that.
    changeLanguageNeedsRestartDialog.showAndWait();
  }

  /**
   * Runs each time the window is opened. It discards unsaved edits by copying conf back into every
   * control.
   */
  @Override
  public void reset() {
    log.debug("Opened program settings controller.");

    // VLC
    useVLCCheckBox.setDisable(true);
    // The VLC path is read on the calling thread before the background probe starts. The checkbox
    // stays disabled until the probe reports back.
    var vlcPath = configurationService.getConfiguration().getVlcPath();
    executorService.execute(() -> {
      var discovered = VLCJPlayer.discover(vlcPath);
      // The result is queued on the FX thread. It enables the checkbox if VLC was found. If not,
      // it clears the selection that reset sets from the configuration further down, because the
      // queued update runs later.
      Platform.runLater(() -> {
        useVLCCheckBox.setDisable(!discovered);
        if (!discovered) {
          useVLCCheckBox.setSelected(false);
        }
      });
    });

    // Apply properties to GUI
    standardTextFormattingController.getTextFontComboBox().getSelectionModel().select(conf.getFormattingFont());
    standardTextFormattingController.ensureSetFontExists();
    standardTextFormattingController.setFontSizeValue(conf.getFormattingSize());
    standardTextFormattingController.getTextBoldToggleButton().setSelected(conf.isFormattingBold());
    standardTextFormattingController.getTextItalicToggleButton().setSelected(conf.isFormattingItalic());
    standardTextFormattingController.getTextUnderlineToggleButton().setSelected(conf.isFormattingUnderlined());

    // Any other alignment leaves all four alignment toggles as they were.
    switch (conf.getFormattingParagraphAlignment()) {
      case LEFT -> standardTextFormattingController.getTextLeftToRightToggleButton().setSelected(true);
      case RIGHT -> standardTextFormattingController.getTextRightToLeftToggleButton().setSelected(true);
      case CENTER -> standardTextFormattingController.getTextCenterToggleButton().setSelected(true);
      case JUSTIFY -> standardTextFormattingController.getTextJustifyToggleButton().setSelected(true);
      default -> {
        // Ignore
      }
    }

    timestampsAtBeginningCheckBox.setSelected(conf.isTimestampsOnBeginning());
    timestampsAtEndCheckBox.setSelected(conf.isTimestampsOnEnd());
    timestampFormattingController.getTimestampsFormatTextField().setText(configurationService.getConfiguration().getTimestampsFormat());

    useAutocompletionCheckBox.setSelected(conf.isAutocompletionActive());
    useAutoCorrectionCheckBox.setSelected(conf.isAutoCorrectionActive());
    hideFabCheckBox.setSelected(conf.isHideFloatingActionButton());
    // Integer.valueOf makes this call select by value, not by index. For example, a threshold of 3
    // selects the item 3, where select(3) would pick index 3, the value 6.
    characterCountSuggestionComboBox.getSelectionModel().select(Integer.valueOf(conf.getAutocompletionThreshold()));

    // Autosave controls are enabled only with a valid license. Without one, the checkbox is
    // cleared and disabled, so a later save stores autosave as off. In that case the interval
    // combo box keeps its earlier selection.
    if (licenseValidationService.isUserLicenseValid()) {
      autosaveCheckBox.setDisable(false);
      autosaveMinutesComboBox.setDisable(false);

      autosaveCheckBox.setSelected(conf.isAutosaveActive());
      // Boxed for the same reason as the threshold: to select by value, not by index.
      autosaveMinutesComboBox.getSelectionModel().select(Integer.valueOf(conf.getAutosaveInterval()));
    } else {
      autosaveCheckBox.setDisable(true);
      autosaveCheckBox.setSelected(false);

      autosaveMinutesComboBox.setDisable(true);
    }

    // Each shortcut field is filled from its stored combination. A later save reads them back
    // through validateText.
    playPauseTextField.setKeyCombinationFieldText(conf.getPlayerPlayPause());
    rewindTextField.setKeyCombinationFieldText(conf.getPlayerRewind());
    fastForwardTextField.setKeyCombinationFieldText(conf.getPlayerFastForward());
    quieterTextField.setKeyCombinationFieldText(conf.getPlayerQuieter());
    louderTextField.setKeyCombinationFieldText(conf.getPlayerLouder());
    slowerTextField.setKeyCombinationFieldText(conf.getPlayerSlower());
    fasterTextField.setKeyCombinationFieldText(conf.getPlayerFaster());

    autoRewindCheckBox.setSelected(conf.isAutoRewindAfterPause());
    highlightCurrentWordCheckBox.setSelected(conf.isHighlightCurrentWordDuringPlayback());
    useVLCCheckBox.setSelected(conf.isUseVLCPlayer());
    enableWaveformCheckBox.setSelected(conf.isEnableWaveform());
    useLastPlayerPositionCheckBox.setSelected(conf.isUseSavedLastPlayerTime());
    // Any stored level other than INFO ticks the debug box.
    debugCheckBox.setSelected(!conf.getLogLevel().equals("INFO"));

    // Finds the item by comparing its user data to the stored theme by reference. If nothing
    // matches, the first item is chosen, for example when SYNC_WITH_OS is stored but the OS
    // detector is unsupported and that item was never added.
    themeComboBox.setValue(themeComboBox.getItems().stream()
      .filter(item -> item.getUserData() == conf.getTheme())
      .findFirst()
      .orElse(themeComboBox.getItems().getFirst()));
  }

  /**
   * Pairs the name shown in the combo box with the code stored in the configuration.
   */
  private record SupportedLanguage(String displayName, String code) {
  }
}
