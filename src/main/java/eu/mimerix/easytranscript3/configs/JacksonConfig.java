package eu.mimerix.easytranscript3.configs;

import javafx.scene.input.KeyCombination;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.module.SimpleModule;

/**
 * Jackson support for the types the program settings store.
 */
@Configuration
public class JacksonConfig {

    /**
     * Key combinations (the player shortcuts of the settings) are written in their string form, e.g.
     * "Shortcut+Shift+Down", and read back with {@link KeyCombination#valueOf(String)}.
     */
    @Bean
    public JacksonModule keyCombinationModule() {
        // As a bean, the module is picked up by Spring Boot's auto-configured mapper.
        SimpleModule module = new SimpleModule("KeyCombinationModule");
        module.addSerializer(KeyCombination.class, new ValueSerializer<>() {
            @Override
            public void serialize(KeyCombination value, JsonGenerator generator, SerializationContext context) {
                // getName gives the same text valueOf parses, so a combination survives a write
                // and read unchanged.
                generator.writeString(value.getName());
            }
        });
        module.addDeserializer(KeyCombination.class, new ValueDeserializer<>() {
            @Override
            public KeyCombination deserialize(JsonParser parser, DeserializationContext context) {
                // Text that is not a key combination makes valueOf throw. The value is then not
                // read, and nothing falls back to a default.
                return KeyCombination.valueOf(parser.getValueAsString());
            }
        });
        return module;
    }
}
