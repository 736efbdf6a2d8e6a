package eu.mimerix.easytranscript3.networking.license.service;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.license.LicenseController;
import eu.mimerix.easytranscript3.networking.LicenseServerClients;
import eu.mimerix.easytranscript3.networking.license.model.UserLicense;
import eu.mimerix.easytranscript3.service.EncryptionService;
import eu.mimerix.easytranscript3.service.MessageService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.security.auth.login.AccountExpiredException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

/**
 * Client of the license server: requests the signed license for this device, keeps the account
 * credentials (or a license key) it is requested with, and shows the dialogs around the license.
 * Whether a license is valid is decided by {@link LicenseValidationService} alone; a license
 * received here only counts once it was written to disk and loaded through it.
 *
 * <p>Server contract (relative to {@code easytranscript.license-server-url}):
 * <ul>
 *     <li>{@code GET /license}: the signed license file for this device ({@code X-Device-ID}),
 *     authenticated by the device id, by {@code Authorization: Basic} account credentials or by a
 *     license key in {@code X-License-Key}. Rejections carry {@code X-Auth-Error-Reason}.</li>
 *     <li>{@code DELETE /license}: releases this device's seat (logout).</li>
 *     <li>{@code GET /license/balance}: the remaining automatic transcription time in seconds.</li>
 * </ul>
 */
@Slf4j
@Service
public class LicenseService {

    public static final String LICENSE_ROUTE = "/license";
    public static final String BALANCE_ROUTE = LICENSE_ROUTE + "/balance";
    /**
     * Sent together with the device id, so the server binds the license to this device.
     */
    public static final String LICENSE_KEY_HEADER = "X-License-Key";
    private static final String SHOP_URL = "https://vendor.example";

    /**
     * True while a license request of the scheduled validation runs; the views wait for it before
     * relying on the loaded license. Changed on the JavaFX thread only.
     */
    @Getter
    private static final BooleanProperty loading = new SimpleBooleanProperty(false);

    /**
     * Running license requests by the simple name of the class that started them, so they can be
     * disposed of on shutdown.
     */
    @Getter
    private static final Map<String, Disposable> disposableHashMap = new ConcurrentHashMap<>();

    private final LicenseValidationService licenseValidationService;
    private final CredentialsService credentialsService;
    private final EncryptionService encryptionService;
    private final LicenseServerClients licenseServerClients;
    private final WebClient.Builder webClientBuilder;
    private final DialogService dialogService;
    private final MessageService messageService;
    private final GuiStateService guiStateService;

    @Value("${easytranscript.license-server-url}")
    private String licenseServerUrl;

    /**
     * Built in setup, once the server URL has been injected; null before that.
     */
    private WebClient webClient;

    /**
     * A license key entered instead of account credentials. Only needed for the activation: the
     * server binds the license to the device, which authenticates later requests.
     */
    private volatile String licenseKey;

    /** The offline-expiry warning is shown once until the license is refreshed. */
    private final AtomicBoolean offlineExpiryWarningShown = new AtomicBoolean(false);

    public LicenseService(LicenseValidationService licenseValidationService, CredentialsService credentialsService,
                          EncryptionService encryptionService, LicenseServerClients licenseServerClients,
                          WebClient.Builder webClientBuilder, DialogService dialogService,
                          MessageService messageService, GuiStateService guiStateService) {
        this.licenseValidationService = licenseValidationService;
        this.credentialsService = credentialsService;
        this.encryptionService = encryptionService;
        this.licenseServerClients = licenseServerClients;
        this.webClientBuilder = webClientBuilder;
        this.dialogService = dialogService;
        this.messageService = messageService;
        this.guiStateService = guiStateService;
    }

    @PostConstruct
    void setup() {
        // Built here rather than in the constructor because the URL field is injected only after
        // construction.
        webClient = licenseServerClients.configure(webClientBuilder)
                .baseUrl(licenseServerUrl)
                .build();
    }

    /**
     * Sets the loading flag on the JavaFX thread, where its listeners touch the views.
     */
    public static void setLoading(boolean value) {
        // On the JavaFX thread the value is set at once. From any other thread it is queued, so a
        // read right after the call may still see the old value.
        if (Platform.isFxApplicationThread()) {
            loading.set(value);
        } else {
            Platform.runLater(() -> loading.set(value));
        }
    }

    // ---- License from the server --------------------------------------------------------------

    /**
     * Requests the license of this device. Error statuses (4xx, 5xx) arrive as
     * {@code WebClientResponseException}; other statuses such as 304 arrive as the response.
     *
     * @param fullAuthentication {@code true} right after the user entered credentials, so they
     *                           are used instead of the device id, which may be bound to another
     *                           account; {@code false} for a refresh, which tries the device id
     *                           first
     * @throws NullPointerException when there is nothing to authenticate with: no license key and
     *                              no credentials saved, and for a refresh no license loaded either
     */
    public Mono<ResponseEntity<ByteArrayResource>> getLicenseFromServer(boolean fullAuthentication) {
        // The request takes its headers as a function, so the same call can run with device-id,
        // full or executeAuthenticated headers.
        Function<Consumer<HttpHeaders>, Mono<ResponseEntity<ByteArrayResource>>> request = headers -> webClient.get()
                .uri(LICENSE_ROUTE)
                .headers(headers)
                .retrieve()
                .toEntity(ByteArrayResource.class);

        // The volatile key is read once, so the check and the header below use the same value even
        // if another thread clears the key meanwhile.
        String key = licenseKey;
        if (key != null) {
            Consumer<HttpHeaders> deviceId = Objects.requireNonNull(
                    credentialsService.getDeviceIdAuthHeadersConsumer(), "No device id available.");
            return request.apply(deviceId.andThen(headers -> headers.set(LICENSE_KEY_HEADER, key)));
        }
        // A license key takes precedence over credentials; saveCredentials clears the key so the
        // two never compete.
        if (fullAuthentication) {
            return request.apply(Objects.requireNonNull(
                    credentialsService.getAuthHeadersForFullAuthenticationConsumer(), "No credentials saved."));
        }
        // A refresh needs credentials, or a license of a device activated by license key.
        if (!credentialsService.hasStoredCredentials() && licenseValidationService.getUserLicense() == null) {
            // Thrown as NullPointerException like the requireNonNull checks above, so callers
            // catch one type for "nothing to authenticate with".
            throw new NullPointerException("No credentials saved.");
        }
        return credentialsService.executeAuthenticated(request);
    }

    /**
     * Remaining automatic transcription time of the account.
     */
    public Mono<Long> getBalanceInSeconds() {
        // An empty response body gives an empty Mono, not zero.
        return credentialsService.executeAuthenticated(headers -> webClient.get()
                .uri(BALANCE_ROUTE)
                .headers(headers)
                .retrieve()
                .bodyToMono(Long.class));
    }

    /**
     * Releases this device's seat on the server; the saved credentials are cleared once the
     * request ended, whatever its outcome.
     *
     * @return the request, or {@code null} when this device has no id to log out with
     */
    public Mono<ResponseEntity<Void>> logout() {
        // Only checks that a device id exists; the headers themselves come from
        // executeAuthenticated.
        if (credentialsService.getDeviceIdAuthHeaders() == null) {
            log.warn("Cannot log out: no device id available.");
            return null;
        }
        // Nothing is sent until the Mono is subscribed. Then doFinally clears the credentials on
        // success, error and cancellation alike.
        return credentialsService.executeAuthenticated(headers -> webClient.delete()
                        .uri(LICENSE_ROUTE)
                        .headers(headers)
                        .retrieve()
                        .toBodilessEntity())
                .doFinally(signal -> clearCredentials());
    }

    // ---- Local license ------------------------------------------------------------------------

    public UserLicense getUserLicense() {
        return licenseValidationService.getUserLicense();
    }

    /**
     * Loads and verifies the license on disk, see {@link LicenseValidationService#loadLicenseFromDisk()}.
     */
    public void loadLicenseFromDisk() throws SignatureException, AccountExpiredException, IOException {
        licenseValidationService.loadLicenseFromDisk();
    }

    /**
     * Stores a license received from the server; it is not loaded here. A failed write is logged,
     * and loading afterwards then fails.
     */
    public void writeByteArrayLicense(byte[] license) {
        // The same path the validation service loads from and deletes, so the file written here is
        // the one loaded next.
        Path path = licenseValidationService.getLicensePath();
        try {
            // Creates the directory when no license has been stored yet.
            Files.createDirectories(path.getParent());
            // Files.write truncates an existing file, so a new license replaces the previous one
            // entirely.
            Files.write(path, license);
            Utils.markAsHidden(path);
        } catch (IOException e) {
            log.error("Could not write license to {}.", path, e);
        }
    }

    /**
     * Unloads the license and deletes its file.
     */
    public void deleteLocalLicense() throws IOException {
        // Unloaded first, so the license is no longer in use even if deleting the file fails.
        licenseValidationService.clearUserLicense();
        Files.deleteIfExists(licenseValidationService.getLicensePath());
        log.info("Deleted local license.");
    }

    // ---- Credentials --------------------------------------------------------------------------

    /**
     * Saves the account credentials (encrypted) for the next license request; replaces a license
     * key entered before.
     */
    public void saveCredentials(String username, String password) {
        // Cleared before storing, so the next request uses the credentials even if storing them
        // fails.
        licenseKey = null;
        try {
            credentialsService.storeCredentials(encryptionService.encryptCredentials(ImmutablePair.of(username, password)));
        } catch (IOException e) {
            log.error("Could not save credentials.", e);
        }
    }

    /**
     * Keeps a license key for the next license request instead of account credentials.
     */
    public void saveLicenseKey(String key) {
        // Surrounding whitespace is not sent; null forgets the key.
        licenseKey = key == null ? null : key.trim();
    }

    /**
     * @return username and password, or {@code null} when none are saved
     */
    public Pair<String, String> getLicenseCredentials() {
        return credentialsService.getLicenseCredentials();
    }

    public boolean hasSavedLicenseCredentials() {
        return credentialsService.hasStoredCredentials();
    }

    /**
     * Forgets the saved credentials and license key.
     */
    public void clearCredentials() {
        // The key is forgotten even when clearing the stored credentials fails.
        licenseKey = null;
        try {
            credentialsService.clearCredentials();
        } catch (IOException e) {
            log.error("Could not clear credentials.", e);
        }
    }

    // ---- Dialogs ------------------------------------------------------------------------------

    /**
     * Tells the user that an action needs a valid license; must run on the JavaFX thread.
     */
    public void showLicenseNotValidDialog() {
        showLicenseNotValidDialog(true);
    }

    /**
     * Offers to buy or enter a license; must run on the JavaFX thread.
     *
     * @param actionBlocked {@code true} when the user tried something a valid license is needed
     *                      for, {@code false} when the license turned out to be invalid by itself
     */
    public void showLicenseNotValidDialog(boolean actionBlocked) {
        showLicenseDialog(licenseNotValidText(actionBlocked), false);
    }

    /**
     * Like {@link #showLicenseNotValidDialog(boolean)} with an additional button to close without
     * saving.
     *
     * @return the button chosen (the close button has the text of {@code licenseScreen.closeAnyway}),
     * or {@code null} when the dialog was closed otherwise
     */
    public ButtonType showLicenseNotValidDialogWithCloseOption(boolean actionBlocked) {
        return showLicenseDialog(licenseNotValidText(actionBlocked), true);
    }

    /**
     * Tells the user that the program runs as trial version (no license) and offers to buy or
     * enter one; must run on the JavaFX thread.
     */
    public void showTrialVersionDialog() {
        showLicenseDialog(messageService.getLocaleBundle().getString("licenseScreen.trialVersion"), false);
    }

    /**
     * Confirms a successful activation; must run on the JavaFX thread.
     */
    public void showLicenseActivatedDialog(Stage owner) {
        ResourceBundle bundle = messageService.getLocaleBundle();
        UserLicense userLicense = getUserLicense();
        // With no license loaded, the message names no licensee.
        String licensee = userLicense == null ? "" : userLicense.getDisplayName();
        dialogService.get(bundle.getString("licenseScreen.Title"),
                MessageFormat.format(bundle.getString("licenseScreen.licenseActivated"), licensee),
                owner).showAndWait();
    }

    /**
     * Warns once when the license can only be used offline for a few more days (see
     * {@link LicenseValidationService#isOfflineExpiryApproaching()}). Shown again only after the
     * license was refreshed in between. May be called from any thread.
     */
    public void showOfflineExpiryWarningIfNeeded() {
        // Any call while expiry is not approaching resets the flag; this is how a refreshed
        // license allows the warning again later.
        if (!licenseValidationService.isOfflineExpiryApproaching()) {
            offlineExpiryWarningShown.set(false);
            return;
        }
        // getAndSet checks and sets in one step, so concurrent callers show at most one dialog.
        if (offlineExpiryWarningShown.getAndSet(true)) {
            return;
        }
        // Read before switching threads, so the log and the dialog show the same number of days.
        long days = licenseValidationService.getRemainingOfflineDays();
        log.warn("License can be used offline for {} more day(s).", days);
        // Dialogs must be shown on the JavaFX thread, whatever thread called this method.
        Platform.runLater(() -> {
            ResourceBundle bundle = messageService.getLocaleBundle();
            dialogService.get(bundle.getString("licenseScreen.Title"),
                    MessageFormat.format(bundle.getString("licenseScreen.offlineExpiryWarning"), days)).showAndWait();
        });
    }

    private String licenseNotValidText(boolean actionBlocked) {
        return messageService.getLocaleBundle().getString(actionBlocked
                ? "licenseScreen.actionNeedsLicense"
                : "licenseScreen.licenseNotValid");
    }

    /**
     * Shows the dialog and acts on the choice: the shop opens in the browser, "enter license"
     * opens the license screen.
     */
    private ButtonType showLicenseDialog(String text, boolean withCloseOption) {
        ResourceBundle bundle = messageService.getLocaleBundle();
        ETButtonType toShop = new ETButtonType(
                new ButtonType(bundle.getString("licenseScreen.goToShop"), ButtonBar.ButtonData.HELP),
                false, false);
        ETButtonType enterLicense = new ETButtonType(
                new ButtonType(bundle.getString("licenseScreen.enterLicense"), ButtonBar.ButtonData.NEXT_FORWARD),
                true, false);
        // Copied into a mutable list because List.of cannot grow and the close option may be
        // appended.
        List<ETButtonType> buttons = new ArrayList<>(List.of(toShop, enterLicense));
        if (withCloseOption) {
            buttons.add(new ETButtonType(
                    new ButtonType(bundle.getString("licenseScreen.closeAnyway"), ButtonBar.ButtonData.OTHER),
                    false, false));
        }

        ETDialog dialog = dialogService.createDialog(bundle.getString("general.licenseNeeded"), text,
                Modality.WINDOW_MODAL, buttons);
        // No button stands for cancel, so Escape closes the dialog without a choice.
        dialog.getStage().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                dialog.getStage().close();
            }
        });
        ButtonType result = dialog.showAndWait();
        // Compared by identity, which works because the result is one of the instances created
        // above. Closing by Escape gives a result matching neither button, so nothing follows.
        if (result == toShop.getButtonType()) {
            Utils.safeBrowse(SHOP_URL);
        } else if (result == enterLicense.getButtonType()) {
            openLicenseScreen();
        }
        return result;
    }

    private void openLicenseScreen() {
        // Null until the main window exists, e.g. when a license dialog appears during startup.
        ExtendedController mainController = guiStateService.getController();
        if (mainController == null) {
            log.warn("Cannot open the license screen: no main window yet.");
            return;
        }
        ExtendedController licenseController = mainController.showAdditionalScreen(LicenseController.class, Modality.WINDOW_MODAL, false);
        // Hidden and shown again so it comes to the front.
        licenseController.getStage().hide();
        licenseController.getStage().show();
    }
}
