/*
 * Runs an AutomaticTranscriptCreationInfo through AutomaticTranscriptService's save, reset and
 * load. The storage path is redirected into a JUnit temp folder by overriding
 * getAutomaticTranscriptionInformationPath. The mocked configuration supplies the program version,
 * which the restored info must report as the version it was made with. The assertions show which
 * fields survive the JSON round trip and that a person's exception does not.
 */
package eu.mimerix.easytranscript3.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AsrEngine;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.Person;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.TranscriptionRuleSet;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.json.JsonMapper;

/**
 * A running job survives a restart: the creation info is saved and read back.
 */
class AutomaticTranscriptServiceTest {

    /**
     * A fresh temp directory for each test keeps the saved file out of any real user folder.
     */
    @TempDir
    Path home;

    @Test
    void savedCreationInfoIsRestoredAfterRestart() {
        ConfigurationService configuration = mock(ConfigurationService.class);
        // The version that saving must stamp into the info, checked after loading.
        when(configuration.getVersion()).thenReturn(Version.parse("3.5.0-BETA.2"));
        Path file = home.resolve(".atci.json");
        AutomaticTranscriptService service = new AutomaticTranscriptService(JsonMapper.builder().build(),
                configuration, mock(ExceptionAlert.class)) {
            @Override
            protected Path getAutomaticTranscriptionInformationPath() {
                return file;
            }
        };

        // Before any load, getCurrentInfo already hands out an info the test can fill and save.
        AutomaticTranscriptCreationInfo info = service.getCurrentInfo();
        info.setUuid("job-1");
        info.setTranscriptLocation(home.resolve("interview.ett"));
        info.setTranscriptionRuleSet(TranscriptionRuleSet.GAT_BASIS);
        info.setAsrEngineKey(AsrEngine.AZURE_SPEECH_TO_TEXT);
        info.getDomainDictionary().add("Kohärenz");
        Person person = new Person();
        person.setUuid("person-1");
        person.setFirstname("Anna");
        person.setMediaPath(home.resolve("anna.wav"));
        person.getProperties().setStartOffset(1500);
        // Set only to show that it is lost in the round trip: the restored person has no
        // exception.
        person.setException(new IllegalStateException("upload failed"));
        info.getPersons().add(person);
        service.save(info);

        // reset drops the in-memory info, so load has to read it back from the file; isNotSameAs
        // confirms a new object.
        service.reset();
        service.load();

        AutomaticTranscriptCreationInfo restored = service.getCurrentInfo();
        assertThat(restored).isNotSameAs(info);
        assertThat(restored.getUsedETVersion()).isEqualTo(Version.parse("3.5.0-BETA.2"));
        assertThat(restored.getUuid()).isEqualTo("job-1");
        assertThat(restored.getTranscriptLocation()).isEqualTo(home.resolve("interview.ett"));
        assertThat(restored.getTranscriptionRuleSet()).isEqualTo(TranscriptionRuleSet.GAT_BASIS);
        assertThat(restored.getAsrEngineKey()).isEqualTo(AsrEngine.AZURE_SPEECH_TO_TEXT);
        assertThat(restored.getDomainDictionary()).containsExactly("Kohärenz");
        assertThat(restored.getPersons()).singleElement().satisfies(p -> {
            assertThat(p.getUuid()).isEqualTo("person-1");
            assertThat(p.getMediaPath()).isEqualTo(home.resolve("anna.wav"));
            assertThat(p.getProperties().getStartOffset()).isEqualTo(1500);
            assertThat(p.getException()).isNull();
        });
        // personUuidsInRange(0, 5) still yields the single person even though fewer than five are
        // present.
        assertThat(restored.personUuidsInRange(0, 5)).containsExactly("person-1");
    }
}
