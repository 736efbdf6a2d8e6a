package eu.mimerix.easytranscript3;

import eu.mimerix.easytranscript3.mvc.ExtendedController;

import java.nio.file.Path;
import java.util.Optional;

import javafx.stage.Stage;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Service;

/**
 * State of the user interface shared by the controllers and services: the main and splash stages,
 * the controller shown in the main stage and a transcript to open once the main window is ready.
 */
@Service
@Getter
@Setter
public class GuiStateService {

    private volatile Stage mainStage;

    private volatile Stage splashScreenStage;

    /**
     * The controller shown in the main stage.
     */
    private volatile ExtendedController controller;

    /**
     * True while the main stage has no controller yet, so the next controller loaded takes the
     * main stage; every later one gets a stage of its own.
     */
    private volatile boolean free = true;

    /**
     * Transcript passed at launch, opened once the main window is ready.
     */
    @Getter(lombok.AccessLevel.NONE)
    private Path pendingStartupTranscriptPath;

    /**
     * Returns the transcript passed at launch and forgets it, so it is opened only once.
     *
     * @return the path, or empty when none is pending
     */
    public synchronized Optional<Path> consumePendingStartupTranscriptPath() {
        // Read and cleared under the same lock as the setter, so a path set at the same time is
        // either returned here or kept for the next call, never lost.
        Optional<Path> path = Optional.ofNullable(pendingStartupTranscriptPath);
        pendingStartupTranscriptPath = null;
        return path;
    }

    /**
     * Written out so that the write takes the lock of consumePendingStartupTranscriptPath; Lombok
     * generates no setter for this field because this one exists.
     */
    public synchronized void setPendingStartupTranscriptPath(Path pendingStartupTranscriptPath) {
        this.pendingStartupTranscriptPath = pendingStartupTranscriptPath;
    }
}
