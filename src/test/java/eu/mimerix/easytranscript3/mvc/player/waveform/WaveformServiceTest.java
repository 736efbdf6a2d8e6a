/*
 * Builds a WaveformService over an FfmpegProvider whose configuration returns an empty ffmpeg
 * path, and moves the service's cache into the per-test temporary folder. It then checks that a
 * generated two-second WAV gives a peak envelope with the expected size and levels and leaves
 * exactly one cache entry. It also checks that a file that is not audio fails with an IOException
 * mentioning ffmpeg's exit.
 */
package eu.mimerix.easytranscript3.mvc.player.waveform;

import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.mvc.player.TestMedia;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * WaveformService decodes media with the ffmpeg found on the PATH.
 */
class WaveformServiceTest {

    @TempDir
    Path dir;
    WaveformService service;

    @BeforeEach
    void setUp() {
        ConfigurationService configurationService = mock(ConfigurationService.class);
        Configuration configuration = mock(Configuration.class);
        when(configurationService.getConfiguration()).thenReturn(configuration);
        // The empty string is the configured ffmpeg path that the provider receives.
        when(configuration.getFfmpegPath()).thenReturn("");
        // The anonymous subclass overrides only cacheDir. Because the instance @TempDir is fresh
        // for each test, every test starts with an empty cache.
        service = new WaveformService(new FfmpegProvider(configurationService)) {
            @Override
            Path cacheDir() {
                return dir.resolve("cache");
            }
        };
    }

    @Test
    void extractsThePeakEnvelopeOfAWav() throws Exception {
        assertThat(service.isDecoderAvailable()).isTrue();

        WaveformData data = service.extract(TestMedia.wav(dir));

        // 2 s at 16 kHz in buckets of 64 samples; the first second is silent, the second a tone.
        assertThat(data.sampleRate()).isEqualTo(16_000);
        float[] peaks = data.peaks();
        // 2 s times 16,000 samples is 32,000 samples, and 32,000 divided by 64 gives 500 peaks.
        assertThat(peaks).hasSize(500);
        // Bucket 100 starts at sample 6,400, which is 0.4 s into the silence. Bucket 400 starts at
        // sample 25,600, which is 1.6 s into the tone.
        assertThat(peaks[100]).isZero();
        assertThat(peaks[400]).isGreaterThan(0.9f);
        // A single extraction leaves a single file in the cache folder.
        assertThat(Files.list(dir.resolve("cache"))).hasSize(1);
    }

    @Test
    void reportsWhatFfmpegCannotDecode() throws Exception {
        // The .wav name with text content means the failure comes from ffmpeg decoding the file
        // rather than from its extension.
        Path notMedia = Files.writeString(dir.resolve("notes.wav"), "not audio");

        assertThatThrownBy(() -> service.extract(notMedia))
                .isInstanceOf(IOException.class)
                .hasMessageContaining("ffmpeg exited");
    }
}
