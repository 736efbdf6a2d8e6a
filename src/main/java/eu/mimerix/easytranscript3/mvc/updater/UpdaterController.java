/*
 * Runs the update dialog: it shows the current and new version and the changelog, downloads the
 * installer for this platform in a background task, checks it, starts it and then closes the
 * program. setNewVersion and the channel setter must run before install, because both feed the
 * installer filename and the download URL. After install submits the DownloadTask to the executor,
 * control returns through the success or failure callback. A success runs the SHA-256 check, then
 * the detached-signature check, then startInstaller. Any failure shows a dialog and ends in close,
 * which cancels the task and closes the window.
 */
package eu.mimerix.easytranscript3.mvc.updater;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.fx.MarkdownToFXConverter;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.controls.ETProgressBarController;
import eu.mimerix.easytranscript3.commons.fx.controls.SpacedText;
import eu.mimerix.easytranscript3.commons.types.Channel;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.service.ApplicationLifecycleService;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

@Component
@FxmlView(value = "updaterScreen.fxml")
@StageTitle(value = "%updaterScreen.Title")
@Slf4j
@Lazy
@RequiredArgsConstructor
public class UpdaterController extends ExtendedController {
  private final ExecutorService executorService;

  /**
   * Anchored allow-list that the whole name must match. For example,
   * "easytranscript_3.1.0-setup.exe" passes, while "../x.exe" fails on the slash.
   */
  private static final Pattern SAFE_INSTALLER_FILENAME = Pattern.compile("^[A-Za-z0-9._-]+$");

  /**
   * Formats rounded percentages with no decimals, so 46.0 becomes "46".
   */
  private final DecimalFormat percentageFormat = new DecimalFormat("#0");
  /**
   * Formats download sizes with two decimals after install divides by 1_000, so a workDone of 2500
   * becomes "2.50".
   */
  private final DecimalFormat mbTwoDecimals = new DecimalFormat("#0.00");
  private final ApplicationLifecycleService applicationLifecycleService;
  private final ConfigurationService configurationService;
  private final MarkdownToFXConverter markdownToFXConverter;
  private final DialogService dialogService;
  private final WebClient.Builder webClientBuilder;
  /**
   * Built in setup, but the setter can replace it afterwards.
   */
  @Setter
  private WebClient webClient;
  @FXML public SpacedText updateChannelInformation;
  @Value("${easytranscript.updater.base-url:" + UpdaterService.BASE_URL + "}")
  private String baseUrl;
  /**
   * Defaults to false. While false, a bad or missing signature is only logged and the install goes
   * ahead.
   */
  @Value("${easytranscript.updater.signature.enforce:false}")
  @Setter
  private boolean enforceInstallerSignature;
  @FXML private Label totalSizeText;
  @FXML private Label currentSizeText;
  @FXML private ETProgressBarController progressBarController;
  @FXML private Label progressBarText;
  @FXML private VBox downloadProgressInformationVBox;
  @FXML private Button cancelButton;
  @FXML private Button installButton;
  @FXML private VBox changelogVBox;
  @FXML private Label currentVersionText;
  @FXML private Label newVersionText;
  /**
   * Version text from setNewVersion. It is used in the filename, the URL path and the new-version
   * label.
   */
  private String newVersion;
  @Setter private String channel;
  /**
   * The three listeners are registered only inside WeakChangeListener wrappers. These fields hold
   * the strong references that keep them from being garbage-collected while the download runs.
   */
  private ChangeListener<? super Number> percentageListener;
  private ChangeListener<? super Number> workDoneListener;
  private ChangeListener<? super Number> totalWorkListener;
  /**
   * The running download. It stays null until install creates it, and close and reset check for
   * null.
   */
  private DownloadTask task;

  @PostConstruct
  public void setup() {
    // Builds the client once, after injection, for the .sha256 and .sig requests.
    webClient = webClientBuilder.build();
  }

  @FXML
  void close() {
    // Besides cancelling the task, this closes the task's input stream if one was opened. An
    // IOException from that is only logged, so the window still closes.
    if (task != null) {
      task.cancel(true);
      if (task.getDownloadInputStream() != null) {
        try {
          task.getDownloadInputStream().close();
        } catch (IOException e) {
          log.error("Could not close input Stream.", e);
        }
      }
    }
    ((Stage) cancelButton.getScene().getWindow()).close();
  }

  public void setNewVersion(Version newVersion) {
    // Stored as a string. A null argument throws here.
    this.newVersion = newVersion.toString();
  }

  @Override
  @FXML
  public void initializeController() {
    log.debug("Initialized update controller screen.");
  }

  public void install() {
    log.debug("Installing update ...");
    // Disabled so a second click cannot start another download. Only reset enables it again.
    installButton.setDisable(true);
    downloadProgressInformationVBox.setVisible(true);
    progressBarController.setValue(0);
    // determine installer file name
    String fileName = determineFilename();
    // Checked before any URL is built or anything is written, so a rejected name never reaches the
    // network or the temp directory.
    if (isInstallerFilenameUnsafe(fileName)) {
      log.error(
          "Refusing update: installer filename failed allow-list validation: '{}'", fileName);
      showVerificationFailedDialog();
      return;
    }
    // determine OS
    String os = determineOS();
    // determineOS has already logged the error and shown the alert, so this just stops.
    if (os == null) {
      return;
    }
    // The installer is written into the temp directory under the name that was just validated.
    Path localInstallerTmpPath =
        Main.getEasytranscriptTempDirectory().resolve(fileName);
    URL downloadURL = getDownloadURL(os, fileName);
    if (downloadURL == null) {
      log.error("DownloadURL is null in UpdateController#install.");
      exceptionAlert.showModal();
      return;
    }
    task = new DownloadTask(downloadURL, localInstallerTmpPath);
    workDoneListener =
        (observable, oldValue, newValue) ->
            currentSizeText.setText(mbTwoDecimals.format(newValue.doubleValue() / 1_000));

    totalWorkListener =
        (observable, oldValue, newValue) ->
            totalSizeText.setText(mbTwoDecimals.format(newValue.doubleValue() / 1_000) + " MB");

    percentageListener =
        (observable, oldValue, newValue) -> {
          // Progress runs from 0 to 1, so 0.4567 times 100 rounds to 46 and shows "46%". A
          // negative value, as reported while progress is indeterminate, is shown as "0%".
          double val = Math.round(newValue.doubleValue() * 100);
          progressBarText.setText(percentageFormat.format(val < 0 ? 0 : val) + "%");
        };

    // Bound to a 0–100 scale. onFinishedDownload and reset must unbind it before calling setValue,
    // because setting a bound property throws.
    progressBarController.valueProperty().bind(task.progressProperty().multiply(100));
    task.workDoneProperty().addListener(new WeakChangeListener<>(workDoneListener));
    task.totalWorkProperty().addListener(new WeakChangeListener<>(totalWorkListener));
    task.progressProperty().addListener(new WeakChangeListener<>(percentageListener));

    // Both paths capture the temp path and URL, so validation checks the same file that was
    // downloaded.
    task.setOnSucceeded(event -> onFinishedDownload(localInstallerTmpPath, downloadURL));

    task.setOnFailed(event -> onFailedDownload());

    executorService.execute(task);
  }

  public URL getDownloadURL(String os, String fileName) {
    // The parts are joined with "/" and spaces become %20. For example, base B, channel "beta" and
    // version "3.1.0" on Windows give "B/beta/3.1.0/windows/easytranscript_3.1.0-setup.exe".
    try {
      return URI.create(
              String.join(
                      "/",
                      baseUrl,
                      channel,
                      newVersion,
                      os,
                      fileName)
                  .replace(" ", "%20"))
          .toURL();
    } catch (MalformedURLException e) {
      log.error("Could not create download url.", e);
    }
    return null;
  }

  @Nullable
  protected String determineOS() {
    // Only macOS and Windows get a path segment. Any other system gets null after the error alert.
    if (SystemUtils.IS_OS_MAC) {
      return "mac";
    } else if (SystemUtils.IS_OS_WINDOWS) {
      return "windows";
    } else {
      log.error("Unsupported os: {}", System.getProperty("os.name"));
      exceptionAlert.showModal();
      return null;
    }
  }

  @NotNull
  protected String determineFilename() {
    // Windows gives "easytranscript_3.1.0-setup.exe", Apple-silicon macOS gives
    // "easytranscript_3.1.0_aarch64.dmg" and other macOS gives "easytranscript_3.1.0.dmg". Any
    // other system gives "easytranscript_3.1.0.", which passes the allow-list, but install then
    // stops at determineOS.
    String postfix = "";
    String installExtension = "";
    if (SystemUtils.IS_OS_WINDOWS) {
      postfix = "-setup";
      installExtension = "exe";
    } else if (SystemUtils.IS_OS_MAC) {
      if (System.getProperty("os.arch").equals("aarch64")) {
        postfix = "_aarch64";
      }
      installExtension = "dmg";
    }
    return "easytranscript_" + newVersion + postfix + "." + installExtension;
  }

  /**
   * Allow-list validation for the installer filename that the download URL is built from and
   * that is later handed to {@link #startInstaller}.
   *
   * <p>Allowed: ASCII letters, digits, dot, hyphen, underscore. Everything else (slash,
   * backslash, colon, NUL, whitespace, etc.) is rejected, as are {@code .} and {@code ..}.
   *
   * @return {@code true} if {@code fileName} is unsafe and the caller must abort.
   */
  protected boolean isInstallerFilenameUnsafe(String fileName) {
    if (fileName == null || !SAFE_INSTALLER_FILENAME.matcher(fileName).matches()) {
      return true;
    }
    // The pattern allows dots, so "." and ".." would match it and are rejected separately.
    return fileName.equals(".") || fileName.equals("..");
  }

  /**
   * Show the standard "failed-to-verify" dialog, used for rejected installer filenames as well
   * as for failed hash and signature checks.
   */
  protected void showVerificationFailedDialog() {
    // showAndWait blocks until the user dismisses the warning.
    dialogService
        .get(
            getMessageService().getLocaleBundle().getString("updaterScreen.failedToVerify"),
            Alert.AlertType.WARNING)
        .showAndWait();
  }

  private void onFailedDownload() {
    dialogService
        .get(
            getMessageService().getLocaleBundle().getString("updaterScreen.failedToDownload"),
            Alert.AlertType.WARNING)
        .showAndWait();
    // Goes through close, so the task is cancelled and the window is shut.
    close();
  }

  private void onFinishedDownload(Path localInstallerTmpPath, URL downloadURL) {
    log.debug("Download was successful. Validating...");
    // Dropping the strong references lets the weak listener wrappers be collected, so later
    // progress changes no longer touch the labels.
    percentageListener = null;
    workDoneListener = null;
    totalWorkListener = null;
    progressBarController.valueProperty().unbind();
    progressBarController.setValue(0);
    progressBarText.setText(
        getMessageService().getLocaleBundle().getString("updaterScreen.validating"));
    // The hash check has already shown its own dialog, so this only closes.
    if (isHashOfDownloadInvalid(localInstallerTmpPath, downloadURL)) {
      close();
      return;
    }
    // The signature is always downloaded and checked. The enforce flag only decides afterwards
    // whether a failure blocks the install.
    if (isSignatureOfDownloadInvalid(localInstallerTmpPath, downloadURL)
        && enforceInstallerSignature) {
      showVerificationFailedDialog();
      close();
      return;
    }
    startInstaller(localInstallerTmpPath);
  }

  public boolean isHashOfDownloadInvalid(Path localInstallerTmpPath, URL downloadURL) {
    try {
      // block() waits for the body of "<download URL>.sha256" on whichever thread runs this
      // callback.
      String downloadedHash =
          webClient
              .get()
              .uri(downloadURL.toString() + ".sha256")
              .retrieve()
              .bodyToMono(String.class)
              .block();

      if (downloadedHash == null) {
        log.error("Downloaded hash is null.");
        showVerificationFailedDialog();
        return true;
      }
      // Keeps only the first token, as in "<hash> <filename>" lines. A body that starts with a
      // space therefore becomes empty and fails the comparison.
      if (downloadedHash.contains(" ")) {
        downloadedHash = downloadedHash.substring(0, downloadedHash.indexOf(" "));
      }
      downloadedHash = downloadedHash.trim();
      String calculatedHash;
      try (InputStream fis = Files.newInputStream(localInstallerTmpPath)) {
        calculatedHash = DigestUtils.sha256Hex(fis);
      }
      // The comparison ignores case because sha256Hex produces lowercase hex, while the published
      // hash may be uppercase.
      if (!downloadedHash.equalsIgnoreCase(calculatedHash)) {
        log.error(
            "Hashes are not equal. {}(downloaded) != {}(calculated)",
            downloadedHash,
            calculatedHash);
        showVerificationFailedDialog();
        return true;
      } else {
        log.info("Hashes are equal: {}", downloadedHash);
      }
    } catch (Exception e) {
      log.error("Validation of download failed.", e);
      showVerificationFailedDialog();
      return true;
    }
    return false;
  }

  /**
   * Download the detached signature ({@code <url>.sig}, base64) and verify it against the
   * downloaded installer via {@link InstallerSignatureVerifier}.
   *
   * @return {@code true} if the signature is missing, invalid or could not be checked. The caller
   *     decides via {@link #enforceInstallerSignature} whether this blocks the install.
   */
  public boolean isSignatureOfDownloadInvalid(Path localInstallerTmpPath, URL downloadURL) {
    try {
      String signatureBase64 =
          webClient
              .get()
              .uri(downloadURL.toString() + ".sig")
              .retrieve()
              .bodyToMono(String.class)
              .block();
      // A blank body is treated the same as a missing signature.
      if (signatureBase64 == null || signatureBase64.isBlank()) {
        log.warn(
            "Installer signature (.sig) missing for {} (enforce={}).",
            downloadURL,
            enforceInstallerSignature);
        return true;
      }
      if (!InstallerSignatureVerifier.isValidBase64Signature(
          localInstallerTmpPath, signatureBase64)) {
        log.error(
            "Installer signature INVALID for {} (enforce={}).", downloadURL,
            enforceInstallerSignature);
        return true;
      }
      log.info("Installer signature verified for {}.", downloadURL);
      return false;
    } catch (Exception e) {
      // When the check cannot run, the result is still "invalid", so an enforcing caller blocks
      // the install.
      log.warn(
          "Installer signature check could not run for {} — treated as invalid (enforce={}).",
          downloadURL,
          enforceInstallerSignature,
          e);
      return true;
    }
  }

  protected void startInstaller(Path localInstallerTmpPath) {
    try {
      if (SystemUtils.IS_OS_WINDOWS) {
        log.debug("Launching installer on Windows...");
        // The "start" command treats its first quoted argument as a window title, so an empty
        // title is passed first to keep the installer path from being read as the title.
        Runtime.getRuntime()
            .exec(
                new String[] {
                  "cmd", "/c", "start", "\"\"", localInstallerTmpPath.toString()
                });
      } else if (SystemUtils.IS_OS_MAC) {
        log.debug("Mounting dmg on macOS...");
        // "open" on a .dmg mounts the image and hands it to the system.
        Runtime.getRuntime().exec(new String[] {"open", localInstallerTmpPath.toString()});
      } else {
        log.debug("Running installer on Linux/other...");
        Runtime.getRuntime().exec(new String[] {localInstallerTmpPath.toString()});
      }
      // exec does not wait for the installer. Closing the program is queued on the FX thread right
      // after the launch.
      Platform.runLater(applicationLifecycleService::closeProgram);
    } catch (Exception e) {
      log.error("Could not start installer.", e);
      dialogService
          .get(
              getMessageService().getLocaleBundle().getString("updaterScreen.couldNotStartInstaller"))
          .showAndWait();
    }
  }

  @Override
  public void reset() {
    // Unlike close, this leaves the download stream alone and keeps the window open.
    if (task != null) {
      task.cancel();
    }
    progressBarController.setChangeable(false);
    downloadProgressInformationVBox.setVisible(false);
    newVersionText.setText(newVersion);
    currentVersionText.setText(configurationService.getVersion().toString());
    // The channel wording comes from the saved configuration, with beta and stable as the two
    // texts.
    updateChannelInformation.setText(
        MessageFormat.format(
            getMessageService()
                .getLocaleBundle()
                .getString("updaterScreen.updateChannelInformation"),
            configurationService
                .getConfiguration()
                .getChannel()
                .equals(Channel.BETA)
                ? getMessageService()
                    .getLocaleBundle()
                    .getString("updaterScreen.betaVersion")
                : getMessageService()
                    .getLocaleBundle()
                    .getString("updaterScreen.stableVersion")));
    progressBarText.setText("");
    progressBarController.valueProperty().unbind();
    progressBarController.setValue(0);
    currentSizeText.textProperty().unbind();
    currentSizeText.setText("");
    totalSizeText.textProperty().unbind();
    totalSizeText.setText("");
    installButton.setDisable(false);
    // Deferred to a later FX turn. The stage's user data must hold the changelog markdown as a
    // String, or the cast throws. The rendered content is disabled so it stays read-only.
    Platform.runLater(
        () -> {
          changelogVBox.getChildren().clear();
          VBox content = markdownToFXConverter.parseMarkdownToTextFlow((String) getStage().getUserData());
          content.setDisable(true);
          changelogVBox.getChildren().add(content);
        });
  }
}
