package eu.mimerix.easytranscript3.commons.types;

import com.github.zafarkhaja.semver.Version;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

/**
 * Reads a semantic version from its text, e.g. "3.0.0-BETA.17". Text that is no valid version is
 * reported as a format error of the field.
 */
public class VersionDeserializer extends StdDeserializer<Version> {

    public VersionDeserializer() {
        super(Version.class);
    }

    @Override
    public Version deserialize(JsonParser parser, DeserializationContext context) throws JacksonException {
        String text = parser.getValueAsString();
        try {
            // Parse failures arrive as runtime exceptions. handleWeirdStringValue reports them as
            // an invalid format of the field, or returns a value that a registered problem handler
            // supplies.
            return Version.parse(text);
        } catch (RuntimeException e) {
            return (Version) context.handleWeirdStringValue(Version.class, text, "not a semantic version: %s", e.getMessage());
        }
    }
}
