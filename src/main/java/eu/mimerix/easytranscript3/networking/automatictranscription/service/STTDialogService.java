/*
 * Builds and shows the localized dialogs of the automatic transcription flow. Information and
 * error dialogs are queued on the JavaFX thread with Platform.runLater and return at once. Most
 * OK-only dialogs go through showInfoOkDialog, which drops a new dialog while another is open.
 * Confirmation and folder prompts call showAndWait directly and return the user's choice, while
 * showSuccessfulDownloadDialog delivers its answer through a Mono. Texts come from
 * MessageService's locale bundle, and the chosen save folder is remembered through Main.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.service;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class STTDialogService {
    private final MessageService messageService;
    private final DialogService dialogService;
    private final TranscriptService transcriptService;
    private final GuiStateService guiStateService;

    // Guards against stacking duplicate info dialogs while one is already open.
    private boolean infoDialogShowing = false;

    /**
     * Returns null when neither flag is set, so callers must check the result before using it. If
     * both flags are set, the download message wins. The dialog is only created here, not shown.
     */
    public ETDialog createUploadDownloadCancelAlert(boolean downloading, boolean uploading) {
        log.debug("Creating upload download cancel alert ...");
        List<ETButtonType> buttons = new ArrayList<>();
        ETButtonType buttonTypeYes = new ETButtonType(ButtonType.YES, true, false);
        ETButtonType buttonTypeNo = new ETButtonType(ButtonType.NO, false, false);
        buttons.add(buttonTypeYes);
        buttons.add(buttonTypeNo);
        String content;
        if (downloading) {
            content = messageService.getLocaleBundle().getString("mainScreen.filesAreBeingDownloaded");
        } else if (uploading) {
            content = messageService.getLocaleBundle().getString("mainScreen.filesAreBeingUploaded");
        } else {
            return null;
        }
        return dialogService.createDialog(
                messageService.getLocaleBundle().getString("mainScreen.filesAutomaticTranscriptionNotificationTitle"),
                content,
                Modality.WINDOW_MODAL, buttons
        );
    }

    public void showUploadInfoDialog() {
        // Uses show() rather than showAndWait, so it does not block, skips the infoDialogShowing
        // guard and can stack on other dialogs.
        Platform.runLater(() -> {
            ETDialog dialog = dialogService.createDialog(
                    "",
                    messageService.getLocaleBundle().getString("createTranscriptScreen.uploadForAutomaticTranscriptionNotification"),
                    Modality.APPLICATION_MODAL,
                    Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))
            );
            dialog.getStage().show();
        });
    }

    public Mono<ButtonType> showSuccessfulDownloadDialog() {
        log.debug("Preparing successful download dialog...");
        // Nothing happens until a subscriber arrives. Each subscription queues its own dialog, and
        // the sink is completed on the JavaFX thread with the button the user chose.
        return Mono.create(sink -> {
            Runnable openDialog = () -> {
                ETDialog dialog = dialogService.createDialog(
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.successfullyDownloadedTitle"),
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.successfullyDownloaded"),
                        Modality.APPLICATION_MODAL,
                        Arrays.asList(
                                new ETButtonType(ButtonType.YES, true, false),
                                new ETButtonType(ButtonType.NO, false, true)
                        )
                );
                // The dialog is raised and focused before showAndWait, which holds this queued
                // runnable until the user answers, so success is signalled only after the dialog
                // closes.
                dialog.getStage().setAlwaysOnTop(true);
                dialog.getStage().requestFocus();
                log.debug("Showing successful dialog now...");
                ButtonType buttonType = dialog.showAndWait();
                sink.success(buttonType);
            };
            Platform.runLater(openDialog);
        });
    }

    public void showUnauthorizedError() {
        showInfoOkDialog(
                "automaticTranscriptionStatus.unauthorizedTitle",
                "automaticTranscriptionStatus.unauthorized",
                Modality.APPLICATION_MODAL
        );
    }

    public void showFailedToCreateProjectGenericClientError() {
        showInfoOkDialog(
                "automaticTranscriptionStatus.failedToCreateProjectTitle",
                "automaticTranscriptionStatus.failedToCreateProjectGenericClientError",
                Modality.WINDOW_MODAL
        );
    }

    public void showFailedToCreateProjectAlreadyRunning() {
        showInfoOkDialog(
                "automaticTranscriptionStatus.failedToCreateProjectTitle",
                "automaticTranscriptionStatus.failedToCreateProjectAlreadyRunning",
                Modality.WINDOW_MODAL
        );
    }

    public void showInsufficientBalance() {
        showInfoOkDialog(
                "",
                "createTranscriptScreen.insufficientBalance",
                Modality.WINDOW_MODAL
        );
    }

    public void showFailedToReadMediaFile() {
        showInfoOkDialog(
                "automaticTranscriptionStatus.failedToUploadTitle",
                "automaticTranscriptionStatus.failedToReadMediaFile",
                Modality.WINDOW_MODAL
        );
    }

    public void showQuotaExceededWhileUploading() {
        showInfoOkDialog(
                "automaticTranscriptionStatus.failedToUploadTitle",
                "automaticTranscriptionStatus.quotaExceededWhileUploading",
                Modality.APPLICATION_MODAL
        );
    }

    private void showInfoOkDialog(String titleKey, String contentKey, Modality modality) {
        // An empty title key skips the lookup and gives an empty title. Both lookups run on the
        // caller's thread, so a failing lookup throws there, before anything is queued.
        String title = titleKey.isEmpty() ? "" : messageService.getLocaleBundle().getString(titleKey);
        String content = messageService.getLocaleBundle().getString(contentKey);
        Platform.runLater(() -> {
            // The flag is read and written only inside runLater, on the JavaFX thread, so it needs
            // no locking. showAndWait runs a nested event loop, so a second error queued while the
            // first is open runs here, finds the flag set and is dropped, not deferred.
            if (infoDialogShowing) {
                log.debug("Suppressing stacked STT info dialog: {}", contentKey);
                return;
            }
            infoDialogShowing = true;
            try {
                dialogService.createDialog(
                        title,
                        content,
                        modality,
                        Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))
                ).showAndWait();
            } finally {
                // Cleared in finally so that a failure while creating or showing the dialog cannot
                // leave every later info dialog suppressed.
                infoDialogShowing = false;
            }
        });
    }

    /**
     * Unlike the info dialogs, this prompt and the two below call showAndWait without runLater, so
     * they block the calling thread until the user answers.
     */
    public boolean confirmChooseDownloadLocation() {
        ETButtonType chooseFolder = new ETButtonType(
                new ButtonType(
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.chooseLocation"),
                        ButtonBar.ButtonData.YES
                ),
                true, false
        );
        ButtonType buttonType = dialogService.createDialog(
                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.chooseFolderForDownloadTitle"),
                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.chooseFolderForDownload"),
                Modality.WINDOW_MODAL,
                Arrays.asList(
                        new ETButtonType(ButtonType.CANCEL, false, true),
                        chooseFolder
                )
        ).showAndWait();
        // The answer is compared with the instance created above. Closing the dialog without
        // pressing a button gives null and so returns false.
        return buttonType != null && buttonType.equals(chooseFolder.getButtonType());
    }

    /**
     * Returns true only for the discard button; the back button or closing the dialog returns
     * false.
     */
    public boolean confirmDiscardReadyTranscript() {
        ETButtonType discard = new ETButtonType(
                new ButtonType(
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.confirmCancelDownloadDiscard"),
                        ButtonBar.ButtonData.YES
                ),
                false, false
        );
        ETButtonType back = new ETButtonType(
                new ButtonType(
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.confirmCancelDownloadBack"),
                        ButtonBar.ButtonData.CANCEL_CLOSE
                ),
                true, true
        );
        ButtonType buttonType = dialogService.createDialog(
                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.confirmCancelDownloadTitle"),
                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.confirmCancelDownload"),
                Modality.WINDOW_MODAL,
                Arrays.asList(discard, back)
        ).showAndWait();
        return buttonType != null && buttonType.equals(discard.getButtonType());
    }

    /**
     * Returns the chosen save file, or null when the user cancels either this prompt or the file
     * chooser that follows.
     */
    public File promptFolderNotWritableAndChoose() {
        ETButtonType chooseFolder = new ETButtonType(
                new ButtonType(
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.chooseLocation"),
                        ButtonBar.ButtonData.YES
                ),
                true, false
        );
        ButtonType buttonType = dialogService.createDialog(
                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.folderNotWritableTitle"),
                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.folderNotWritable"),
                Modality.APPLICATION_MODAL,
                Arrays.asList(
                        chooseFolder,
                        new ETButtonType(ButtonType.CANCEL, false, true)
                )
        ).showAndWait();
        if (buttonType != null && buttonType.equals(chooseFolder.getButtonType())) {
            return chooseTranscriptSaveLocation();
        }
        return null;
    }

    /**
     * Opens a save dialog for transcript files, owned by the main stage, that starts in the last
     * used folder if one is recorded. After a choice, that file's parent folder becomes the new
     * recent folder, so the next chooser starts there. Cancelling returns null and leaves the
     * folder unchanged.
     */
    protected File chooseTranscriptSaveLocation() {
        log.warn("Choosing transcript save location ...");
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(transcriptService.getEttFilter());
        // The recent folder is read and written through Main's static accessors, so this state
        // lives outside this service.
        if (Main.getRecentOpenedFileChooserPath() != null) {
            fileChooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
        }
        File file = fileChooser.showSaveDialog(guiStateService.getMainStage());
        if (file != null) {
            Main.setRecentOpenedFileChooserPath(file.toPath().getParent().toFile());
        }
        return file;
    }
}
