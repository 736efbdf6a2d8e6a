/*
 * Reacts to the stage-ready event with the full startup sequence. It first runs the bootstrap
 * steps, hands temp-file deletion to the injected executor, and runs program migrations on the
 * event thread. It then registers the main and splash stages with the GUI state service, loads the
 * main controller through FxWeaver using the locale bundle, and sets the window title. The
 * controller is stored, and the GUI state is marked not free as the last step.
 */
package eu.mimerix.easytranscript3;

import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.migrations.MigrationService;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.main.MainController;
import eu.mimerix.easytranscript3.service.MessageService;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.stage.Stage;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxWeaver;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Listens/handles Spring {@link StageReadyEvent}s.
 */
@Component
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class PrimaryStageInitializer implements ApplicationListener<StageReadyEvent> {
    final FxWeaver fxWeaver;
    final MigrationService migrationService;
    final ExecutorService executorService;
    final BootstrapService bootstrapService;
    final MessageService messageService;
    final GuiStateService guiStateService;

    @Override
    public void onApplicationEvent(@NotNull StageReadyEvent stageReadyEvent) {
        // Runs first, so the program directories and the default locale exist before migrations
        // and controller loading.
        bootstrapService.start();

        // Not awaited; the deletion runs in parallel with the migrations that follow.
        executorService.execute(Utils::deleteAllLeftOverTempFiles);
        migrationService.runProgramMigrations();

        log.debug("Setting main stage ...");
        guiStateService.setMainStage(stageReadyEvent.stage);
        guiStateService.setSplashScreenStage(getSplashScreenStage());
        ExtendedController controller = loadControllerBasedOnStageUserData(stageReadyEvent.stage);
        controller.loadTitle();
        guiStateService.setController(controller);

        guiStateService.setFree(false);
    }

    /**
     * Returns splash screen stage.
     *
     * @return the splash screen stage
     */
    public Stage getSplashScreenStage() {
        return SpringBootJavaFxApplication.getSplashScreenStage();
    }

    private ExtendedController loadControllerBasedOnStageUserData(@NotNull Stage stage) {
        log.debug("User data of this stage: {}", stage.getUserData());
        // Only a List in the stage's user data is read, and only its first element, which must be
        // a String. For example, ["/tmp/x"] becomes the pending startup path /tmp/x, while an
        // empty list or any other user data leaves no pending path.
        if (stage.getUserData() instanceof List userData) {
            if (!userData.isEmpty()) {
                guiStateService.setPendingStartupTranscriptPath(Path.of((String) userData.getFirst()));
            }
        }
        // The main controller is loaded in every case, whether or not a startup path was found.
        return fxWeaver.loadController(MainController.class, messageService.getLocaleBundle());
    }
}
