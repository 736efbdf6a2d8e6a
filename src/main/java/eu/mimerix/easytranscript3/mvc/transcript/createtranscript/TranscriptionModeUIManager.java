package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXRadioButton;

import eu.mimerix.easytranscript3.commons.SttLanguageService;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AsrEngine;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Component;

/**
 * Manages the manual-vs-automatic transcription mode toggle in the create-transcript dialog,
 * including mode-dependent visibility, the license hint for automatic mode, and the
 * combined disable binding for the finish button.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TranscriptionModeUIManager {

    /**
     * References to the FXML-injected nodes this manager operates on.
     */
    public record FxmlRefs(
            JFXRadioButton manualRadioButton,
            JFXRadioButton automaticallyRadioButton,
            VBox settingsManualVBox,
            VBox settingsAutomaticVBox,
            VBox savingLocationVBox,
            VBox automaticTranscriptionNeedsLicenseVBox,
            VBox trialOfferVBox,
            Label automaticTranscriptionNeedsLicenseLabel,
            VBox addedFilesAutomaticVBox,
            Button finishButton,
            Label mediaPathLabel,
            Label transcriptPathLabel,
            JFXCheckBox agreeToDataPrivacyCheckBox,
            JFXComboBox<TranscriptionRuleSet> transcriptRuleSelectionComboBox,
            JFXComboBox<AsrEngine> asrEngineComboBox,
            JFXComboBox<String> languageComboBox,
            Runnable onShowManualMode
    ) {
    }

    /**
     * Spring component: state held here (refs, toggle group) is shared by all users of this bean.
     */
    private final LicenseService licenseService;
    private final StatusService statusService;
    private final SttLanguageService sttLanguageService;
    private final BalanceDisplayUIManager balanceDisplayUIManager;

    @Getter
    private final ToggleGroup transcriptCreationModeToggleGroup = new ToggleGroup();
    @Getter
    private final SimpleBooleanProperty allAutomaticMediaFilesValid = new SimpleBooleanProperty(false);

    private FxmlRefs refs;

    /**
     * Must be called before any other method, because every method reads refs.
     */
    public void initialize(FxmlRefs refs) {
        this.refs = refs;
        initializeRadioButtons();
    }

    /**
     * Shows the manual mode settings and resets the automatic mode settings.
     */
    public void showManualMode() {
        refs.savingLocationVBox().setVisible(true);
        refs.savingLocationVBox().setManaged(true);
        refs.settingsAutomaticVBox().setVisible(false);
        refs.settingsAutomaticVBox().setManaged(false);
        refs.automaticTranscriptionNeedsLicenseVBox().setVisible(false);
        refs.automaticTranscriptionNeedsLicenseVBox().setManaged(false);

        // Privacy consent is cleared so switching back to automatic mode requires agreeing again.
        refs.agreeToDataPrivacyCheckBox().setSelected(false);

        // reset finish button
        bindFinishButtonForManual();

        // reset media files list
        refs.addedFilesAutomaticVBox().getChildren().clear();

        // reset settings
        refs.transcriptRuleSelectionComboBox().setValue(null);
        // Switching to manual mode restores Azure as the default ASR engine for the next automatic
        // session.
        refs.asrEngineComboBox().setValue(AsrEngine.AZURE_SPEECH_TO_TEXT);

        refs.settingsManualVBox().setVisible(true);
        refs.settingsManualVBox().setManaged(true);

        // Optional hook; a null callback is skipped.
        if (refs.onShowManualMode() != null) {
            refs.onShowManualMode().run();
        }
    }

    /**
     * Shows the automatic mode settings, or the license hint if the license has no
     * speech-to-text.
     */
    public void showAutomaticMode() {
        refs.settingsManualVBox().setVisible(false);
        refs.settingsManualVBox().setManaged(false);

        var userLicense = licenseService.getUserLicense();
        // Automatic mode requires a loaded license with speech-to-text; otherwise the license hint
        // replaces the settings and finishing is blocked.
        if (userLicense != null && userLicense.isSttEnabled()) {
            refs.savingLocationVBox().setVisible(true);
            refs.savingLocationVBox().setManaged(true);
            refs.automaticTranscriptionNeedsLicenseVBox().setVisible(false);
            refs.automaticTranscriptionNeedsLicenseVBox().setManaged(false);
            refs.settingsAutomaticVBox().setVisible(true);
            refs.settingsAutomaticVBox().setManaged(true);

            // Bound properties cannot be set, so the previous binding is released first.
            refs.finishButton().disableProperty().unbind();
            bindFinishButtonForAutomatic();
        } else {
            refs.savingLocationVBox().setVisible(false);
            refs.savingLocationVBox().setManaged(false);
            refs.automaticTranscriptionNeedsLicenseVBox().setVisible(true);
            refs.automaticTranscriptionNeedsLicenseVBox().setManaged(true);
            // The trial is only offered when no license is present and none is saved.
            showNoLicenseHint(userLicense == null && !licenseService.hasSavedLicenseCredentials());
            refs.settingsAutomaticVBox().setVisible(false);
            refs.settingsAutomaticVBox().setManaged(false);

            // disable finish button
            refs.finishButton().disableProperty().unbind();
            // Must follow the unbind, since setDisable on a bound property throws.
            refs.finishButton().setDisable(true);
        }

        // Clear the media path when switching
        refs.mediaPathLabel().setText("");

        // Strip the ".ett" extension from the transcript path
        var saveLocation = refs.transcriptPathLabel().getText();
        // Automatic mode uses the path without the ".ett" extension; for example "/x/a.ett"
        // becomes "/x/a". Only the last occurrence is removed.
        if (saveLocation.endsWith(".ett")) {
            refs.transcriptPathLabel().setText(saveLocation.substring(0, saveLocation.lastIndexOf(".ett")));
        }
    }

    /**
     * Shows either the trial offer or the hint that the license has no
     * transcription function.
     */
    private void showNoLicenseHint(boolean trialIsAnOption) {
        // The trial box and the no-transcription label are mutually exclusive; exactly one of them
        // is shown.
        refs.trialOfferVBox().setVisible(trialIsAnOption);
        refs.trialOfferVBox().setManaged(trialIsAnOption);
        refs.automaticTranscriptionNeedsLicenseLabel().setVisible(!trialIsAnOption);
        refs.automaticTranscriptionNeedsLicenseLabel().setManaged(!trialIsAnOption);
    }

    /**
     * Reset to manual mode.
     */
    public void resetToManualMode() {
        // Selecting manual fires the radio listener only if automatic was selected; the explicit
        // rebind covers the case where manual was already selected.
        transcriptCreationModeToggleGroup.selectToggle(refs.manualRadioButton());
        bindFinishButtonForManual();
    }

    /**
     * Returns a binding that is true whenever no language is selected or the selected
     * language label does not resolve to a known language for the selected ASR engine.
     */
    public @NonNull BooleanBinding getInvalidSelectedLanguageBinding() {
        // Re-evaluated whenever the language or engine changes, because a label valid for one
        // engine may not resolve for another.
        return refs.languageComboBox().getSelectionModel().selectedItemProperty().isNull().or(
                Bindings.createBooleanBinding(
                        () -> sttLanguageService.getLanguageByLabel(refs.languageComboBox().getSelectionModel().getSelectedItem(), refs.asrEngineComboBox().getValue()) == null,
                        refs.languageComboBox().getSelectionModel().selectedItemProperty(), refs.asrEngineComboBox().valueProperty()
                )
        );
    }

    private void initializeRadioButtons() {
        transcriptCreationModeToggleGroup.getToggles().addAll(refs.manualRadioButton(), refs.automaticallyRadioButton());
        // The default selection happens before the listener is attached, so it does not trigger
        // showManualMode.
        transcriptCreationModeToggleGroup.selectToggle(refs.manualRadioButton());

        // The listener is on the manual button alone: its deselection means automatic was chosen,
        // because the toggle group holds just the two buttons.
        refs.manualRadioButton().selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                log.warn("Boolean value is null.", new NullPointerException());
            } else if (newValue) {
                showManualMode();
            } else {
                showAutomaticMode();
            }
        });
    }

    private void bindFinishButtonForManual() {
        refs.finishButton().disableProperty().unbind();
        refs.finishButton().disableProperty().bind(
                refs.transcriptPathLabel().textProperty().isEmpty().or(
                        refs.mediaPathLabel().textProperty().isEmpty()
                ).or(
                        statusService.savingProperty()
                )
        );
    }

    /**
     * Binds the finish button to the automatic-mode requirements (transcript path, valid media
     * files, rule set, ASR engine, valid language, data-privacy agreement, no saving in progress)
     * and disables it when the balance is insufficient for the total duration.
     */
    private void bindFinishButtonForAutomatic() {
        refs.finishButton().disableProperty().unbind();
        // Any single true condition disables the button. The balance check recomputes when either
        // the total balance or the total duration changes.
        refs.finishButton().disableProperty().bind(
                refs.transcriptPathLabel().textProperty().isEmpty().or(
                                allAutomaticMediaFilesValid.not()
                        ).or(
                                refs.transcriptRuleSelectionComboBox().getSelectionModel().selectedItemProperty().isNull()
                        ).or(refs.asrEngineComboBox().getSelectionModel().selectedItemProperty().isNull()
                        ).or(getInvalidSelectedLanguageBinding()
                        ).or(
                                refs.agreeToDataPrivacyCheckBox().selectedProperty().not()
                        ).or(
                                statusService.savingProperty()
                        ).or(Bindings.createBooleanBinding(
                                () -> BalanceDisplayUIManager.classify(balanceDisplayUIManager.getTotalBalanceProperty().get(), balanceDisplayUIManager.getTotalDurationProperty().get()) == BalanceDisplayUIManager.BalanceState.INSUFFICIENT,
                                balanceDisplayUIManager.getTotalBalanceProperty(), balanceDisplayUIManager.getTotalDurationProperty()
                        ))
        );
    }

}
