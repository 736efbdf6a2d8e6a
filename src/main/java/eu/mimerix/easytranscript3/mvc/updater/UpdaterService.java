package eu.mimerix.easytranscript3.mvc.updater;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.SpringBootJavaFxApplication;
import eu.mimerix.easytranscript3.commons.RuntimeUtils;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.i18n.UiLanguage;
import eu.mimerix.easytranscript3.commons.types.Channel;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.reactfx.util.FxTimer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@RequiredArgsConstructor
@Service
@Setter
@Slf4j
public class UpdaterService {

  static final String BASE_URL = "https://get.vendor.example/product3";

  @Value("${easytranscript.updater.base-url:" + BASE_URL + "}")
  private String baseUrl;

  /**
   * Multiline and dotall: matches from a level-two "[Unreleased]" heading up to, but not
   * including, the next level-two heading or the end of input. A level-three heading does not end
   * the section.
   */
  private static final Pattern UNRELEASED_SECTION = Pattern.compile(
      "(?ms)^[ \\t]*##\\s+\\[Unreleased].*?(?=^[ \\t]*##\\s|\\z)");

  // Maximum number of retries for a transient version lookup failure (server error or network
  // issue) per channel.
  private static final long VERSION_LOOKUP_RETRIES = 2;
  private static final Duration VERSION_LOOKUP_BACKOFF = Duration.ofSeconds(2);

  private final UpdaterController updaterController;
  private final ExecutorService executorService;
  private final WebClient.Builder webClientBuilder;
  private WebClient webClient;
  private final ConfigurationService configurationService;
  private final MessageService messageService;
  private final DialogService dialogService;
  private final GuiStateService guiStateService;

  /**
   * Checks whether a newer version than the one given is available.
   * <p>
   * The outcome distinguishes a definitive answer from a check that could not determine the latest
   * version, so callers can treat a failed check as inconclusive instead of falsely claiming the
   * installation is up to date. Server or network problems are caught; unless a newer version was
   * still found, they resolve to {@link UpdateCheckResult#checkFailed()}.
   *
   * @param versionToCheckAgainst The current version of the application
   * @param checkBetaChannel      whether to check the beta channel
   * @return the {@link UpdateCheckResult} describing whether an update is available
   */
  public UpdateCheckResult check(Version versionToCheckAgainst, boolean checkBetaChannel) {
    log.debug("Checking for new version, current version: {}, checking beta: {}",
        versionToCheckAgainst, checkBetaChannel);

    ChannelLookup stable = fetchVersion(Channel.STABLE);
    Version newest = stable.version();
    Channel newestChannel = newest == null ? null : Channel.STABLE;
    // Distinguish "no stable release exists" (a healthy answer) from "the stable lookup failed"
    // (anything else).
    boolean lookupFailed = stable.failed();

    if (checkBetaChannel) {
      ChannelLookup beta = fetchVersion(Channel.BETA);
      if (beta.failed()) {
        lookupFailed = true;
      } else if (beta.version() != null
          && (newest == null || beta.version().isHigherThan(newest))) {
        newest = beta.version();
        newestChannel = Channel.BETA;
      }
    }

    // A newer version is reported even if the other lookup failed, since the found version alone
    // proves an update exists.
    if (newest != null && versionToCheckAgainst.isLowerThan(newest)) {
      return UpdateCheckResult.updateAvailable(newest, newestChannel);
    }
    // Up to date only when every lookup answered and a version was found; otherwise the check
    // could not determine the latest version.
    return lookupFailed || newest == null
        ? UpdateCheckResult.checkFailed()
        : UpdateCheckResult.upToDate();
  }

  /**
   * Returns the latest version for the given channel.
   * <p>
   * {@code 404 Not Found} means the channel currently publishes no version (e.g. the beta channel
   * without a beta release) and is a healthy, non-error outcome. Any other failure or an invalid
   * version string yields {@link ChannelLookup#failure()} so callers can tell "no version" apart
   * from "check failed" (e.g. a network error, timeout, or a 5xx retry-exhausted server error).
   *
   * @param channel The channel to fetch the latest version for
   * @return the channel's lookup outcome
   */
  private ChannelLookup fetchVersion(Channel channel) {
    String versionString;
    try {
      versionString = requestVersionString(channel);
    } catch (WebClientResponseException.NotFound notFound) {
      // There is just no version found for the given channel - That's ok.
      log.info("Channel {} currently publishes no version (404).", channel);
      return ChannelLookup.absent();
    } catch (Exception exception) {
      log.warn("Unable to detect latest version with channel {}", channel, exception);
      return ChannelLookup.failure();
    }

    if (versionString == null) {
      log.warn("Channel {} answered with an empty version string.", channel);
      // A whitespace-only body is treated like null: it is a failure, not an absent channel, since
      // only a 404 means "no version published".
      return ChannelLookup.failure();
    }

    try {
      return ChannelLookup.of(Version.parse(versionString));
    } catch (Exception exception) {
      log.error("Could not parse version string \"{}\" of channel {} to version.", versionString, channel, exception);
      return ChannelLookup.failure();
    }
  }

  private String requestVersionString(Channel channel) {
    String versionString = webClient.get()
        .uri(baseUrl + "/" + channel.toString().toLowerCase(Locale.ROOT) + "/latest-version")
        .retrieve()
        .bodyToMono(String.class)
        // Retry transient failures (server errors, network issues) with exponential backoff.
        .retryWhen(versionLookupRetry())
        .block();

    if (versionString == null || versionString.trim().isEmpty()) {
      return null;
    }
    versionString = versionString.trim();

    // If someone makes a mistake and only releases minor version e.g. "3.1", that would still be invalid. So we append 0 as revision.
    if (versionString.split("\\.").length == 2) {
      versionString += ".0";
    }

    log.debug("Got version string \"{}\" for channel {} from server.", versionString, channel);
    return versionString;
  }

  /**
   * Retries transient version lookup failures (server errors and network issues) with exponential
   * backoff. Client errors such as 404 (channel has no version) are never retried. Once the
   * retries are exhausted the last failure is rethrown, so callers still see the original error
   * and classify it as a failed check.
   */
  private Retry versionLookupRetry() {
    // With 2 retries and a 2 second minimum backoff, a failing channel makes at most 3 requests
    // and blocks for a few seconds before giving up; Reactor adds jitter to each delay.
    return Retry.backoff(VERSION_LOOKUP_RETRIES, versionLookupBackoff())
        .filter(UpdaterService::isRetryableLookupFailure)
        .onRetryExhaustedThrow((spec, signal) -> signal.failure());
  }

  /**
   * The backoff between lookup retries. Overridable by subclasses.
   */
  protected Duration versionLookupBackoff() {
    return VERSION_LOOKUP_BACKOFF;
  }

  /**
   * Returns {@code true} if the lookup failure is transient and the request should be retried:
   * any error that is not a 4xx client error, such as connection failures, timeouts, and 5xx
   * server errors.
   */
  static boolean isRetryableLookupFailure(Throwable error) {
    // Anything that is not a 4xx response is retried, including connection errors and timeouts. A
    // 404 reaches fetchVersion unretried, where it becomes an absent channel.
    return !(error instanceof WebClientResponseException response
        && response.getStatusCode().is4xxClientError());
  }

  @PostConstruct
  public void setup() {
    // The client is built after injection, so the WebClient calls above must not run before this
    // hook has run.
    webClient = webClientBuilder.build();
  }

  public void startUpdateCheck(boolean informUserIfUpToDate) {
    // Avoids a second network check and a second updater window while one is open.
    if (isUpdaterScreenShowing()) {
      log.debug("Update screen already open; bringing it to front instead of starting another check.");
      focusUpdaterScreen();
      return;
    }

    // One-element array so the anonymous Task can write the result that the success handler later
    // reads; the write in call happens before onSucceeded runs.
    UpdateCheckResult[] result = new UpdateCheckResult[1];
    Task<Void> task = new Task<>() {
      @Override
      protected Void call() {
        // Check for updates
        result[0] = check(configurationService.getVersion(),
            configurationService.getConfiguration().getChannel() == Channel.BETA);
        switch (result[0].status()) {
          case UPDATE_AVAILABLE -> {
            log.info("New version found.");
            log.info("New Version: {}", result[0].version());
            log.info("Difference level: {}", configurationService.getVersion().compareTo(result[0].version()));
            log.info("Channel: {}", result[0].channel());
          }
          case UP_TO_DATE -> log.info("Latest version installed for channel \"{}\"",
              configurationService.getConfiguration().getChannel());
          // A failed check is inconclusive; make it visible in the log but do not report it to the
          // user as being "up to date".
          case CHECK_FAILED -> log.warn("Could not determine the latest version for channel \"{}\" — update state is unknown.",
              configurationService.getConfiguration().getChannel());
        }
        return null;
      }
    };
    // Reached only if call throws; the result array is then unset and no dialog is shown.
    task.setOnFailed(event -> log.error("Update check failed unexpectedly.", task.getException()));
    // The success dialog is shown only after a four second delay, then posted again onto the FX
    // thread.
    task.setOnSucceeded(event -> runLaterDelayed(() -> Platform.runLater(() -> {
      switch (result[0].status()) {
        case UPDATE_AVAILABLE -> showUpdateAvailable(result[0]);
        case UP_TO_DATE -> {
          if (informUserIfUpToDate) {
            showDialog("updaterScreen.easytranscriptIsUpToDateTitle",
                "updaterScreen.easytranscriptIsUpToDate");
          }
        }
        case CHECK_FAILED -> {
          // Inconclusive: never claim "up to date". Only tell the user when asked to.
          if (informUserIfUpToDate) {
            showDialog("updaterScreen.updateCheckFailedTitle",
                "updaterScreen.updateCheckFailed");
          }
        }
      }
    })));
    executorService.execute(task);
  }

  private void showUpdateAvailable(UpdateCheckResult result) {
    // Installs without the bundled runtime, or whose updates are handled by the system, get
    // website instructions instead of the in-app updater.
    if (isNotBundledJRE() || areUpdatesManagedBySystem()) {
      log.debug("Showing website dialog instead of changelog.");
      showInstructionsOnHowToUpdate();
    } else {
      // give the version and channel to the updaterController, so it has access to them
      updaterController.setNewVersion(result.version());
      updaterController.setChannel(result.channel().toString());

      // The changelog language follows the configured program language, normalized by UiLanguage.
      String changelogUrl = baseUrl + "/changelogs/changelog_%s.md".formatted(
          UiLanguage.normalize(configurationService.getConfiguration().getProgramLanguage()));
      log.debug("Loading changelog from {}", changelogUrl);
      webClient.get()
          .uri(changelogUrl)
          .retrieve()
          .bodyToMono(String.class)
          .onErrorResume(error -> {
            log.error("Failed to retrieve changelog.", error);
            return Mono.just(messageService.getLocaleBundle().getString("updaterScreen.couldNotLoadChangelog"));
          })
          .subscribe(originalResult -> Platform.runLater(() -> {
            // Checked again here because the changelog arrives asynchronously and the screen may
            // have opened meanwhile.
            if (isUpdaterScreenShowing()) {
              log.debug("Update screen already open; not opening a second one.");
              focusUpdaterScreen();
              return;
            }
            // the changelog may include an unreleased section that does not concern the user, so it is removed.
            String changelog = originalResult.isBlank()
                ? messageService.getLocaleBundle().getString("updaterScreen.couldNotLoadChangelog")
                : stripUnreleasedSection(originalResult);
            guiStateService.getController().showAdditionalScreen(UpdaterController.class, Modality.WINDOW_MODAL,
                changelog);
          }));
    }
  }

  private void showDialog(String titleKey, String contentKey) {
    dialogService.get(messageService.getLocaleBundle().getString(titleKey),
        messageService.getLocaleBundle().getString(contentKey)).showAndWait();
  }

  /**
   *
   * This runs the runnable with a delay instead of {@link Platform#runLater(java.lang.Runnable) Platform.runLater}.
   *
   * @param runnable the runnable to run
   *
   */
  protected void runLaterDelayed(Runnable runnable) {
    // Runs on the FX thread through FxTimer; the caller still wraps its work in Platform.runLater.
    FxTimer.runLater(Duration.of(4, ChronoUnit.SECONDS), runnable);
  }

  protected boolean isUpdaterScreenShowing() {
    Stage stage = updaterController.getStage();
    return stage != null && stage.isShowing();
  }

  protected void focusUpdaterScreen() {
    Stage stage = updaterController.getStage();
    if (stage != null) {
      stage.toFront();
      stage.requestFocus();
    }
  }

  /**
   * Removes the first {@code [Unreleased]} section, up to the next second-level heading or the
   * end, from the changelog.
   *
   * @param changelog the raw changelog markdown, or {@code null}
   * @return the changelog without the {@code [Unreleased]} section, or {@code null} if no
   *     changelog was given
   */
  static String stripUnreleasedSection(String changelog) {
    if (changelog == null) {
      return null;
    }
    // Only the first such section is removed; the heading lines of later sections are kept because
    // the lookahead does not consume them.
    return UNRELEASED_SECTION.matcher(changelog).replaceFirst("");
  }

  private void showInstructionsOnHowToUpdate() {
    ETButtonType toWebsite =
        new ETButtonType(
            new ButtonType(messageService.getLocaleBundle().getString("updaterScreen.goToWebsite"),
                ButtonBar.ButtonData.NEXT_FORWARD), false, false);
    ETButtonType cancelType = new ETButtonType(new ButtonType(messageService.getLocaleBundle().getString("general.cancel"),
        ButtonBar.ButtonData.CANCEL_CLOSE), false, true);

    ButtonType response = dialogService.createDialog(
        messageService.getLocaleBundle().getString("updaterScreen.howToUpdateTitle"),
        messageService.getLocaleBundle().getString("updaterScreen.howToUpdateContent"),
        Modality.WINDOW_MODAL,
        List.of(cancelType,
            toWebsite))
        .showAndWait();

    // Compared by identity with the ButtonType created above; closing the dialog or choosing
    // cancel does nothing.
    if (response == toWebsite.getButtonType()) {
      SpringBootJavaFxApplication.getApplication().getHostServices().showDocument("https://vendor.example");
    }
  }

  protected boolean areUpdatesManagedBySystem() {
    return false;
  }

  protected boolean isNotBundledJRE() {
    return !RuntimeUtils.isBundledJRE();
  }

  /**
   * The result of a channel lookup, distinguishing a published version from an absent channel and
   * from a failed lookup.
   */
  private record ChannelLookup(Version version, boolean failed) {

    static ChannelLookup of(Version version) {
      return new ChannelLookup(version, false);
    }

    static ChannelLookup absent() {
      return new ChannelLookup(null, false);
    }

    static ChannelLookup failure() {
      return new ChannelLookup(null, true);
    }
  }
}
