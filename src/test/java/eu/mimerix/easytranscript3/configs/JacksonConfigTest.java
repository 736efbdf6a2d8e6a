package eu.mimerix.easytranscript3.configs;

import static org.assertj.core.api.Assertions.assertThat;

import eu.mimerix.easytranscript3.commons.types.Configuration;

import javafx.scene.input.KeyCombination;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class JacksonConfigTest {

    @Test
    void programSettingsWithChangedPlayerShortcutsReadBack() {
        JsonMapper mapper = JsonMapper.builder().addModule(new JacksonConfig().keyCombinationModule()).build();
        Configuration settings = new Configuration();
        settings.setPlayerRewind(KeyCombination.valueOf("Shortcut+Alt+R"));

        Configuration read = mapper.readValue(mapper.writeValueAsBytes(settings), Configuration.class);

        assertThat(read.getPlayerRewind()).isEqualTo(KeyCombination.valueOf("Shortcut+Alt+R"));
        assertThat(read.getPlayerQuieter()).isEqualTo(settings.getPlayerQuieter());
    }
}
