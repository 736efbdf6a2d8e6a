/*
 * Periodically rechecks the user's license against the license server when the enable property is
 * true or absent. Spring calls validateLicense on a fixed delay; it waits for program
 * initialization, logs a clock-offset error if NTPService reports one, then subscribes to
 * getLicenseFromServer(false). The response handler acts on the HTTP status: OK stores the new
 * license and reloads it from disk, 401 asks for revalidation and deletes the local license, and
 * 5xx falls back to the license on disk. The static LicenseService loading flag and disposable map
 * are shared state that each path sets and clears.
 */
package eu.mimerix.easytranscript3.configs;

import eu.mimerix.easytranscript3.commons.MissingCredentialsException;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.NTPService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import javax.security.auth.login.AccountExpiredException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.reactive.function.client.WebClientRequestException;

import reactor.core.Disposable;

@Slf4j
@Configuration
@ConditionalOnProperty(
        name = "easytranscript.schedule.license-validation.enabled",
        havingValue = "true",
        matchIfMissing = true)
@AllArgsConstructor
public class ScheduledLicenseValidation {

    private final LicenseService licenseService;
    private final MessageService messageService;
    private final DialogService dialogService;
    private final ExceptionAlert exceptionAlert;
    private final NTPService nTPService;

    /**
     * With the default of 7200000 ms, the next run starts two hours after the previous call
     * returns.
     */
    @Scheduled(fixedDelayString = "${easytranscript.schedule.license-validation.interval-ms:7200000}")
    public void validateLicense() {

        // Before initialization the run simply returns, so the next attempt comes one full delay
        // later.
        if(!Utils.isProgramInitialized()) {
            log.debug("Skipping license validation as program is not initialized yet.");
            return;
        } else {
            log.debug("Scheduled license validation starts...");
        }

        nTPService.getNTPTime();

        // An intolerable offset is only logged; validation still goes ahead.
        if(!nTPService.isOffsetTolerable()) {
            log.error("Local time differs from NTP time by more than {} minutes!",
                    NTPService.OFFSET_TOLERANCE.toMinutes());
        }
        getLicense();
    }

    private void getLicense() {
        try {
            // Set before subscribing; it is cleared in handleLicenseResponse, in
            // handleUnexpectedError, or in the catch blocks below.
            LicenseService.setLoading(true);

            // doOnError only logs connection failures; the error still propagates and reaches
            // handleUnexpectedError.
            Disposable disposable = licenseService.getLicenseFromServer(false)
                    .doOnError(WebClientRequestException.class, this::handleConnectionError)
                    .subscribe(
                            this::handleLicenseResponse,
                            this::handleUnexpectedError,
                            this::onLicenseRequestComplete
                    );

            // Stored under this class's simple name so the subscription can be found in the shared
            // map; a later run overwrites the same key, and onLicenseRequestComplete removes it.
            LicenseService.getDisposableHashMap().put(getClass().getSimpleName(), disposable);

        } catch (NullPointerException e) {
            log.info("Unable to get license from server: No credentials saved.", e);
            LicenseService.setLoading(false);
            Platform.runLater(licenseService::showTrialVersionDialog);
        } catch (Exception e) {
            log.error("Unexpected error while loading license.", e);
            LicenseService.setLoading(false);
            exceptionAlert.showModal();
        }
    }

    /**
     * A 429 and a 304 only log and leave the current license in place; the loading flag is cleared
     * after every branch.
     */
    private void handleLicenseResponse(ResponseEntity<ByteArrayResource> response) {
        switch (response.getStatusCode()) {
            case HttpStatus.TOO_MANY_REQUESTS -> log.warn("License already activated for this user.");
            case HttpStatus.UNAUTHORIZED -> {
                log.warn("Wrong credentials used. Showing revalidation dialog.");
                // The dialog is queued on the FX thread, and the local license is deleted on the
                // current thread without waiting for the dialog.
                Platform.runLater(this::showRevalidationDialog);
                try {
                    licenseService.deleteLocalLicense();
                } catch (IOException e) {
                    log.error("Failed to delete local license file.", e);
                }
            }
            case HttpStatus.NOT_MODIFIED -> log.info("License not modified since last check.");
            case HttpStatus.OK -> handleLicenseBody(response.getBody());
            default -> {
                // For example, a 503 loads the license already on disk; a 4xx other than 401 or
                // 429 is only logged.
                if (response.getStatusCode().is5xxServerError()) {
                    log.error("Server error: {}", response.getStatusCode().value());
                    loadLicense();
                } else {
                    log.error("Unexpected response: {}", response.getStatusCode());
                }
            }
        }
        LicenseService.setLoading(false);
    }

    private void handleLicenseBody(ByteArrayResource body) {
        // A missing body leaves the license on disk unchanged.
        if (body == null) {
            log.error("License body is empty.");
            return;
        }

        try {
            // The new file is written before loadLicense so the in-memory license comes from the
            // downloaded bytes; a failure in either step is logged here.
            byte[] licenseBytes = body.getByteArray();
            licenseService.writeByteArrayLicense(licenseBytes);
            log.info("License downloaded and stored successfully.");
            loadLicense();
        } catch (Exception e) {
            log.error("Error processing license body", e);
        }
    }

    private void handleConnectionError(Throwable e) {
        log.error("Cannot connect to license server.", e);
    }

    /**
     * Reactor calls either this error callback or onLicenseRequestComplete, so the offline expiry
     * check appears in both.
     */
    private void handleUnexpectedError(Throwable e) {
        if (e instanceof MissingCredentialsException) {
            log.info("Skipping online license refresh: not logged in ({}).", e.getMessage());
        } else {
            log.error("An unexpected error occurred when getting the license.", e);
        }
        // Only when nothing is loaded in memory does it fall back to the license on disk, so an
        // already loaded license is kept.
        if (licenseService.getUserLicense() == null) {
            log.warn("No loaded license found. Attempting to load existing license.");
            loadLicense();
        }
        LicenseService.setLoading(false);
        licenseService.showOfflineExpiryWarningIfNeeded();
    }

    private void onLicenseRequestComplete() {
        log.info("License validation request completed.");
        LicenseService.getDisposableHashMap().remove(getClass().getSimpleName());
        licenseService.showOfflineExpiryWarningIfNeeded();
    }

    /**
     * Runs on the FX thread through Platform.runLater; showAndWait blocks until the user closes
     * the dialog.
     */
    private void showRevalidationDialog() {
        var buttons = new ArrayList<ETButtonType>();
        var toShop = new ETButtonType(
                new ButtonType(messageService.getLocaleBundle().getString("licenseScreen.goToShop"), ButtonBar.ButtonData.HELP),
                false, false
        );
        var enterLicense = new ETButtonType(
                new ButtonType(messageService.getLocaleBundle().getString("licenseScreen.enterLicense"), ButtonBar.ButtonData.NEXT_FORWARD),
                true, true
        );
        buttons.add(toShop);
        buttons.add(enterLicense);

        var etDialog = dialogService.createDialog(
                messageService.getLocaleBundle().getString("general.licenseNeeded"),
                "",
                Modality.WINDOW_MODAL,
                buttons
        );
        etDialog.setText(messageService.getLocaleBundle().getString("licenseScreen.revalidationNeeded"));
        etDialog.showAndWait();
    }

    /**
     * Maps load failures to user feedback: an invalid signature shows the exception alert, an
     * expired account shows the not-valid dialog on the FX thread, and I/O or argument errors are
     * only logged.
     */
    private void loadLicense() {
        try {
            licenseService.loadLicenseFromDisk();
        } catch (SignatureException e) {
            log.error("Signature of the license is invalid!", e);
            exceptionAlert.showModal();
        } catch (AccountExpiredException e) {
            log.warn("Account is expired.", e);
            Platform.runLater(() -> licenseService.showLicenseNotValidDialog(false));
        } catch (IOException | IllegalArgumentException e) {
            log.error("", e);
        }
    }
}
