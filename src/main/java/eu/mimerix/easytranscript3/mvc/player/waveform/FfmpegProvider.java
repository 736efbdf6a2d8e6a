package eu.mimerix.easytranscript3.mvc.player.waveform;

import eu.mimerix.easytranscript3.service.ConfigurationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Component;

/**
 * Locates the FFmpeg binary: the path set in the configuration if there is one, otherwise the
 * first {@code ffmpeg} on the {@code PATH}.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class FfmpegProvider {

    private final ConfigurationService configurationService;

    /**
     * @return {@code true} if an FFmpeg binary was found
     */
    public boolean isAvailable() {
        return find() != null;
    }

    /**
     * @return the path of the FFmpeg binary
     * @throws IOException if no FFmpeg binary was found
     */
    public String resolve() throws IOException {
        Path ffmpeg = find();
        if (ffmpeg == null) {
            throw new IOException("ffmpeg was not found");
        }
        return ffmpeg.toString();
    }

    /**
     * The configured path wins when it names an executable file. Otherwise the PATH is searched in
     * order, and null means neither gave one. Both callers run the whole search again, so a
     * changed configuration applies to the next call.
     */
    private Path find() {
        String configured = configurationService.getConfiguration().getFfmpegPath();
        if (configured != null && !configured.isBlank()) {
            Path path = Path.of(configured);
            // Files.isExecutable is also true for searchable directories, so a directory named
            // like the binary must be rejected.
            if (Files.isExecutable(path) && !Files.isDirectory(path)) {
                return path;
            }
            log.warn("Configured ffmpeg path {} is not executable, searching the PATH.", configured);
        }
        // The PATH lookup here checks exact file names, so on Windows the extension has to be part
        // of the name.
        String executable = SystemUtils.IS_OS_WINDOWS ? "ffmpeg.exe" : "ffmpeg";
        String searchPath = System.getenv("PATH");
        if (searchPath == null) {
            return null;
        }
        for (String dir : searchPath.split(File.pathSeparator)) {
            // An empty PATH entry would make Path.of resolve the bare name against the working
            // directory, so the current directory is never searched.
            if (dir.isBlank()) {
                continue;
            }
            Path candidate = Path.of(dir, executable);
            if (Files.isExecutable(candidate) && !Files.isDirectory(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
