package eu.mimerix.easytranscript3.commons.types.automatictranscript;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.TranscriptionRuleSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.databind.ser.std.ToStringSerializer;

/**
 * Everything the server needs to create an automatic transcription job, and what the client needs
 * to finish it: the job's uuid once created and where the downloaded transcript goes.
 */
@Getter
@Setter
@ToString
public class AutomaticTranscriptCreationInfo {

    /** Version of the client that created the job; written as its text form. */
    @JsonSerialize(using = ToStringSerializer.class)
    private Version usedETVersion;
    /** Uuid of the job, set once the server created it. */
    private String uuid;
    private Path transcriptLocation;
    /** Language tag of the recordings, e.g. "de-DE". */
    private String language;
    private TranscriptionRuleSet transcriptionRuleSet;
    /**
     * Holds the constant itself. Jackson writes it as the engine's key.
     */
    private AsrEngine asrEngineKey;
    /** Words below this confidence are marked in the transcript. */
    private double confidenceThreshold = Transcript.WORD_CONFIDENCE_THRESHOLD;
    /** Summed duration of all persons' media. */
    private long durationInSeconds;
    private boolean privacyPolicyAccepted;
    /** Terms the recognizer is to expect. */
    private final List<String> domainDictionary = new ArrayList<>();
    /** Observable so the status views can follow the number of files. */
    private final ObservableList<Person> persons = FXCollections.observableArrayList();

    /**
     * Uuids of the persons with an index from {@code fromIndex} (inclusive) to {@code toIndex}
     * (exclusive); both bounds are clamped to the persons present, so an index reported beyond
     * them yields only the existing persons.
     */
    public List<String> personUuidsInRange(int fromIndex, int toIndex) {
        // Example with 3 persons: fromIndex -1 and toIndex 5 become 0 and 3, so all three uuids
        // are returned.
        int from = clampPersonIndex(fromIndex);
        int to = clampPersonIndex(toIndex);
        // Also covers reversed bounds, where subList would throw.
        if (from >= to) {
            return List.of();
        }
        // Returns a new list, so later changes to persons do not show through.
        return persons.subList(from, to).stream().map(Person::getUuid).toList();
    }

    /**
     * @return the index limited to 0 .. number of persons (the latter meaning "all done")
     */
    public int clampPersonIndex(int index) {
        // Math.clamp needs min <= max. This always holds because a list size is never negative.
        return Math.clamp(index, 0, persons.size());
    }
}
