/*
 * Prepares and starts automatic speech-to-text transcription jobs for the create-transcript
 * screen, and supplies the file checks the manual path also uses. canCreateAutomaticTranscript
 * runs synchronous gates first: license, target folder, ongoing transfers and the maintenance
 * notice. It then zips two remote calls into a pair of flags, size too big and job already
 * running. createAutomaticTranscriptionJob calls the STT API, turns non-2xx responses into dialogs
 * and an empty Mono, stores the returned uuid on the creation info and starts the media upload.
 * Error paths clear the saving-progress flags on StatusService and usually reset the current STT
 * process, while dialog helpers post their work to the FX thread.
 */
package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptStatus;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.GenerationState;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.Person;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.TransferException;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDeletionService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDialogService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.automatictranscription.utils.STTUtils;
import eu.mimerix.easytranscript3.networking.license.LicenseInvalidException;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.networking.notice.NoticeService;
import eu.mimerix.easytranscript3.service.AlertService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

@Service
@Slf4j
@RequiredArgsConstructor
public class JobCreationService {

    private final STTService sttService;
    private final STTStatusService sttStatusService;
    private final STTDeletionService sttDeletionService;
    private final STTDialogService sttDialogService;
    private final LicenseService licenseService;
    private final StatusService statusService;
    private final LicenseValidationService licenseValidationService;
    private final MessageService messageService;
    private final AlertService alertService;
    private final DialogService dialogService;
    private final NoticeService noticeService;

    /**
     * Lead time handed to the notice service when asking for a transcription
     * preflight message.
     */
    private static final Duration PREFLIGHT_LEAD = Duration.ofHours(2);


    /**
     * The gates run in order and stop at the first failure. An invalid license shows the license
     * dialog and signals LicenseInvalidException. A missing target folder signals IOException.
     * Declining to cancel a running transfer signals TransferException. Declining the maintenance
     * notice completes empty, so the subscriber gets neither a value nor an error. Only when all
     * gates pass are the remote calls built: T1 is the too-big flag and T2 is the already-running
     * flag.
     */
    public Mono<Tuple2<Boolean, Boolean>> canCreateAutomaticTranscript(AutomaticTranscriptCreationInfo projectCreationInfo, long totalSize) {
        if(!licenseValidationService.isUserLicenseValid()) {
            licenseService.showLicenseNotValidDialog();
            return Mono.error(new LicenseInvalidException("License not valid."));
        }
        // The folder that will hold the transcript is checked, and the check shows its own dialog
        // before this returns an error.
        if (isTranscriptLocationNotWritable(projectCreationInfo.getTranscriptLocation().getParent()))
            return Mono.error(new IOException("Not writable"));

        if (checkIfCurrentlyUpOrDownloading())
            return Mono.error(new TransferException("Currently transfer in progress.", 0));

        if (!confirmTranscriptionDespiteMaintenance())
            return Mono.empty();

        // Combine the two calls: get the max upload size and find out whether an automatic transcription is already running
        Mono<Boolean> tooBig = sttService.getMaxUploadSize().map(val -> totalSize > val);
        var alreadyRunning = isAutomaticTranscriptionAlreadyRunning();

        // Both Monos stay lazy until subscription, and zip waits for both. An error from either
        // fails the pair, and an empty result from either completes the pair empty. Example:
        // totalSize 600 MB against a server maximum of 500 MB gives T1 true.
        return Mono.zip(tooBig, alreadyRunning);
    }


    /**
     * Asks for confirmation to start transcription when the notice service reports a
     * preflight message within {@link #PREFLIGHT_LEAD}. Returns {@code true} when there
     * is no such message, or when the user chose to proceed anyway.
     */
    private boolean confirmTranscriptionDespiteMaintenance() {
        String body = noticeService.transcriptionPreflightMessage(PREFLIGHT_LEAD);
        if (body == null)
            return true; // no notice — start freely

        var bundle = messageService.getLocaleBundle();
        ETButtonType proceed = new ETButtonType(
                new ButtonType(bundle.getString("notice.preflight.proceed"), ButtonBar.ButtonData.OK_DONE),
                false, false);
        ETButtonType cancel = new ETButtonType(
                new ButtonType(bundle.getString("general.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE),
                true, true);

        var dialog = dialogService.createDialog(
                bundle.getString("notice.preflight.title"),
                body,
                Modality.APPLICATION_MODAL,
                List.of(cancel, proceed));

        // showAndWait returns the clicked ButtonType. Any result other than the proceed button,
        // including the cancel button, returns false and makes the caller complete empty.
        return dialog.showAndWait() == proceed.getButtonType();
    }

    /**
     * Returns true when creation must stop. A null dialog means there is nothing to warn about, so
     * the method returns false. Choosing YES cancels every ongoing transfer and lets creation go
     * on. Any other answer returns true, which the caller turns into a TransferException.
     */
    private boolean checkIfCurrentlyUpOrDownloading() {
        ETDialog upOrDownloadDialog = sttDialogService.createUploadDownloadCancelAlert(sttStatusService.isDownloading(), sttStatusService.isUploading());
        if (upOrDownloadDialog != null) {
            var decision = upOrDownloadDialog.showAndWait();
            if (decision == ButtonType.YES) {
                //Cancel ongoing transfers & continue with creation of a new job
                sttDeletionService.cancelAllOngoingTransfers();
            } else
                return true;
        }
        return false;
    }

    /**
     * doOnError only observes the failure: it logs it, shows a dialog, and the error still reaches
     * the zip in canCreateAutomaticTranscript. For a response error, the generic dialog is skipped
     * when the update-required alert handled it.
     */
    private Mono<Boolean> isAutomaticTranscriptionAlreadyRunning() {
        return sttService.getJobStatus()
                .doOnError(e -> {
                    log.error("Got error when trying to get job status.", e);
                    if (e instanceof WebClientResponseException && alertService.showUpdateRequiredIfUnsupported())
                        return;

                    String title = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToGetStatusTitle");
                    String content = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToGetStatus");
                    showSimpleDialog(title, content);
                })
                .map(res -> {
                    log.info("Result: {}", res);
                    // A missing body counts as not running, so it yields false rather than an
                    // error.
                    return res.getBody() != null
                            && GenerationState.isTranscriptGenerationInProgress(res.getBody().getStatus());
                });
    }

    /**
     * Blocks until the modal yes/no warning closes and returns the button the user chose, such as
     * ButtonType.YES or ButtonType.NO.
     */
    ButtonType showAlreadyRunningWarning() {
        // Show modal warning that a job got maybe created for this file in the meantime
        log.debug("Transcription job already exists. Showing cancel dialog ...");
        ETButtonType yesButtonType = new ETButtonType(ButtonType.YES, false, true);
        var alert = dialogService.createDialog(
                messageService.getLocaleBundle().getString("createTranscriptScreen.projectAlreadyRunningTitle"),
                messageService.getLocaleBundle().getString("createTranscriptScreen.projectAlreadyRunning"),
                Modality.APPLICATION_MODAL,
                Arrays.asList(yesButtonType, new ETButtonType(ButtonType.NO, true, false)));

        return alert.showAndWait();
    }

    /**
     * Sends a request to the STT-API to delete the current STT-job
     */
    public Mono<ResponseEntity<Void>> deleteAutomaticTranscriptionJob() {
        // Errors are sorted by type and still propagate to the subscriber. For a response error,
        // 401 shows the unauthorized dialog, other 4xx codes show the delete-failed dialog, and
        // every remaining status shows the server error. A request error, where no response
        // arrived, shows the connection error. Example: a 404 shows the delete-failed dialog.
        return sttDeletionService.deleteTranscriptionJob()
                .doOnError(WebClientResponseException.class, e -> {
                    log.error("", e);
                    if (e.getStatusCode().value() == HttpStatus.UNAUTHORIZED.value())
                        sttDialogService.showUnauthorizedError();
                    else if (e.getStatusCode().value() >= 400 && e.getStatusCode().value() < 500)
                        showSimpleDialog(messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToDeleteProjectTitle"),
                                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToDeleteProject"));
                    else
                        alertService.showServerError();
                })
                .doOnError(WebClientRequestException.class, e -> alertService.showConnectionError());
    }


    /**
     * Creates a new STT-job using the {@code meta}
     * @return A {@link Mono} which starts a new transcription job, created by calling the STT-API and signals its uuid.
     */
    Mono<String> createAutomaticTranscriptionJob(AutomaticTranscriptCreationInfo meta) {
        log.debug("Creating automatic transcription job ...");
        statusService.setShowProgressForSaving(true);
        // The handler flatMap can complete empty, in which case doOnNext never runs. doOnError
        // does not consume the error, so a response or request exception triggers its typed hook
        // and then the Exception hook too. For those exceptions the process reset and flag
        // clearing happen twice.
        return sttService.createAutomaticTranscriptionJob(meta)
                .flatMap(this::handleAutomaticTranscriptionJobCreationErrorCases)
                .doOnError(WebClientResponseException.class, e -> {
                    log.error("Could not create job because of an unknown reason.", e);
                    alertService.showServerError();
                    sttStatusService.resetCurrentProcess();
                    statusService.setSaving(false);
                    statusService.setShowProgressForSaving(false);
                })
                .doOnError(WebClientRequestException.class, e -> {
                    log.error("Could not create job because of an unknown reason.", e);
                    alertService.showConnectionError();
                    sttStatusService.resetCurrentProcess();
                    statusService.setSaving(false);
                    statusService.setShowProgressForSaving(false);
                })
                .doOnError(Exception.class, e -> {
                    statusService.setSaving(false);
                    statusService.setShowProgressForSaving(false);
                    sttStatusService.resetCurrentProcess();
                })
                .doOnNext(uuid -> {
                    statusService.setSaving(false);
                    statusService.setShowProgressForSaving(false);
                    log.info("Created transcription job {}", uuid);
                    // The uuid is set on meta before the upload starts. An exception from either
                    // call is logged and rethrown, and Reactor turns it into an error signal. The
                    // doOnError hooks sit upstream of this step and do not see it, so the saving
                    // flags are already cleared but the STT process is not reset.
                    try {
                        meta.setUuid(uuid);
                        sttStatusService.startUploadOfMediaFiles();
                    } catch (Exception e) {
                        log.error("", e);
                        throw e;
                    }
                });
    }

    /**
     * Works in two phases. First, a null response, a status of 500 or more, 400, 401 or 429 shows
     * its dialog and resets the STT process. Second, any non-2xx or null response clears the
     * saving flags and completes empty. Example: a 403 shows no dialog and causes no reset; it is
     * only logged and completes empty. A 2xx with a null body also completes empty, but the saving
     * flags stay set here.
     */
    private Mono<String> handleAutomaticTranscriptionJobCreationErrorCases(ResponseEntity<String> responseEntity) {
        if (responseEntity == null || responseEntity.getStatusCode().value() >= 500) {
            alertService.showServerError();
            sttStatusService.resetCurrentProcess();
        } else if (responseEntity.getStatusCode().value() == HttpStatus.BAD_REQUEST.value()) {
            // Show modal error for a generic client error
            log.error("Transcription job already exists. Showing cancel dialog ...");
            String title = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectTitle");
            String content = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectGenericClientError");
            showSimpleDialog(title, content);
            sttStatusService.resetCurrentProcess();
        }
        else if (responseEntity.getStatusCode().value() == HttpStatus.UNAUTHORIZED.value()) {
            // Show modal error, that the authentication data is not valid
            sttDialogService.showUnauthorizedError();
            sttStatusService.resetCurrentProcess();

        } else if (responseEntity.getStatusCode().value() == HttpStatus.TOO_MANY_REQUESTS.value()) {
            // Show modal error, that the user can't have more projects started
            String title = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectTitle");
            String content = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectAlreadyRunning");
            showSimpleDialog(title, content);
            sttStatusService.resetCurrentProcess();
        }

        // Return if response was unsuccessful
        if (responseEntity == null || !responseEntity.getStatusCode().is2xxSuccessful()) {
            // A null response is logged with the placeholder code -1.
            log.error("Could not create job: " + (responseEntity != null ? responseEntity.getStatusCode().toString() : "-1" ));
            statusService.setSaving(false);
            statusService.setShowProgressForSaving(false);
            return Mono.empty();
        }

        return Mono.justOrEmpty(responseEntity.getBody());
    }


    /**
     * Sums the byte sizes of every person's media file, and an empty person list gives 0. The
     * first unreadable file shows a dialog and returns -1. A -1 is below any nonnegative server
     * maximum, so a caller must check for it before the too-big comparison.
     */
    long calculateCombinedSize(AutomaticTranscriptCreationInfo projectCreationInfo) {
        long totalSize = 0;
        for(Person p : projectCreationInfo.getPersons())
            try {
                totalSize += Files.size(p.getMediaPath());
            } catch (IOException e) {
                log.error("Failed to read media file for calculating total size.", e);
                showSimpleDialog(messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToUploadTitle"),
                        messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToReadMediaFile"));
                return -1;
            }
        return totalSize;
    }

    @NotNull
    List<Person> getAllPersons(VBox addedFilesAutomaticVBox) {
        // Every child's user data must be a SpeakerFileEntryController, otherwise the cast throws
        // ClassCastException. Entries whose media path does not exist are dropped, and each
        // dropped entry shows its own blocking dialog. The returned list is unmodifiable.
        return addedFilesAutomaticVBox.getChildren()
                .stream()
                .map(Node::getUserData)
                .map(SpeakerFileEntryController.class::cast)
                .filter(entry -> !mediaFileDoesNotExist(Path.of(entry.getMediaPathLabel().getText())))
                .map(JobCreationService::getPerson)
                .toList();
    }

    @NotNull
    private static Person getPerson(SpeakerFileEntryController entry) {
        // The name is split at the last space. "Anna Maria Smith" becomes firstname "Anna Maria"
        // and lastname "Smith". A blank name becomes "Person 1", so firstname "Person" and
        // lastname "1". A name without a space leaves lastname unset. Each call assigns a new
        // random uuid and takes the start offset in milliseconds from the duration picker.
        Person speaker = new Person();
        String name = entry.getSpeakerNameTextField().getText().trim();
        if(name.isEmpty())
            name = "Person 1";

        if(name.contains(" ")) {
            speaker.setFirstname(name.substring(0, name.lastIndexOf(" ")));
            speaker.setLastname(name.substring(name.lastIndexOf(" ") + 1));
        } else {
            speaker.setFirstname(name);
        }
        speaker.setUuid(UUID.randomUUID().toString());
        speaker.setMediaPath(Path.of(entry.getMediaPathLabel().getText()));
        speaker.getProperties().setStartOffset(entry.getDurationPickerController().getDuration().toMillis());
        return speaker;
    }

    void showTooBigError(long totalSize, Long maxSize) {
        log.warn("Selected media files are too big to be uploaded ({}, allowed: {}).", totalSize, maxSize);
        String content = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.quotaExceededBeforeUploading");
        // The message is formatted in the bundle's locale. Placeholder {0} gets the total size and
        // {1} the maximum, both as SI byte counts. The dialog is posted with runLater, so this
        // returns before the user closes it.
        MessageFormat messageFormat = new MessageFormat(content, messageService.getLocaleBundle().getLocale());
        Platform.runLater(() -> dialogService.createDialog(
                messageService.getLocaleBundle().getString("automaticTranscriptionStatus.failedToUploadTitle"),
                messageFormat.format(new Object[]{ STTUtils.humanReadableByteCountSI(totalSize), STTUtils.humanReadableByteCountSI(maxSize)}),
                Modality.APPLICATION_MODAL,
                Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))
        ).showAndWait());
    }

    /**
     * The dialog is posted with runLater, so this is callable from reactive callback threads and
     * returns at once.
     */
    private void showSimpleDialog(String title, String content) {
        Platform.runLater(() -> dialogService.createDialog(
                title,
                content,
                Modality.APPLICATION_MODAL,
                Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))
        ).showAndWait());
    }

    /**
     * Checks if the given {@code path} exists and is a directory. Shows the corresponding dialog if it isn't.
     * @param path The {@link Path} to be validated
     * @return {@code true}, if the path doesn't exist or isn't a directory, {@code false} otherwise.
     */
    public boolean isTranscriptLocationNotWritable(Path path) {
        File file = path.toFile();

        // Only existence and being a directory are tested, not actual write permission. A path to
        // a regular file therefore counts as not writable.
        if (!(file.exists() && file.isDirectory())) {
            log.error("Transcript location {} is not writable!", path);
            dialogService.get(messageService.getLocaleBundle().getString("problems.locationOfTranscriptDoesNotExist")).showAndWait();
            return true;
        }
        return false;
    }

    /**
     * @see #isTranscriptLocationNotWritable(Path)
     * @param path the path to the media to be checked
     * @return true if media doesn't exist
     */
    public boolean mediaFileDoesNotExist(Path path) {
        File file = path.toFile();
        // Only existence is tested, so a directory passes. The blocking dialog closes before the
        // method returns true.
        if (!file.exists()) {
            dialogService.get(messageService.getLocaleBundle().getString("problems.mediaFileNotFound")).showAndWait();
            return true;
        }
        return false;
    }

}
