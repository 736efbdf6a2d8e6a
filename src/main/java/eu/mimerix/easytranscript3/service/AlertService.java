package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.mvc.updater.UpdaterService;
import eu.mimerix.easytranscript3.networking.notice.NoticeService;
import eu.mimerix.easytranscript3.networking.versionsupport.VersionSupportService;
import eu.mimerix.easytranscript3.networking.versionsupport.model.VersionSupportStatus;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Central place for the global alert dialogs. Every alert is shown as an
 * application-modal dialog built via {@link DialogService#createDialog} on the
 * JavaFX application thread.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlertService {

    private final DialogService dialogService;
    private final MessageService messageService;
    private final NoticeService noticeService;
    private final VersionSupportService versionSupportService;
    /**
     * Provider for the updater; it is only resolved once the user actually
     * confirms the update button.
     */
    private final ObjectProvider<UpdaterService> updaterService;

    /**
     * Shows the generic server-error dialog, or the "update required" hint
     * instead when this version is no longer supported.
     */
    public void showServerError() {
        // Runs the version check first so an unsupported version shows only the update hint, never
        // the server error on top of it.
        showUpdateRequiredOr(this::showServerErrorDialog);
    }

    /** Shows the generic server-error dialog unconditionally. */
    public void showServerErrorDialog() {
        // Strings are read on the calling thread; only building and showing the dialog is handed
        // to the JavaFX thread.
        String title = messageService.getLocaleBundle().getString("general.genericResponseServerErrorTitle");
        String content = messageService.getLocaleBundle().getString("general.genericResponseServerError");
        // runLater lets this be called from background threads; showAndWait then blocks the FX
        // thread's nested loop, not the caller.
        Platform.runLater(() -> dialogService.createDialog(title, content, Modality.APPLICATION_MODAL,
                Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))).showAndWait());
    }

    /** Shows the alert that automatic transcript generation failed. */
    public void showGenerationFailed() {
        String title = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.generationFailedTitle");
        String content = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.generationFailed");
        Platform.runLater(() -> dialogService.createDialog(title, content, Modality.APPLICATION_MODAL,
                Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))).showAndWait());
    }

    /** Shows the generic no-connection dialog. */
    public void showConnectionError() {
        // The title is empty here because this dialog has no title key; only the content comes
        // from the bundle.
        Platform.runLater(() -> dialogService.createDialog("",
                messageService.getLocaleBundle().getString("general.noConnectionToServer"), Modality.APPLICATION_MODAL,
                Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))).showAndWait());
    }

    /**
     * Shows the connection-failure dialog for the given service. When the
     * {@link NoticeService} has a maintenance message for that service, it is
     * shown instead of the generic no-connection text.
     *
     * @param service the service whose connection failed
     */
    public void showConnectionError(String service) {
        String maintenanceMessage = noticeService.maintenanceConnectionMessage(service);
        // A null maintenance message means no notice for this service, so the generic
        // no-connection dialog is shown instead.
        if (maintenanceMessage == null) {
            showConnectionError();
            return;
        }
        String title = messageService.getLocaleBundle().getString("notice.maintenance.connectionTitle");
        Platform.runLater(() -> dialogService.createDialog(title, maintenanceMessage, Modality.APPLICATION_MODAL,
                Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))).showAndWait());
    }

    /**
     * Shows the "this version is no longer supported" hint when the version
     * support service reports this version as unsupported.
     *
     * @return {@code true} when the dialog was shown, meaning the caller should
     *         not show its own error dialog on top
     */
    public boolean showUpdateRequiredIfUnsupported() {
        // When the version is supported nothing is shown, and false tells the caller to show its
        // own dialog.
        if (!versionSupportService.isUnsupported()) {
            return false;
        }
        showUpdateRequired();
        return true;
    }

    /**
     * Shows the update hint when the version is no longer supported, otherwise
     * runs {@code otherwise} to show the caller's own error dialog.
     */
    public void showUpdateRequiredOr(Runnable otherwise) {
        if (!showUpdateRequiredIfUnsupported()) {
            otherwise.run();
        }
    }

    /**
     * Shows the "this version is no longer supported" hint with an update
     * button. Clicking update starts the updater's update check.
     */
    public void showUpdateRequired() {
        log.info("Showing the update hint: this version is no longer supported by the online services.");
        // Passes null to build a status used only to look up the title and body texts for the
        // unsupported case.
        VersionSupportStatus unsupported = VersionSupportStatus.unsupported(null);
        String title = versionSupportService.title(unsupported);
        String content = versionSupportService.body(unsupported);
        ResourceBundle bundle = messageService.getLocaleBundle();
        ETButtonType update = new ETButtonType(
                new ButtonType(bundle.getString("versionSupport.update"), ButtonBar.ButtonData.OK_DONE), true, false);
        ETButtonType close = new ETButtonType(
                new ButtonType(bundle.getString("general.close"), ButtonBar.ButtonData.CANCEL_CLOSE), false, true);
        // The comparison with the result must run inside the same FX task, after showAndWait
        // returns.
        Platform.runLater(() -> {
            var result = dialogService
                    .createDialog(title, content, Modality.APPLICATION_MODAL, List.of(close, update))
                    .showAndWait();
            // Compares the dialog's result with the update button's type; close or dismissal skips
            // the updater.
            if (result == update.getButtonType()) {
                // getObject resolves the updater only at this point, so the updater is not needed
                // to build this service.
                updaterService.getObject().startUpdateCheck(true);
            }
        });
    }

}
