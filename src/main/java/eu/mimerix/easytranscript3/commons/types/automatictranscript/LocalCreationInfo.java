package eu.mimerix.easytranscript3.commons.types.automatictranscript;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.TranscriptionRuleSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.databind.ser.std.ToStringSerializer;

/**
 * The part of an {@link AutomaticTranscriptCreationInfo} saved on disk, so a running job can be
 * finished after a restart. Plain lists only, no JavaFX types.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalCreationInfo {

    /** Written as text and read back through {@link Version#valueOf(String)}. */
    @JsonSerialize(using = ToStringSerializer.class)
    private Version usedETVersion;
    private String uuid;
    private Path transcriptLocation;
    private TranscriptionRuleSet transcriptionRuleSet;
    private AsrEngine asrEngineKey;
    /**
     * Has no default, unlike the creation info, so a file without this field reads back as 0.
     */
    private double confidenceThreshold;
    private List<String> domainDictionary = new ArrayList<>();
    private List<Person> persons = new ArrayList<>();

    /**
     * Copies the saved fields; the lists are copied, not shared.
     */
    public static LocalCreationInfo ofAutomaticTranscriptCreationInfo(AutomaticTranscriptCreationInfo info) {
        // Language, duration and privacy acceptance are not saved.
        LocalCreationInfo local = new LocalCreationInfo();
        local.setUsedETVersion(info.getUsedETVersion());
        local.setUuid(info.getUuid());
        local.setTranscriptLocation(info.getTranscriptLocation());
        local.setTranscriptionRuleSet(info.getTranscriptionRuleSet());
        local.setAsrEngineKey(info.getAsrEngineKey());
        local.setConfidenceThreshold(info.getConfidenceThreshold());
        local.setDomainDictionary(new ArrayList<>(info.getDomainDictionary()));
        // Copies the list but not the persons: each Person object stays shared with the creation
        // info.
        local.setPersons(new ArrayList<>(info.getPersons()));
        return local;
    }
}
