package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTService;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

/**
 * Orchestrates the automatic transcript creation flow by coordinating
 * data preparation, permission checks, and job creation.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class AutomaticTranscriptCreationOrchestrator {

    private final JobCreationService jobCreationService;
    private final STTService sttService;
    private final ExecutorService executorService;

    /**
     * Executes the complete creation flow for automatic transcripts asynchronously.
     *
     * @param meta The creation information containing participant data and properties.
     * @return A Mono with the result of the job creation, or completing empty if the creation was aborted.
     */
    public Mono<String> executeCreationFlow(AutomaticTranscriptCreationInfo meta) {
        // The combined size is computed once, before the duration sum, and reused for the upload
        // limit check and the error message.
        long totalSize = jobCreationService.calculateCombinedSize(meta);

        // The duration is always recalculated here so the metadata holds a current value before
        // the permission check runs.
        return sumPersonDuration(meta, true)
                .then(Mono.defer(() -> processTranscriptCreation(meta, totalSize)));
    }

    /**
     * Sums person durations in a background thread and completes the asynchronous Mono.
     */
    public Mono<Long> sumPersonDuration(AutomaticTranscriptCreationInfo meta, boolean enforceRecalculation) {
        // The task runs on the executor, and its success and failure handlers complete the sink,
        // so the Mono only emits after the task finishes.
        return Mono.create(sink -> {
            SumPersonDurationsTask task = new SumPersonDurationsTask(meta, enforceRecalculation);
            task.setOnRunning(event -> log.debug("Summing durations for participants..."));

            task.setOnSucceeded(event -> {
                // Update the underlying transcript metadata (milliseconds to seconds)
                meta.setDurationInSeconds(task.getValue() / 1000);

                log.debug("Completed summing durations: {}", meta.getDurationInSeconds());
                sink.success(task.getValue()/1000);
            });

            task.setOnFailed(event -> {
                log.error("Failed to sum durations.", task.getException());
                sink.error(task.getException());
            });

            executorService.execute(task);
        });
    }

    private Mono<String> processTranscriptCreation(AutomaticTranscriptCreationInfo meta, long totalSize) {
        return jobCreationService.canCreateAutomaticTranscript(meta, totalSize)
                .flatMap(result -> {
                    // An empty result here means the flow was aborted, so the following flatMap is
                    // skipped and no job is created.
                    return handleTranscriptCreationDecisions(meta, totalSize, result);
                })
                .flatMap(unused -> {
                    // Delegate to the service to actually create the job
                    return jobCreationService.createAutomaticTranscriptionJob(meta);
                });
    }

    private Mono<String> handleTranscriptCreationDecisions(AutomaticTranscriptCreationInfo meta, long totalSize, Tuple2<Boolean, Boolean> result) {
        boolean tooBig = result.getT1();
        boolean alreadyRunning = result.getT2();

        // Size is checked before the running-job warning, so an oversized upload never asks the
        // user to confirm.
        if (tooBig) {
            return handleTooBigError(totalSize);
        }
        if (alreadyRunning) {
            return handleAlreadyRunningJob(meta);
        }
        // Continue if everything is permitted
        return Mono.just("");
    }

    private Mono<String> handleTooBigError(long totalSize) {
        return sttService.getMaxUploadSize()
                .flatMap(maxSize -> {
                    jobCreationService.showTooBigError(totalSize, maxSize);
                    // The error dialog is shown only after the maximum size is known; if that
                    // lookup emits nothing, nothing is shown.
                    return Mono.empty(); // Return empty because we aborted the process
                });
    }

    private Mono<String> handleAlreadyRunningJob(AutomaticTranscriptCreationInfo meta) {
        // Ensure the JavaFX UI operation runs on the JavaFX Application Thread
        return Mono.<ButtonType>create(sink -> Platform.runLater(() -> {
                    try {
                        sink.success(jobCreationService.showAlreadyRunningWarning());
                    } catch (Exception e) {
                        sink.error(e);
                    }
                }))
                .flatMap(buttonType -> {
                    // Any answer other than YES, including closing the dialog, cancels creation.
                    if (ButtonType.YES.equals(buttonType)) {
                        // User proceeded
                        return Mono.just("");
                    }
                    // User canceled
                    return Mono.empty();
                });
    }
}
