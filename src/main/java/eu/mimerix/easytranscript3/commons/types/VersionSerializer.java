/*
 * Writes a Version as a JSON string in its toString form, which VersionDeserializer reads back
 * through Version.parse.
 */
package eu.mimerix.easytranscript3.commons.types;

import com.github.zafarkhaja.semver.Version;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Writes a semantic version as its text, e.g. "3.0.0-BETA.17".
 */
public class VersionSerializer extends StdSerializer<Version> {

    /**
     * Passing Version.class tells Jackson which type this serializer handles.
     */
    public VersionSerializer() {
        super(Version.class);
    }

    @Override
    public void serialize(Version version, JsonGenerator generator, SerializationContext context) throws JacksonException {
        generator.writeString(version.toString());
    }
}
