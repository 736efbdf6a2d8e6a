/*
 * Runs the license activation window, where the user activates either with account credentials on
 * the first tab or with a license key on the other tab. getLicense saves the entered values
 * through LicenseService and sends an asynchronous server request. On a 2xx response it writes the
 * returned bytes to disk and loads them; otherwise it maps the status and an auth error header to
 * a localized message. Shared boolean properties drive button enabling, label and panel visibility
 * through bindings made in initializeController. Reactor callbacks run on bounded-elastic threads,
 * so every UI change goes through Platform.runLater. removeLicense logs out, deletes local license
 * data and resets the form.
 */
package eu.mimerix.easytranscript3.mvc.license;

import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTextField;

import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDeletionService;
import eu.mimerix.easytranscript3.networking.license.model.AuthErrorReason;
import eu.mimerix.easytranscript3.networking.license.model.UserLicense;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.service.AlertService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import java.io.IOException;
import java.nio.file.Files;
import java.security.SignatureException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.security.auth.login.AccountExpiredException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.reactfx.EventStreams;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Slf4j
@FxmlView("licenseScreen.fxml")
@Component
@RequiredArgsConstructor
@StageTitle("%licenseScreen.Title")
@Lazy
public class LicenseController extends ExtendedController {

	private final LicenseService licenseService;

	/**
	 * True when LicenseService holds a user license; only setTexts writes it, and it decides
	 * whether the licensee panel or the input tabs are shown.
	 */
	private final SimpleBooleanProperty licenseSet =new SimpleBooleanProperty(false);
	/**
	 * Shows both error labels when true; the listener in initializeController clears stored
	 * credentials on each switch to true, and each new attempt or tab change resets it to false.
	 */
	private final SimpleBooleanProperty wrongCredentials =new SimpleBooleanProperty(false);
	/**
	 * Guards against double submission and disables both buttons; getLicense sets it true on the
	 * calling thread, but it returns to false only on the FX thread via setCursorAndButton.
	 */
	private final SimpleBooleanProperty loading = new SimpleBooleanProperty(false);
	/**
	 * Bound in initializeController to whether the first tab is selected; it chooses which input
	 * is saved and which error label receives text.
	 */
	private final SimpleBooleanProperty accountCredentialsUsed = new SimpleBooleanProperty(true);

	private final STTDeletionService sttDeletionService;

	private final ConfigurationService configurationService;
	private final AlertService alertService;
	private final DialogService dialogService;



    public void getLicense() {
        log.debug("Trying to activate this instance...");

        // A second click while a request is running would save new credentials over the pending
        // ones and start a parallel request, so it is dropped.
        if (loading.get()) {
            log.debug("License request already in progress — ignoring duplicate submit.");
            return;
        }

        loading.set(true);
        wrongCredentials.set(false);

		setCursorAndButton(Cursor.WAIT, true);


		// Only logs redacted identifiers so a change of user can be traced; the existing license
		// is not altered here.
		UserLicense userLicense = licenseService.getUserLicense();

		if(userLicense != null) {
			log.debug("User license already loaded. Checking if the user of this license differs from the entered one.");
			if(licenseService.getLicenseCredentials() != null) {
				log.debug("Current username hash: {}", redactForLog(licenseService.getLicenseCredentials().getLeft())); //NOSONAR
			}
			log.debug("New username hash: {}", redactForLog(mailTextField.getText().trim())); //NOSONAR
		}

		// Only the active tab's input is stored; the tab-change listener has already cleared the
		// other tab's fields.
		if (accountCredentialsUsed.get()) {
			licenseService.saveCredentials(mailTextField.getText().trim(), passwordField.getText());
		} else {
			licenseService.saveLicenseKey(licenseKeyField.getText());
		}

		try {
			// publishOn moves all following callbacks off the caller's thread, so UI work below
			// must use Platform.runLater. Response errors carry a server status and headers;
			// request errors mean no response arrived and show a connection alert.
			Disposable getLicenseRequest = licenseService.getLicenseFromServer(true)
					.publishOn(Schedulers.boundedElastic())
                    .doOnError(WebClientResponseException.class,
                            e -> {
                                log.error("Could not get license.", e);
                                handleErrorCases(e.getStatusCode(), e.getHeaders());
                            })
                    .doOnError(WebClientRequestException.class, e -> {
                        log.error("Could not get license.", e);
                        alertService.showConnectionError("login");
                    })
                    .doOnTerminate(() -> {
                        LicenseService.getDisposableHashMap().remove(getClass().getSimpleName());
                        setCursorAndButton(Cursor.DEFAULT, false);
                    })
					.subscribe(response -> {
						// A non-2xx status that reaches the subscriber without an exception, such
						// as 304, is handled like an error response.
						if(response.getStatusCode().is2xxSuccessful())
							writeLicenseResponseBodyToFile(response);
						 else
                            handleErrorCases(response.getStatusCode(), response.getHeaders());

					});
			// The running request is kept in a shared map under this class's simple name so other
			// code can find and dispose it.
			LicenseService.getDisposableHashMap().put(getClass().getSimpleName(), getLicenseRequest);
		} catch (Exception e) {
			exceptionAlert.showModal();
			setCursorAndButton(Cursor.DEFAULT, false);
		}
	}

    /**
     * Turns a non-success status into UI feedback. 304 means the license already held is
     * unchanged, so it is treated as success and the window closes.
     */
    private void handleErrorCases(HttpStatusCode httpStatus, HttpHeaders headers) {
        int status = httpStatus.value();
        if (status == HttpStatus.NOT_MODIFIED.value()) {
            log.info("License not modified since last check.");
            Platform.runLater(() -> {
                setCursorAndButton(Cursor.DEFAULT, false);
                setTexts();
                licenseService.showLicenseActivatedDialog(getStage());
                close();
            });
            return; //We are good...
        }

        // A reason from the headers takes precedence; the status code is only consulted in the
        // default branch. A 401 without a recognised reason therefore shows
        // passwordOrUsernameWrong or licenseKeyInvalid depending on the tab.
        AuthErrorReason reason = AuthErrorReason.fromHeader(headers);

        switch (reason) {
            case ACCOUNT_EXPIRED -> {
                log.warn("Activation rejected: subscription expired.");
                showActivationError("licenseScreen.accountExpired");
            }
            case ACCOUNT_DISABLED -> {
                log.warn("Activation rejected: account disabled/locked.");
                showActivationError("licenseScreen.accountInactive");
            }
            // The first key is shown on the account tab, the second on the license key tab.
            case BAD_CREDENTIALS, LICENSE_KEY_INVALID -> {
                log.warn("Activation rejected: bad credentials / invalid license key.");
                showActivationError("licenseScreen.credentialsWrong", "licenseScreen.licenseKeyUnknown");
            }
            case SEATS_EXHAUSTED -> {
                log.warn("Activation rejected: all license seats in use.");
                showActivationError("licenseScreen.alreadyActivated");
            }
            case SHOP_UNREACHABLE -> {
                log.error("Activation failed: license shop unreachable.");
                showActivationError("general.serverErrorTryLater");
            }
            default -> {
                if (status == HttpStatus.TOO_MANY_REQUESTS.value()) {
                    log.warn("All license seats in use for this user.");
                    showActivationError("licenseScreen.alreadyActivated");
                } else if (status == HttpStatus.UNAUTHORIZED.value()) {
                    log.warn("Activation rejected with 401 (credentials, license key or account state).");
                    showActivationError("licenseScreen.passwordOrUsernameWrong", "licenseScreen.licenseKeyInvalid");
                } else if (httpStatus.is5xxServerError()) {
                    log.error("Server error: {}", httpStatus);
                    showActivationError("general.serverErrorTryLater");
                } else {
                    Platform.runLater(() -> {
                        dialogService.get(messageService.getLocaleBundle().getString("problems.couldNotGetLicense")).showAndWait();
                        close();
                    });
                }
            }
        }
    }

    /**
     * Uses one message for both tabs.
     */
    private void showActivationError(String bundleKey) {
        showActivationError(bundleKey, bundleKey);
    }

    /**
     * On the FX thread, writes the message into the label for the active tab only. Setting
     * wrongCredentials then makes both labels visible and triggers clearing the stored
     * credentials.
     */
    private void showActivationError(String accountTabKey, String licenseKeyTabKey) {
        Platform.runLater(() -> {
            setCursorAndButton(Cursor.DEFAULT, false);
            if (accountCredentialsUsed.get())
                wrongCredentialsLabel.setText(messageService.getLocaleBundle().getString(accountTabKey));
            else
                wrongLicenseKeyLabel.setText(messageService.getLocaleBundle().getString(licenseKeyTabKey));
            wrongCredentials.set(true);
        });
    }

    /**
     * A missing body is treated like an invalid license: logout and local deletion, a form reset
     * and an alert. Otherwise the bytes are written and then verified by checkAndLoadLicense.
     */
    private void writeLicenseResponseBodyToFile(ResponseEntity<ByteArrayResource> response) {
		ByteArrayResource body = response.getBody();
		if (body == null) {
			log.error("Body was empty!");
			removeLicense();
			reset();
			exceptionAlert.showModal();
			return;
		}
		byte[] byteArray = body.getByteArray();
		licenseService.writeByteArrayLicense(byteArray);
		checkAndLoadLicense();
		setCursorAndButton(Cursor.DEFAULT, false);
	}

	/**
	 * Verifies the file just written by loading it. Only success closes the window. Every failure
	 * path removes the license again and resets the form, so a bad file is not kept. An invalid
	 * signature or an I/O or argument error shows the exception alert, while an expired account
	 * shows the license-not-valid dialog.
	 */
	private void checkAndLoadLicense() {
		try {
            licenseService.loadLicenseFromDisk();
            setCursorAndButton(Cursor.DEFAULT, false);
            Platform.runLater(() -> {
                setTexts();
                licenseService.showLicenseActivatedDialog(getStage());
				close();
			});

		} catch (SignatureException e) {
			log.error("Signature of the license is invalid!", e);
			exceptionAlert.showModal();
			removeLicense();
			reset();

		} catch (AccountExpiredException e) {
			Platform.runLater(licenseService::showLicenseNotValidDialog);
			removeLicense();
			reset();

		} catch (IOException | IllegalArgumentException e) {
			log.error("", e);
			exceptionAlert.showModal();
			removeLicense();
			reset();

		}
	}




	/**
	 * The parameter shadows the field, hence this.loading. The scene can be null before the window
	 * is shown or after it is closed, so the cursor is only set when one exists.
	 */
	private void setCursorAndButton(Cursor cursor, boolean loading) {
		Platform.runLater(() -> {
            this.loading.set(loading);
            Scene scene = activateButton.getScene();
			if (scene != null)
				scene.setCursor(cursor);
		});
	}

	/**
	 * Closes whichever window holds the cancel button, so the view must be attached to a stage.
	 */
	public void close() {
		((Stage) cancelButton.getScene().getWindow()).close();
	}

    @Override
    public void reset() {
        //We might get here from another thread, so we need to dispatch to the JavaFX thread if necessary
        if (!Platform.isFxApplicationThread()) {
            // Re-dispatches itself because the clearing and binding below touch JavaFX nodes.
            Platform.runLater(this::reset);
            return;
        }
        wrongCredentials.set(false);
        passwordField.clear();
        // Bindings follow licenseSet, which setTexts recomputes below, so the delete button and
        // input fields swap visibility at once.
        deleteButton.visibleProperty().bind(licenseSet);
        inputFieldsVBox.visibleProperty().bind(licenseSet.not());
        setCursorAndButton(Cursor.DEFAULT, false);
        setTexts();
    }



    /**
     * Recomputes licenseSet from the service first; without a license the labels keep their
     * previous text.
     */
    private void setTexts() {
		log.debug("Filling labels with license information.");
		licenseSet.set(licenseService.getUserLicense() != null);
		if (!licenseSet.get()) {
			return;
		}

		licensedForLabel.setText(messageService.getLocaleBundle().getString("aboutScreen.licensedFor"));

		String validUntil = "";
		String name = licenseService.getUserLicense().getDisplayName();
		Locale locale = Locale.forLanguageTag(configurationService.getConfiguration().getProgramLanguage());
		// A null expiry or one at Long.MAX_VALUE milliseconds counts as unlimited and adds no date
		// suffix. Otherwise the expiry is formatted as a long localized date in the configured
		// program language and the system time zone, and the label becomes name + ", " + bundle
		// text + date.
		if (licenseService.getUserLicense().getExpiryDate() != null && licenseService.getUserLicense().getExpiryDate().toInstant().toEpochMilli() != Long.MAX_VALUE) {
			 validUntil = ", " + messageService.getLocaleBundle().getString("aboutScreen.licenseValidUntil") + DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).withZone(ZoneId.systemDefault()).format(licenseService.getUserLicense().getExpiryDate().toInstant().atZone(ZoneId.systemDefault()));
		}
		licensee.setText(name + validUntil);
	}

	/**
	 * The target address comes from the resource bundle, so each language can point to its own
	 * page.
	 */
	public void openForgotPasswordURL() {
		Utils.safeBrowse(messageService.getLocaleBundle().getString("licenseScreen.forgotPasswordURL"));
	}

	/**
	 * Wires the view state: panel visibility follows licenseSet, the selected tab sets
	 * accountCredentialsUsed, and listeners tie tab changes and error state to field and
	 * credential clearing.
	 */
	@Override
	public void initializeController() {
		log.debug("Initializing license controller.");


		licensee.visibleProperty().bind(licenseSetProperty());
		licenseeInformationVBox.visibleProperty().bind(licenseSetProperty());
		licenseeInformationVBox.managedProperty().bind(licenseSetProperty());
		tabPane.visibleProperty().bind(licenseSetProperty().not());
		tabPane.managedProperty().bind(licenseSetProperty().not());

		tabPane.getTabs().forEach(tab -> tab.setText(tab.getText().toUpperCase(Locale.getDefault())));

		accountCredentialsUsed.bind(tabPane.getSelectionModel().selectedItemProperty().isEqualTo(tabPane.getTabs().getFirst()));

		// Activation is disabled when either account field is empty on the first tab, when the key
		// is empty on the other tab, or while a request runs.
		activateButton.disableProperty().bind(
				Bindings.and(accountCredentialsUsed, Bindings.or(passwordField.textProperty().isEmpty(), mailTextField.textProperty().isEmpty()))
						.or(Bindings.and(accountCredentialsUsed.not(),licenseKeyField.textProperty().isEmpty()))
						.or(loading)
		);

		cancelButton.disableProperty().bind(loading);

		// Switching tabs clears the fields of the tab being left and hides any error, so stale
		// input from one mode is never submitted in the other.
		getSubscriptions().add(EventStreams.changesOf(tabPane.getSelectionModel().selectedItemProperty()).subscribe(change -> {
			if (change.getNewValue() != tabPane.getTabs().getFirst()) {
				mailTextField.clear();
				passwordField.clear();
			} else
				licenseKeyField.clear();

			wrongCredentials.set(false);
		}));

		wrongCredentialsLabel.visibleProperty().bind(wrongCredentials);
		wrongLicenseKeyLabel.visibleProperty().bind(wrongCredentials);
		// Rejected credentials are removed from the service as soon as an error is shown.
		getSubscriptions().add(EventStreams.changesOf(wrongCredentials).subscribe(change -> {
            if (change.getNewValue()) {
                licenseService.clearCredentials();
            }
        }));
	}
	/**
	 * With no logout request from the service, nothing is deleted and the form is not reset.
	 * Otherwise doAfter runs once, either after an error or on completion, so local data is
	 * removed whether or not the server logout succeeded.
	 */
	public void removeLicense() {
		Platform.runLater(()-> root.getScene().setCursor(Cursor.WAIT));
		Mono<ResponseEntity<Void>> logoutRequest = licenseService.logout();
		if(logoutRequest == null)
		    return;

        Runnable doAfter = () -> {
            try {
                licenseService.deleteLocalLicense();
            } catch (IOException e) {
                log.error("Could not delete local license.", e);
                exceptionAlert.showModal();
            }
            Platform.runLater(this::reset);

            Platform.runLater(() -> root.getScene().setCursor(Cursor.DEFAULT));
            try {
                // Also removes the automatic transcription information file; a failure here is
                // only logged and does not stop the remaining cleanup.
                Files.deleteIfExists(AutomaticTranscriptService.AUTOMATIC_TRANSCRIPTION_INFORMATION_PATH);
            } catch (IOException e) {
                log.error("Could not delete atci.json", e);

            }
            sttDeletionService.cancelAllOngoingTransfers();
        };
        logoutRequest.subscribe(
                res -> log.info("Logged out successfully."),
                err -> {
                    log.warn("Failed to logout.", err);
                    // Only a server response error shows the logout dialog; connection failures
                    // are just logged before cleanup.
                    if (err instanceof WebClientResponseException) {
                        Platform.runLater(() -> dialogService.get(messageService.getLocaleBundle().getString("problems.couldNotLogout")).showAndWait());
                    }
                    doAfter.run();
                },
                doAfter);
    }

    /**
     * Redact a credential before writing it to the log so the actual value is never logged.
     * Returns a short identifier (hash and length) suitable for distinguishing two credentials
     * in a debug trace.
     */
    private static String redactForLog(String credential) {
        if (credential == null || credential.isEmpty()) {
            return "<empty>";
        }
        // For "abc" the hash code is 96354, giving "17862 (3 chars)".
        return Integer.toHexString(credential.hashCode()) + " (" + credential.length() + " chars)";
    }

    private SimpleBooleanProperty licenseSetProperty() {
        return licenseSet;
    }

    /**
     * These nodes are injected by the FXML loader from licenseScreen.fxml and stay null until the
     * view has been loaded.
     */
    @FXML
    private Label wrongLicenseKeyLabel;
    @FXML
    private JFXTextField licenseKeyField;
    @FXML
    private JFXTabPane tabPane;
    @FXML
    private VBox licenseeInformationVBox;
    @FXML
    private Text licensedForLabel;
    @FXML
    private Button activateButton;
    @FXML
    private Button cancelButton;
    @FXML
    private JFXTextField mailTextField;
    @FXML
    private JFXPasswordField passwordField;
    @FXML
    private Label licensee;
    @FXML
    private Label wrongCredentialsLabel;
    @FXML
    private Button deleteButton;
    @FXML
    private VBox inputFieldsVBox;
}
