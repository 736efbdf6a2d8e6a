/*
 * Holds transfer statistics shared across threads: volatile byte counters and a window start time,
 * JavaFX observable lists of completed uploads and per-second counts, and the server's ETA as a
 * long property. calculateTotalLength fills totalLength from the media files, and resetStats puts
 * everything back to a starting state.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.model;

import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.Person;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
public class TransferProgressInfo {
    private final ObservableList<String> completedUploads = FXCollections.observableArrayList();
    private final ObservableList<Long> writtenPerSecond = FXCollections.observableArrayList();
    private volatile long writtenInCurrentWindow = 0;
    private volatile long transferred = 0;
    private volatile long windowStartEpochMillis = System.currentTimeMillis();
    private volatile long totalLength = 0;

    public void resetStats() {
        log.debug("Resetting transfer progress info stats.");
        this.writtenInCurrentWindow = 0;
        this.transferred = 0;
        this.windowStartEpochMillis = System.currentTimeMillis();
        this.totalLength = 0;
        this.writtenPerSecond.clear();
        this.completedUploads.clear();
        this.etaFromGenerationServer.set(-1);
    }

    public void calculateTotalLength(
            AutomaticTranscriptCreationInfo automaticTranscriptCreationInfo) throws IOException {
        // Sums the size of each person's media file: 10 MB and 5 MB give 15 MB, and no persons
        // give 0. If any file can't be sized, the IOException propagates and totalLength keeps its
        // old value, because it is assigned only after the loop.
        long sum = 0;
        for (Path p : automaticTranscriptCreationInfo.getPersons().stream().map(Person::getMediaPath).toList()) {
            sum = sum + Files.size(p);
        }
        this.totalLength = sum;
    }

    /**
     * The Lombok getter is suppressed, so the property is reached through
     * etaFromGenerationServerProperty, which follows the JavaFX naming convention.
     */
    @Getter(AccessLevel.NONE)
    SimpleLongProperty etaFromGenerationServer = new SimpleLongProperty(0);

    public SimpleLongProperty etaFromGenerationServerProperty() {
        return etaFromGenerationServer;
    }

    /**
     * Sets the value inside the existing property instead of replacing it, so bindings and
     * listeners on the property stay attached.
     */
    public void setEtaFromGenerationServer(long etaFromGenerationServer) {
        this.etaFromGenerationServer.set(etaFromGenerationServer);
    }

}
