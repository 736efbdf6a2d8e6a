package eu.mimerix.easytranscript3.mvc.player;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ListResourceBundle;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;


import org.apache.commons.lang3.SystemUtils;

import uk.co.caprica.vlcj.binding.lib.LibC;

/**
 * Media support for the player tests.
 */
public final class TestMedia {

    /**
     * 16-bit mono makes 32000 bytes per second; 2 s is 64000 bytes of PCM.
     */
    public static final int SAMPLE_RATE = 16_000;

    private TestMedia() {
    }

    /**
     * Writes a 2 s mono WAV: 1 s of silence, then 1 s of a 440 Hz tone at half amplitude.
     */
    public static Path wav(Path dir) throws IOException {
        return wav(dir, 2);
    }

    /**
     * Writes a mono WAV of the given length: 1 s of silence, then a 440 Hz tone at half amplitude.
     */
    public static Path wav(Path dir, int seconds) throws IOException {
        // Two bytes per sample, all zero at first; the zeros left before the loop are the silent
        // first second.
        byte[] pcm = new byte[SAMPLE_RATE * 2 * seconds];
        for (int i = SAMPLE_RATE; i < SAMPLE_RATE * seconds; i++) {
            // Amplitude 16000 out of a 16-bit maximum of 32767, about half.
            short sample = (short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 16_000);
            // Low byte first, to match the little-endian format below.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        Path wav = dir.resolve("tone.wav");
        // The length is in frames, one 2-byte frame per sample in mono.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, (long) SAMPLE_RATE * seconds),
                AudioFileFormat.Type.WAVE, wav.toFile());
        return wav;
    }

    /** The labels the players' file choosers ask for. */
    public static ListResourceBundle bundle() {
        return new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {
                        {"createTranscriptScreen.filePickerAudioFiles", "Audio"},
                        {"createTranscriptScreen.filePickerVideoFiles", "Video"},
                        {"createTranscriptScreen.filePickerMediaFiles", "Media"},
                        {"problems.mediaFileNotFound", "Media file not found"},
                        {"problems.FXnotSupported", "Cannot play"}};
            }
        };
    }

    /**
     * Without a sound card JavaFX media cannot create a player, so ALSA is given a null default
     * device (it discards the audio, so playback runs to the end at once).
     */
    public static void useNullAudioWithoutSoundCard(Path dir) throws IOException {
        // Only on Linux without /dev/snd; on other systems nothing changes.
        if (SystemUtils.IS_OS_LINUX && !Files.exists(Path.of("/dev/snd"))) {
            Path conf = Files.writeString(dir.resolve("asound.conf"), "pcm.!default { type null }\n");
            // Set in the native environment of this process (1 overwrites an old value), so that
            // ALSA loaded later in the JVM reads it.
            LibC.INSTANCE.setenv("ALSA_CONFIG_PATH", conf.toString(), 1);
        }
    }
}
