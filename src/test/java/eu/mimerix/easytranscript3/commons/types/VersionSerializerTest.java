package eu.mimerix.easytranscript3.commons.types;

import com.github.zafarkhaja.semver.Version;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.DatabindException;
import tools.jackson.databind.json.JsonMapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class VersionSerializerTest {

    private final JsonMapper mapper = JsonMapper.builder().build();

    @Test
    void transcriptVersionIsWrittenAndReadAsText() {
        Transcript transcript = new Transcript();
        transcript.setLanguage("de");
        transcript.setUsedETVersion(Version.parse("3.0.0-BETA.17"));

        String json = mapper.writeValueAsString(transcript);

        assertThat(json).contains("\"usedETVersion\":\"3.0.0-BETA.17\"");
        assertThat(mapper.readValue(json, Transcript.class).getUsedETVersion()).isEqualTo(transcript.getUsedETVersion());
        assertThatThrownBy(() -> mapper.readValue("{\"usedETVersion\":\"three\"}", Transcript.class))
                .isInstanceOf(DatabindException.class);
    }
}
