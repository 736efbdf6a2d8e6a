/*
 * Closes the current transcript only after the user has settled what would be lost. First, if
 * asked for, it settles running speech-to-text uploads or downloads, then unsaved changes, and the
 * caller's runnable runs only on the paths that decide to close. handleUnsavedAndCleanup pauses
 * the recurring timers and waits for any save already in progress to end. It then either closes
 * straight away, after storing the time-tracking entry, or asks yes/no/cancel and saves before
 * closing on yes. The unsaved-changes dialog is built on the first call and reused for every later
 * close.
 */
package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.io.SaveKind;
import eu.mimerix.easytranscript3.commons.io.SaveRequest;
import eu.mimerix.easytranscript3.commons.io.SaveTranscriptService;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDeletionService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDialogService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.util.ArrayList;

import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.reactfx.EventStreams;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
@RequiredArgsConstructor
@Slf4j
public class CloseDialog {
    //internal services
    private final LicenseService licenseService;
    private final TimeTrackingService timeTrackingService;
    private final StatusService statusService;
    private final SaveTranscriptService saveTranscriptService;

    private final STTDeletionService deletionService;
    private final STTStatusService sttStatusService;
    private final TranscriptTextArea transcriptTextArea;
    private final LicenseValidationService licenseValidationService;
    private final STTDialogService sttDialogService;
    private final DocumentSerializer documentSerializer;
    private final MessageService messageService;

    private final DialogService dialogService;
    private final TranscriptService transcriptService;
    private final GuiStateService guiStateService;
    private final TimerService timerService;

    /**
     * Yes/no/cancel dialog for unsaved changes; null until the first showAndWait call creates it
     * through createSaveAlert.
     */
    private ETDialog alert;

    /**
     * Same as the two-argument form with the upload/download question turned on.
     */
    public void showAndWait(Runnable runnable) {
        showAndWait(true, runnable);
    }

    public void showAndWait(boolean showUploadDownloadCancelAlert, Runnable runnable) {
        log.debug("creating close dialog...");
        createSaveAlert();
        ETDialog uploadDownloadCancelDialog = null;

        if (showUploadDownloadCancelAlert) {
            // The service gets both transfer flags; a null dialog goes straight to the
            // unsaved-changes handling, the same as when the question is turned off.
            uploadDownloadCancelDialog = sttDialogService.createUploadDownloadCancelAlert(sttStatusService.isDownloading(), sttStatusService.isUploading());
        }

        if (uploadDownloadCancelDialog != null) {
            var buttonType = uploadDownloadCancelDialog.showAndWait();
            // Any answer other than yes, including closing the dialog, ends the close attempt
            // without running the runnable and without pausing the timers.
            if (buttonType != null && buttonType.equals(ButtonType.YES)) {
                //user chose to stop the transcription upload and/or download
                deletionService.cancelAllOngoingTransfers();
                handleUnsavedAndCleanup(runnable);
            }
        } else {
            handleUnsavedAndCleanup(runnable);
        }
    }

    /**
     * The runnable runs in three cases: the transcript counts as saved, the user picks yes and the
     * save succeeds (or picks close anyway on the license dialog), or the user picks no. Cancel or
     * a dismissed dialog keeps the editor open. The timer pause started here is ended only in the
     * finally of the deferred logic, so it lasts until that logic has actually run, even when it
     * waits for a running save.
     */
    private void handleUnsavedAndCleanup(Runnable runnable) {
        // Pause the recurring timers for this close session. They are resumed in the finally
        // below, so they also run again when the editor stays open.
        timerService.suspendForClose();
        Runnable handleUnsavedLogic = () -> {
            try {
                //if not unsaved, we are done
                if (!isTranscriptUnsaved()) {
                    //cancelling autosave
                    saveTranscriptService.cancelPending();
                    // persist the time-tracking entry; the transcript itself is already saved,
                    // so a failure here must not block closing
                    if (licenseValidationService.isSavingAllowed() && timeTrackingService.addTimeTracked()) {
                        log.debug("Saving time tracking entry before closing the saved transcript ...");
                        boolean saved = saveTranscriptService.saveBlocking(new SaveRequest(
                                transcriptService.getCurrentTranscript(),
                                documentSerializer.serializeContent(transcriptTextArea.getDocument()),
                                SaveKind.FULL,
                                false));
                        if (!saved) {
                            log.warn("Could not persist the time-tracking entry before closing the already-saved transcript; closing anyway (transcript content is unaffected).");
                        }
                    }
                    runnable.run();
                    return;
                }

                //if unsaved, ask
                var result = alert.showAndWait();
                // A dialog closed without a button leaves the editor open; the finally still
                // resumes the timers.
                if (result == null) {
                    return;
                }

                if (result == ButtonType.YES) {
                    if (licenseValidationService.isSavingAllowed()) {
                        // Unlike the saved path, this branch ignores the result of addTimeTracked,
                        // because the changed content has to be written in any case.
                        timeTrackingService.addTimeTracked();
                        boolean saved = saveTranscriptService.saveBlocking(new SaveRequest(
                                transcriptService.getCurrentTranscript(),
                                documentSerializer.serializeContent(transcriptTextArea.getDocument()),
                                SaveKind.FULL,
                                false));
                        // do not close the editor without a successful save — a failed save would
                        // otherwise throw the user's changes away with no further notice
                        if (!saved) {
                            log.warn("Aborting close: saving the transcript before closing failed; keeping the editor open.");
                            return;
                        }
                        //canceling any auto-save that might have been queued while saving
                        saveTranscriptService.cancelPending();
                        runnable.run();
                    } else {
                        var buttonType = licenseService.showLicenseNotValidDialogWithCloseOption(true);
                        // Closing is chosen by matching the pressed button's text against the
                        // localized close-anyway label; any other button, or none, keeps the
                        // editor open with its changes.
                        if (buttonType != null && buttonType.getText().equals(messageService.getLocaleBundle().getString("licenseScreen.closeAnyway"))) {
                            //again canceling any auto-save
                            saveTranscriptService.cancelPending();
                            runnable.run();
                        }
                    }
                } else if (result == ButtonType.NO) {
                    //cancelling the (also unwanted) autosave
                    saveTranscriptService.cancelPending();
                    runnable.run();
                }
            } finally {
                // resume the recurring timers paused for this close session
                timerService.endCloseSuspension();
            }
        };

        //if a save is in progress, wait for it to finish first
        if (statusService.isSaving()) {
            //display progressbar
            ((MainController) guiStateService.getController()).getProgressBarController().show();
            //subscribe once and hide progressbar before continuing
            EventStreams.changesOf(statusService.savingProperty()).subscribeForOne(booleanChange -> {
                ((MainController) guiStateService.getController()).getProgressBarController().getStage().hide();
                // Runs on the first change of the saving flag, which was true when subscribing, so
                // it runs once saving has ended; the progress bar is hidden just before.
                handleUnsavedLogic.run();
            });
        } else {
            handleUnsavedLogic.run();
        }
    }

    /**
     * A transcript without a location counts as saved, so closing it asks nothing; with no current
     * transcript the result is false as well.
     */
    private boolean isTranscriptUnsaved() {
        return transcriptService.getCurrentTranscript() != null &&
                transcriptService.getCurrentTranscript().getTranscriptLocation() != null &&
                !statusService.isSaved();
    }

    /**
     * Builds the dialog only once; its message is read from the locale bundle at that moment, so a
     * later language change does not reach an existing dialog.
     */
    private void createSaveAlert() {
        if (alert != null) {
            return;
        }

        ArrayList<ETButtonType> buttons = new ArrayList<>();
        var buttonTypeYes = new ETButtonType(ButtonType.YES, true, false);
        var buttonTypeNo = new ETButtonType(ButtonType.NO, false, false);
        var buttonTypeCancel = new ETButtonType(ButtonType.CANCEL, false, true);
        buttons.add(buttonTypeYes);
        buttons.add(buttonTypeNo);
        buttons.add(buttonTypeCancel);

        alert = dialogService.createDialog(
                "", messageService.getLocaleBundle().getString("mainScreen.unsavedChanges"),
                Modality.WINDOW_MODAL,
                buttons);
        log.debug("Initialized close dialog.");
    }
}
