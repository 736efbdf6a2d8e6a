package eu.mimerix.easytranscript3;

import com.jthemedetecor.util.OsInfo;

import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDeletionService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * JavaFX application whose init() starts the Spring context and shows a splash stage; start()
 * hands the primary stage to Spring through a StageReadyEvent, and stop() tears both down and ends
 * the JVM.
 */
@Slf4j
public class SpringBootJavaFxApplication extends Application {

  @Getter
  private static SpringBootJavaFxApplication application;
  @Getter
  private static Stage splashScreenStage;

  @Getter
  private ConfigurableApplicationContext context;

  /**
   * Open-file events can arrive on {@code java.awt.desktop} before {@link #start(Stage)} has been invoked.
   * Queue them and merge them with
   * {@link javafx.application.Application.Parameters#getUnnamed()}; drained in {@link #start}.
   */
  private static final List<String> pendingMacOpenFiles = Collections.synchronizedList(new ArrayList<>());

  /**
   * Set under the list's lock once {@link #start} has drained it; later open-file events go to
   * the running program instead.
   */
  private static boolean macOpenFilesDrained;

  @Override
  public void init() {
    // Set before anything else so callers of getApplication() can reach this instance while the
    // Spring context below is still starting.
    application = this;
    // Registered before the Spring context starts, so open-file events that macOS delivers during
    // startup are already queued for start().
    registerMacOpenFileHandler();
    // init() runs off the JavaFX application thread, so building and showing the splash Stage must
    // be posted to it.
    Platform.runLater(() -> {
      SplashScreen splashScreen = new SplashScreen();
      Stage stage = new Stage(StageStyle.TRANSPARENT);
      // Determine theme and set icons based on OS theme
      boolean isDark = false;
      try {
        // Any failure of theme detection falls back to the light-theme branch (dark icons) rather
        // than aborting the splash.
        isDark = com.jthemedetecor.OsThemeDetector.getDetector().isDark();
      } catch (Exception e) {
        log.warn("Could not detect OS theme, using light icons.");
      }
      // Invert the condition: for dark theme, use light icons, for light theme, use dark icons
      String folder = isDark ? "light" : "dark";
      for (int size : List.of(16, 32, 64, 96, 512)) {
        String path = "/images/" + folder + "/favicon_" + size + ".png";
        java.io.InputStream iconStream = getClass().getResourceAsStream(path);
        // A missing icon size is skipped, so the stage may end up with fewer icons, or none.
        if (iconStream != null) {
          stage.getIcons().add(new Image(iconStream));
        }
      }

      Scene scene = new Scene(splashScreen.getParent());
      scene.setFill(Color.TRANSPARENT);
      stage.setScene(scene);
      stage.setAlwaysOnTop(true);
      // The stage is shown before positioning because its width and height are only known after
      // layout; centering needs them.
      stage.show();
      Rectangle2D primScreenBounds = Screen.getPrimary()
          .getVisualBounds();

      // Centers within the primary screen's visual bounds; e.g. width 1920 and stage width 600
      // gives x = 660.
      stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
      stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);
      // Published only after showing, so readers of getSplashScreenStage() see null until this
      // runnable has run.
      splashScreenStage = stage;
    });

    // headless(false) keeps AWT usable (Desktop, icons) inside the Spring context; this call
    // blocks init() until the context is fully started.
    this.context = new SpringApplicationBuilder().headless(false)
        .sources(Main.class)
        .run(getParameters().getRaw()
            .toArray(new String[0]));
  }

  @Override
  public void start(Stage primaryStage) {
    try {
      // Embed the open-files snapshot in the primary Stage user-data so it travels
      // with the stage through the Spring/JavaFX handoff that follows.
      primaryStage.setUserData(getOpenFiles());
      // Errors from event listeners are only logged here, so a failing handoff leaves the
      // application running without a main window.
      context.publishEvent(new StageReadyEvent(primaryStage));
    } catch (Exception e) {
      // Logged with an empty message; the stack trace carries the detail.
      log.error("", e);
    }
  }

  /**
   * Drain pending macOS open-file events and combine with command-line unnamed args.
   * Pending events are consumed by the call.
   */
  private List<String> getOpenFiles() {
    // Snapshot and clear under the list's own lock so a file added by the open-file handler in
    // between is neither lost nor returned twice.
    List<String> macSnapshot;
    synchronized (pendingMacOpenFiles) {
      macSnapshot = List.copyOf(pendingMacOpenFiles);
      pendingMacOpenFiles.clear();
      macOpenFilesDrained = true;
    }
    // Command-line files come first, macOS open-file events after; duplicates are kept.
    return java.util.stream.Stream.concat(
            getParameters().getUnnamed().stream(),
            macSnapshot.stream()
        )
        .toList();
  }

  private void registerMacOpenFileHandler() {
    // Only macOS Mojave or later registers the handler; on every other OS nothing is queued.
    if (!OsInfo.isMacOsMojaveOrLater()) {
      return;
    }
    try {
      if (!java.awt.Desktop.isDesktopSupported()) {
        log.debug("Desktop API not supported on this host; skipping mac open-file handler.");
        return;
      }
      Desktop desktop = java.awt.Desktop.getDesktop();
      if (!desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
        log.debug("Desktop.APP_OPEN_FILE not supported; skipping mac open-file handler.");
        return;
      }
      // The handler may run on an AWT thread at any time, before or after start(); events after
      // start() are handed to the running program like a file forwarded by a second start.
      desktop.setOpenFileHandler((OpenFilesEvent event) -> {
            if (event == null || event.getFiles() == null) {
              return;
            }
            for (var file : event.getFiles()) {
              if (file == null) {
                continue;
              }
              String path = file.getAbsolutePath();
              log.info("macOS open-file event received: {}", path);
              synchronized (pendingMacOpenFiles) {
                SingleInstanceService singleInstance = Main.getSingleInstanceService();
                if (macOpenFilesDrained && singleInstance != null) {
                  singleInstance.onFile(Path.of(path));
                } else {
                  pendingMacOpenFiles.add(path);
                }
              }
            }
          }
      );
      log.debug("Registered macOS open-file handler.");
    } catch (Exception e) {
      log.warn("Failed to register macOS open-file handler", e);
    }
  }

  @Override
  public void stop() {
    try {
      // Failures in dispose() are logged so the context is still closed and the JVM still exits.
      dispose();
    } catch (Exception e) {
      log.error("Could not dispose.", e);
    }
    log.info("Closing context ...");
    context.close();
    log.info("Context closed.");
    log.debug("{} Threads still active.", Thread.activeCount());
    // Dumps every live thread's stack at debug level to show what still runs after the context
    // closed.
    Thread.getAllStackTraces()
        .forEach((key, value) -> {
          log.debug("");
          log.debug("{} - {} - {}", key.getName(), key.getClass()
              .getName(), key.getState());
          for (StackTraceElement ste : value) {
            log.debug(ste.toString());
          }
        });
    log.info("Bye.");
    // Forces JVM exit even if non-daemon threads remain.
    System.exit(0);
  }

  public void dispose() {
    log.info("Stopping...");
    // Releases the player first, then saves configuration, while beans are still available; the
    // context closes only after dispose() returns.
    if (Main.getPlayer() != null) {
      Main.getPlayer()
          .release();
    }

    context.getBean(ConfigurationService.class)
        .save();

    // Cancels any license requests whose subscriptions were not yet disposed so they do not
    // outlive shutdown.
    LicenseService.getDisposableHashMap()
        .values()
        .forEach(disposable -> {
          if (!disposable.isDisposed()) {
            log.info("Stopping undisposed request.");
            disposable.dispose();
          }
        });

    try {
      STTStatusService sttStatusService = context.getBean(STTStatusService.class);
      STTDeletionService sttDeletionService = context.getBean(STTDeletionService.class);
      TranscriptService transcriptService = context.getBean(TranscriptService.class);

      // Signal all in-flight transfers to stop.
      sttDeletionService.cancelAllOngoingTransfers();
      // Clear the temporary transcripts location so no transcript fragments are left behind.
      Utils.clearTmp(transcriptService.getTemporaryTranscriptsLocation());

      log.debug("Deleting transcription job with interrupted upload, if any.");
      // block() waits for the deletion to finish because the JVM exits right after shutdown.
      if (sttStatusService.isUploading()) {
        log.debug("Upload was interrupted, deleting transcription job ...");
        sttDeletionService.deleteTranscriptionJob()
            .block();
      }
    } catch (BeansException e) {
      log.error("Could not get status service bean.", e);
    }
  }
}
