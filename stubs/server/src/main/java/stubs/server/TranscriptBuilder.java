// Stand-in server, not the real services (see stubs/server/README.md).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tools.jackson.databind.json.JsonMapper;

/**
 * Stand-in server (not the real services): builds the result of an automatic transcription job
 * without any speech recognition. The transcript (.ett: a zip of {@code properties.json} and
 * {@code document.xml}) has one paragraph per speaker, ordered by start: the speaker, a timestamp
 * at the speaker's start offset, a line naming the uploaded file and its size, and a timestamp at
 * its end. The length is the media duration the program sent, else derived from the file size
 * (at 128 kbit/s).
 */
final class TranscriptBuilder {

    /** Bytes per second assumed for a file whose duration the program did not send. */
    static final long BYTES_PER_SECOND = 16_000;
    /** The engine key written into the transcript: no real engine was involved. */
    static final String ENGINE = "stand-in";

    private TranscriptBuilder() {
    }

    /** A received media file. */
    record Upload(String fileName, long size) {
    }

    /**
     * @param version the version written into the transcript when the job carries none
     */
    static byte[] build(TranscriptionStandIn.Project project, Map<String, Upload> uploads, String version) {
        List<TranscriptionStandIn.Project.Person> persons = new ArrayList<>(project.persons());
        persons.sort(Comparator.comparingLong(TranscriptionStandIn.Project.Person::startOffset));

        StringBuilder document = new StringBuilder("<StyledDocument>");
        List<Map<String, String>> speakers = new ArrayList<>();
        for (TranscriptionStandIn.Project.Person person : persons) {
            Upload upload = uploads.get(person.uuid());
            long start = person.startOffset();
            long length = person.duration() != null ? person.duration() : upload.size() * 1000 / BYTES_PER_SECOND;
            document.append("<Paragraph>")
                    .append("<Speaker uuid=\"").append(escape(person.uuid())).append("\"/>")
                    .append("<Timestamp ms=\"").append(start).append("\"/>")
                    .append("<StyledText onset=\"").append(start).append("\">")
                    .append(escape("[Stand-in, no speech recognition] %s, %d bytes".formatted(upload.fileName(), upload.size())))
                    .append("</StyledText>")
                    .append("<Timestamp ms=\"").append(start + length).append("\"/>")
                    .append("</Paragraph>");
            Map<String, String> speaker = new LinkedHashMap<>();
            speaker.put("text", person.name());
            speaker.put("uuid", person.uuid());
            speakers.add(speaker);
        }
        document.append("</StyledDocument>");

        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("usedETVersion", project.usedETVersion() != null ? project.usedETVersion() : version);
        properties.put("language", project.language());
        properties.put("uuid", UUID.randomUUID().toString());
        properties.put("description", "Stand-in transcript (no speech recognition)");
        properties.put("speakers", speakers);
        properties.put("automaticTranscription", Map.of("asrEngine", ENGINE));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("properties.json"));
            out.write(JsonMapper.shared().writeValueAsBytes(properties));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("document.xml"));
            out.write(document.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return zip.toByteArray();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
