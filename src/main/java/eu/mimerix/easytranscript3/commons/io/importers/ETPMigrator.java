package eu.mimerix.easytranscript3.commons.io.importers;

import eu.mimerix.easytranscript3.commons.io.SaveKind;
import eu.mimerix.easytranscript3.commons.io.SaveRequest;
import eu.mimerix.easytranscript3.commons.io.SaveTranscriptService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.transform.TransformerConfigurationException;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Helper for migrating etp files to ett.
 */
@Component
@Lazy
@Slf4j
@RequiredArgsConstructor
public class ETPMigrator {

    /**
     * Service for importing RTF files.
     */
    private final RTFImporter rtfImporter;

    /**
     * Service for saving transcripts.
     */
    private final SaveTranscriptService saveTranscriptService;

    /**
     * Service for transcript operations.
     */
    private final TranscriptService transcriptService;

    /**
     * Properties of the etp file.
     */
    private Properties etpTranscript;

    /**
     * Path of the etp file.
     */
    @Setter
    private Path transcriptPath;

    /**
     * Migrates the etp file to ett.
     *
     * @param transcriptPath The path of the etp file.
     * @return The migrated transcript.
     * @throws IOException If an I/O error occurs.
     */
    public Transcript migrate(Path transcriptPath) throws IOException {
        log.debug("Importing etp transcript ...");
        setTranscriptPath(transcriptPath);
        // The properties are kept in a field because getAbsolutePathOfProperty reads them. This
        // makes the component stateful, so migrations must not overlap.
        etpTranscript = getProperties();
        log.debug("Properties: {}", etpTranscript);
        Transcript transcript = new Transcript();
        // Both the media file and the document must exist, or an IOException is thrown before
        // anything is written.
        Path media = getAbsolutePathOfProperty("media");
        Path document = getAbsolutePathOfProperty("transcript");
        transcript.setMediaLocation(media);
        // The new .ett file goes next to the etp file under the same base name.
        transcript.setTranscriptLocation(transcriptPath.getParent().resolve(getTranscriptName() + ".ett"));
        try {
            // An etp transcript is an RTF document whose timestamps follow this fixed pattern.
            rtfImporter.importTranscript(document, "#HH:mm:ss-S#", transcript);
        } catch (TransformerConfigurationException e) {
            throw new IOException("Could not import transcript.", e);
        }
        // The save blocks, so the file is on disk before the properties are reloaded.
        saveTranscriptService.saveBlocking(new SaveRequest(transcript, transcript.getDocument(), SaveKind.FULL, false));
        transcriptService.reloadTranscriptProperties(transcript);
        return transcript;
    }

    /**
     * Returns the properties of the etp file.
     *
     * @return the properties of the etp file.
     * @throws IOException If an I/O error occurs.
     */
    @NotNull
    private Properties getProperties() throws IOException {
        Properties etpTranscript = new Properties();
        try (FileInputStream in = new FileInputStream(transcriptPath.toFile())) {
            etpTranscript.load(in);
        }
        return etpTranscript;
    }

    /**
     * Returns the absolute path of the property with the specified prefix.
     *
     * @param prefix The prefix of the property.
     * @return The absolute path of the property.
     * @throws IOException If the file does not exist.
     */
    private Path getAbsolutePathOfProperty(String prefix) throws IOException {
        String pathProperty = etpTranscript.getProperty(prefix + "Path");
        String nameProperty = etpTranscript.getProperty(prefix + "Name");
        log.debug("Path property for prefix {}: {}", prefix, pathProperty);
        log.debug("name property for prefix {}: {}", prefix, nameProperty);
        Path path = null;
        // An explicit path property wins. Otherwise the name is resolved inside the "<name>_Data"
        // folder next to the etp file.
        if (StringUtils.isNoneBlank(pathProperty)) {
            path = Path.of(pathProperty);
        } else if (StringUtils.isNoneBlank(nameProperty)) {
            path = transcriptPath.getParent().resolve(getTranscriptName() + "_Data").resolve(nameProperty);
            log.debug("Resolved path: {}", path);
        }
        if (doesFileNotExist(path)) {
            // This message is used for both the media and the transcript document, and also when
            // neither property is set.
            throw new IOException("Could not find media file.");
        }
        return path;
    }

    /**
     * Returns whether the specified file does not exist.
     *
     * @param path The path of the file.
     * @return Whether the specified file does not exist.
     */
    private boolean doesFileNotExist(Path path) {
        return path == null || !path.toFile().exists();
    }

    /**
     * Returns the name of the transcript.
     *
     * @return The name of the transcript.
     */
    private String getTranscriptName() {
        String fileName = transcriptPath.getFileName().toString();
        // Throws when the file name has no dot, because lastIndexOf returns -1.
        return fileName.substring(0, fileName.lastIndexOf("."));
    }
}
