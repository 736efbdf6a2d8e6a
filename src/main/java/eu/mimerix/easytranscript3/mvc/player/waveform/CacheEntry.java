package eu.mimerix.easytranscript3.mvc.player.waveform;

import java.nio.file.Path;

/**
 * One cached waveform file, paired with the timestamp used to order it for eviction —
 * the file's last-modified time, which {@code touch} refreshes on every cache hit, so
 * reading it doubles as a recency clock.
 */
record CacheEntry(Path path, long lastModified) {}
