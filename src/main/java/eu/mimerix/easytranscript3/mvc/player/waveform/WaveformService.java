package eu.mimerix.easytranscript3.mvc.player.waveform;

import eu.mimerix.easytranscript3.commons.types.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Extracts a waveform ({@link WaveformData}) from a media file by shelling out
 * to FFmpeg.
 *
 * <p>The FFmpeg binary's presence is the whole readiness check; its location is
 * resolved by {@link FfmpegProvider}.</p>
 *
 * <p>No audio format is decoded in Java. FFmpeg demuxes and decodes every accepted
 * format, so one decode path covers them all.</p>
 *
 * <p>The raw PCM is <b>streamed</b> straight from FFmpeg's stdout and folded
 * into a fixed-size peak envelope on the fly (see {@link Envelope}), so memory
 * stays constant regardless of how long the source file is.</p>
 *
 * <p>All work except {@link #isDecoderAvailable()} returns a {@link WaveformData}
 * or throws. Call it from a background thread.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class WaveformService {

    /** Resolves the FFmpeg binary — the only decoder. */
    private final FfmpegProvider ffmpegProvider;

    /** Sample rate FFmpeg resamples to. Low enough to decode fast, plenty for an envelope. */
    private static final int TARGET_SAMPLE_RATE = 16_000;

    /** Peak buckets kept for the whole file — the rendered waveform's resolution. */
    private static final int MAX_BUCKETS = 2_000;

    /** Mono samples folded into each bucket initially; doubles as the envelope compacts. */
    private static final int INITIAL_SAMPLES_PER_BUCKET = TARGET_SAMPLE_RATE / 250; // 250 buckets/sec
    // Whole-decode deadline, bounded so FFmpeg wedged on a damaged file cannot block
    // the extraction indefinitely.
    private static final long PROCESS_TIMEOUT_SECONDS = 600L;
    private static final long WATCHDOG_POLL_MILLIS = 150L;

    /** Cap on retained FFmpeg stderr, which is only surfaced on a non-zero exit. */
    private static final int STDERR_CAPTURE_LIMIT = 8 * 1024;

    /** On-disk cache entry format. Bump to invalidate it after an envelope change. */
    private static final int CACHE_VERSION = 1;

    /** How much of the media head is folded into the cache key. */
    private static final int CACHE_KEY_PREFIX_BYTES = 256 * 1024;

    /**
     * Maximum number of extracted envelopes kept on disk. An entry is at most
     * {@code MAX_BUCKETS} float peaks plus a 12-byte header (~8 KB), so 500 entries cap at
     * roughly 4 MB. Least-recently-used entries are evicted past this bound so the cache
     * does not grow without limit.
     */
    private static final int MAX_CACHE_ENTRIES = 500;

    /** @return {@code true} once the FFmpeg binary has been located. */
    public boolean isDecoderAvailable() {
        return ffmpegProvider.isAvailable();
    }

    /**
     * Decodes {@code media} into a peak-envelope {@link WaveformData}, served from
     * the on-disk cache when an identical file was decoded before.
     *
     * @param media path to an audio or video file (anything FFmpeg can demux)
     * @return the waveform, downsampled to at most {@link #MAX_BUCKETS} peaks
     * @throws IOException if the file cannot be read or FFmpeg fails
     * @throws InterruptedException if the calling task is interrupted
     */
    public WaveformData extract(Path media) throws IOException, InterruptedException {
        // A directory or a missing file is rejected here, before any cache key is computed or
        // FFmpeg is started.
        if (media == null || !Files.isRegularFile(media)) {
            throw new IOException("Media file not found: " + media);
        }
        Path cacheFile = cacheFileFor(media);
        if (cacheFile != null) {
            WaveformData cached = readCache(cacheFile);
            if (cached != null) {
                // The hit is bumped to the newest mtime so that LRU eviction keeps it.
                touch(cacheFile);
                log.debug("Waveform cache hit for {}", media.getFileName());
                return cached;
            }
        }
        WaveformData data = decode(media);
        if (cacheFile != null) {
            // A decode failure throws before this point, so only complete envelopes are ever
            // cached.
            writeCache(cacheFile, data);
            // Eviction runs after the write, so the new entry counts toward the limit; its fresh
            // mtime keeps it out of the oldest group.
            enforceCacheLimit(cacheFile.getParent());
        }
        return data;
    }

    /** Runs FFmpeg and streams its PCM stdout into a fixed-size peak envelope. */
    private WaveformData decode(Path media) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(
                ffmpegProvider.resolve(),
                "-v", "error",                // errors only on stderr; statistics stay off
                "-i", media.toString(),
                "-vn",                        // drop the video stream from a video container
                "-ac", "1",                   // downmix to mono
                "-ar", Integer.toString(TARGET_SAMPLE_RATE),
                "-f", "s16le",                // raw signed 16-bit little-endian PCM
                "-acodec", "pcm_s16le",
                "pipe:1");
        pb.redirectErrorStream(false);
        log.debug("Extracting waveform from {} via '{}'", media.getFileName(), pb.command().get(0));

        Process process = pb.start();
        // FFmpeg only writes stderr on failure; drain it on a daemon thread so a full
        // pipe buffer cannot stall it while we read stdout, and keep a bounded copy to
        // turn an opaque exit code into a real diagnosis.
        StringBuilder stderr = new StringBuilder();
        Thread stderrDrain = startStderrDrain(process, stderr);
        AtomicBoolean decodeTimedOut = new AtomicBoolean(false);
        // The deadline starts at launch, so the whole streaming read counts toward
        // PROCESS_TIMEOUT_SECONDS.
        Thread watchdog = startWatchdog(process, Thread.currentThread(), decodeTimedOut);
        try {
            Envelope envelope = new Envelope();
            try (InputStream in = new BufferedInputStream(process.getInputStream(), 64 * 1024)) {
                byte[] buf = new byte[64 * 1024];
                int carry = -1; // a dangling low byte held back when a read splits a sample
                int read;
                while ((read = in.read(buf)) != -1) {
                    // Checked once per buffer, which also clears the flag; an interrupt from the
                    // caller or from cancellation ends the loop within one read.
                    if (Thread.interrupted()) {
                        throw new InterruptedException("waveform extraction cancelled");
                    }
                    int i = 0;
                    if (carry != -1 && read > 0) {
                        // The carried byte is the low half and buf[0] the high half of a
                        // little-endian sample split across two reads; the mask stops sign
                        // extension of the low byte from clobbering the high bits.
                        short sample = (short) ((buf[0] << 8) | (carry & 0xFF));
                        envelope.add(Math.abs(sample) / 32768f);
                        i = 1;
                        carry = -1;
                    }
                    for (; i + 1 < read; i += 2) {
                        // Little-endian: buf[i] is the low byte, masked to 0..255, and buf[i + 1]
                        // supplies the sign. Bytes 0x00, 0x80 give -32768, whose absolute value
                        // divided by 32768 is exactly 1.0.
                        short sample = (short) ((buf[i + 1] << 8) | (buf[i] & 0xFF));
                        envelope.add(Math.abs(sample) / 32768f);
                    }
                    // An odd count leaves one byte over; it is kept as carry so later samples stay
                    // aligned on two-byte boundaries.
                    if (i < read) {
                        carry = buf[i] & 0xFF;
                    }
                }
            }
            // A watchdog kill also ends stdout with EOF; report it as a timeout rather
            // than as a clean end of stream.
            if (decodeTimedOut.get()) {
                throw new IOException("ffmpeg timed out decoding " + media.getFileName());
            }
            // The watchdog has already used up most of the deadline, so in practice this waits
            // only for a child that outlives its stdout.
            if (!process.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Backstop for a child that closed stdout but never exits.
                throw new IOException("ffmpeg timed out decoding " + media.getFileName());
            }
            int exit = process.exitValue();
            if (exit != 0) {
                // The short join gives the drain thread time to append FFmpeg's final error lines
                // before the message is built.
                stderrDrain.join(1_000);
                String tail = stderr.toString().strip();
                throw new IOException("ffmpeg exited " + exit + " for " + media.getFileName()
                        + (tail.isEmpty() ? "" : ": " + tail));
            }

            float[] peaks = envelope.finish();
            log.info("Extracted waveform for {}: {} buckets", media.getFileName(), peaks.length);
            return new WaveformData(peaks, TARGET_SAMPLE_RATE);
        } finally {
            // Stop the watchdog before teardown so it cannot flag a deliberate
            // destroyForcibly() below as a timeout.
            watchdog.interrupt();
            // Runs on every path, including success, where the child has already exited and this
            // has no effect.
            process.destroyForcibly();
        }
    }

    /**
     * @return the cache file for {@code media}, or {@code null} when the cache directory
     *         cannot be prepared — the cache is optional, so a failure degrades to an
     *         uncached decode rather than failing it.
     */
    private Path cacheFileFor(Path media) {
        try {
            Path dir = cacheDir();
            Files.createDirectories(dir);
            return dir.resolve(cacheKey(media) + ".wfm");
        } catch (IOException e) {
            log.debug("Waveform cache unavailable for {}: {}", media.getFileName(), e.toString());
            return null;
        }
    }

    /** @return the directory holding cached envelopes, under the app data root */
    Path cacheDir() {
        return Path.of(Configuration.ET_HOME, "cache", "waveform");
    }

    /**
     * Cache identity of {@code media}: the byte length plus the first
     * {@link #CACHE_KEY_PREFIX_BYTES}. Hashing a prefix instead of the whole file
     * keeps a cache miss cheap even for a long source, while the length term
     * disambiguates distinct files that share the same prefix.
     */
    private String cacheKey(Path media) throws IOException {
        MessageDigest digest = DigestUtils.getSha256Digest();
        // The length is hashed as decimal text ahead of the prefix, so two files that share their
        // first 256 KB but differ in size get different keys.
        digest.update(Long.toString(Files.size(media)).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new BufferedInputStream(Files.newInputStream(media))) {
            byte[] buf = new byte[64 * 1024];
            int hashed = 0;
            int read;
            // The loop stops at the first read that crosses the limit, so up to one buffer beyond
            // CACHE_KEY_PREFIX_BYTES may be hashed; this is still deterministic for a given file.
            while (hashed < CACHE_KEY_PREFIX_BYTES && (read = in.read(buf)) != -1) {
                digest.update(buf, 0, read);
                hashed += read;
            }
        }
        return Hex.encodeHexString(digest.digest());
    }

    /**
     * @return the cached envelope, or {@code null} on a miss, a version/format mismatch,
     *         or any read error — a corrupt entry is treated as a miss, never a failure.
     */
    private WaveformData readCache(Path cacheFile) {
        if (!Files.isRegularFile(cacheFile)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(cacheFile)))) {
            // An entry written with another CACHE_VERSION is a miss and is overwritten by the next
            // writeCache.
            if (in.readInt() != CACHE_VERSION) {
                return null;
            }
            int sampleRate = in.readInt();
            int count = in.readInt();
            // count is bounded too, not only non-negativity: a corrupt header that passes
            // the version gate must not drive a huge `new float[count]` (which would bypass
            // the catch below and surface an OutOfMemoryError). The envelope never holds more
            // than MAX_BUCKETS peaks, so anything larger is a corrupt entry, not real data.
            if (count < 0 || count > MAX_BUCKETS) {
                return null;
            }
            float[] peaks = new float[count];
            for (int i = 0; i < count; i++) {
                peaks[i] = in.readFloat();
            }
            return new WaveformData(peaks, sampleRate);
        } catch (IOException e) {
            log.debug("Could not read waveform cache {}: {}", cacheFile, e.toString());
            return null;
        }
    }

    /** Persists {@code data}; best-effort — a write failure only loses the cache, not the result. */
    private void writeCache(Path cacheFile, WaveformData data) {
        // newOutputStream truncates any existing entry, so a corrupt or stale file is replaced. A
        // write cut short leaves a truncated file, which readCache then reads as a miss.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(cacheFile)))) {
            out.writeInt(CACHE_VERSION);
            out.writeInt(data.sampleRate());
            out.writeInt(data.peaks().length);
            for (float peak : data.peaks()) {
                out.writeFloat(peak);
            }
        } catch (IOException e) {
            log.warn("Could not write waveform cache {}", cacheFile, e);
        }
    }

    /** Marks {@code cacheFile} most-recently-used so a hit is not the first eviction victim. */
    private void touch(Path cacheFile) {
        try {
            Files.setLastModifiedTime(cacheFile, FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException e) {
            log.trace("Could not touch waveform cache {}: {}", cacheFile, e.toString());
        }
    }

    /**
     * Evicts least-recently-used envelopes so the cache holds at most {@link #MAX_CACHE_ENTRIES}.
     * Recency is the file mtime, which {@link #writeCache} sets on a miss and {@link #touch} bumps on
     * every hit, so eviction drops the entries nothing has used the longest. Best-effort like the rest
     * of the cache: a listing or delete failure only leaves a stray entry for a later pass, never
     * affecting the returned waveform.
     */
    void enforceCacheLimit(Path dir) {
        if (dir == null) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.wfm")) {
            List<CacheEntry> entries = new ArrayList<>();
            stream.forEach(p -> entries.add(new CacheEntry(p, lastModifiedMillis(p))));
            // Eviction starts only past the limit, and then removes just the surplus, not a fixed
            // batch.
            if (entries.size() <= MAX_CACHE_ENTRIES) {
                return;
            }
            entries.sort(Comparator.comparingLong(CacheEntry::lastModified)); // oldest first
            int toEvict = entries.size() - MAX_CACHE_ENTRIES;
            for (int i = 0; i < toEvict; i++) {
                Path victim = entries.get(i).path();
                try {
                    Files.deleteIfExists(victim);
                } catch (IOException e) {
                    log.debug("Could not evict waveform cache entry {}: {}", victim, e.toString());
                }
            }
            log.debug("Evicted {} waveform cache entries (limit {})", toEvict, MAX_CACHE_ENTRIES);
        } catch (IOException e) {
            log.debug("Could not enforce waveform cache limit in {}: {}", dir, e.toString());
        }
    }

    /** @return the file's last-modified time in millis, or 0 if it cannot be read. */
    private static long lastModifiedMillis(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return 0L; // an unreadable entry sorts as oldest and is evicted first
        }
    }

    /** Drains FFmpeg's stderr into {@code sink} so the process never blocks on a full pipe. */
    private Thread startStderrDrain(Process process, StringBuilder sink) {
        Thread t = new Thread(() -> {
            try (InputStream err = process.getErrorStream()) {
                byte[] b = new byte[4 * 1024];
                int n;
                while ((n = err.read(b)) != -1) {
                    // Keep only a bounded prefix; later output is drained and dropped.
                    if (sink.length() < STDERR_CAPTURE_LIMIT) {
                        // The check is made before appending, so the copy may exceed the limit by
                        // up to one 4 KB chunk. A multi-byte character split across chunks decodes
                        // as replacement characters.
                        sink.append(new String(b, 0, n, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException ignored) {
                // Best-effort: a failed drain still lets the exit code speak.
            }
        }, "waveform-ffmpeg-stderr");
        t.setDaemon(true); // must never keep the JVM alive
        t.start();
        return t;
    }

    /**
     * Starts a daemon that destroys a wedged decode, since the parent's read loop cannot
     * return on its own when FFmpeg hangs with stdout open. Setting {@code timedOut} lets the
     * parent raise a real error instead of treating the resulting EOF as a clean end of stream.
     */
    private Thread startWatchdog(Process process, Thread worker, AtomicBoolean timedOut) {
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(PROCESS_TIMEOUT_SECONDS);
        Thread t = new Thread(() -> {
            try {
                // The cancel check reads the worker's interrupt flag without clearing it, so the
                // read loop still sees the same interrupt.
                watchDecode(process, worker::isInterrupted, deadlineNanos, timedOut, WATCHDOG_POLL_MILLIS);
            } catch (InterruptedException ignored) {
                // Clean stop: the parent interrupted us after a normal teardown.
            }
        }, "waveform-ffmpeg-watchdog");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Blocks until {@code process} exits, {@code cancelled} reports true (the process is then
     * destroyed), or the deadline passes — in which case {@code timedOut} is set and the
     * process destroyed. An interruption propagates so the daemon dies quietly.
     */
    static void watchDecode(Process process, BooleanSupplier cancelled, long deadlineNanos,
                            AtomicBoolean timedOut, long pollMillis) throws InterruptedException {
        // Poll so that both cancellation and the deadline are noticed.
        while (process.isAlive()) {
            if (cancelled.getAsBoolean()) {
                process.destroyForcibly(); // cancel fast, without waiting out the deadline
                return;
            }
            // Subtracting and comparing the difference with zero, rather than comparing the two
            // times directly, stays correct if nanoTime wraps around.
            if (System.nanoTime() - deadlineNanos >= 0) {
                timedOut.set(true);
                process.destroyForcibly();
                return;
            }
            Thread.sleep(pollMillis);
        }
    }

    /**
     * Folds peaks into a fixed-size envelope. Starts at a fine resolution and, once
     * {@link #MAX_BUCKETS} is reached, pairwise-merges in place and doubles the samples
     * folded per bucket — so output never exceeds {@link #MAX_BUCKETS} and memory stays
     * constant for any length of input. Peak hold across a merge preserves transients.
     */
    private static final class Envelope {
        private final float[] buckets = new float[MAX_BUCKETS];
        private int count = 0;
        private long samplesPerBucket = INITIAL_SAMPLES_PER_BUCKET;
        private long samplesInCurrent = 0;
        private float currentMax = 0f;

        void add(float magnitude) {
            if (magnitude > currentMax) {
                currentMax = magnitude;
            }
            samplesInCurrent++;
            if (samplesInCurrent >= samplesPerBucket) {
                buckets[count++] = currentMax;
                currentMax = 0f;
                samplesInCurrent = 0;
                // Reaching MAX_BUCKETS halves the buckets by pairwise max and doubles
                // samplesPerBucket, so count drops to 1000 and each bucket then covers twice the
                // time. Starting at 64 samples (4 ms at 16 kHz), one minute gives 15000 buckets'
                // worth, so three halvings bring it to 512 samples per bucket.
                if (count == MAX_BUCKETS) {
                    for (int j = 0; j < count / 2; j++) {
                        buckets[j] = Math.max(buckets[2 * j], buckets[2 * j + 1]);
                    }
                    count /= 2;
                    samplesPerBucket *= 2;
                }
            }
        }

        /** Flushes the trailing partial bucket and normalizes to a 1.0 peak. */
        float[] finish() {
            // The count < MAX_BUCKETS check is a guard only, since add() halves count right after
            // it reaches the cap. A partial bucket is kept even though it covers fewer samples
            // than the others.
            if (samplesInCurrent > 0 && count < MAX_BUCKETS) {
                buckets[count++] = currentMax;
            }
            // Only the filled buckets are copied, so empty or silent input yields an empty or
            // all-zero array rather than MAX_BUCKETS zeros.
            float[] result = Arrays.copyOf(buckets, count);
            normalize(result);
            return result;
        }

        /** Scales {@code values} so its maximum is 1.0. */
        private void normalize(float[] values) {
            float max = 0f;
            for (float v : values) {
                if (v > max) {
                    max = v;
                }
            }
            // All-silent input keeps its zeros; dividing by a max of zero would turn every value
            // into NaN.
            if (max > 0f) {
                for (int i = 0; i < values.length; i++) {
                    values[i] /= max;
                }
            }
        }
    }
}
