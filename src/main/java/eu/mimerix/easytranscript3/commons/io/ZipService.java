/*
 * Checks, extracts and writes zip archives through zip4j. Extraction first sums the uncompressed
 * sizes the headers declare and counts the entries, refusing an archive over the byte or entry cap
 * before anything is written. Writing builds the archive in a uniquely named temp file beside the
 * destination, then moves it over the target. While the destination looks locked, the move is
 * retried with doubling delays, and the temp file is deleted on any failure. The caps, the attempt
 * count and the directory and move steps sit behind protected methods, so a subclass can change
 * them.
 */
package eu.mimerix.easytranscript3.commons.io;

import eu.mimerix.easytranscript3.Main;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ZipService {

    /**
     * 2 × 1024³ = 2,147,483,648 bytes; the leading 2L makes the product a long, because in int
     * arithmetic 2^31 would overflow to a negative value.
     */
    static final long MAX_UNCOMPRESSED_BYTES = 2L * 1024 * 1024 * 1024;
    static final int MAX_ENTRIES = 10_000;
    /**
     * Counts every try of the move, the first included; with the 100 ms base delay the waits
     * between five attempts are 100, 200, 400 and 800 ms, 1.5 s in all.
     */
    static final int MOVE_MAX_ATTEMPTS = 5;

    /**
     * Only asks zip4j whether the structure is valid and reads no entry data, unlike
     * isReadableZip; an IOException from the try block is logged and answered with false.
     */
    public boolean isZipFile(Path filePath) {
        try (ZipFile zipFile = new ZipFile(filePath.toFile())) {
            return zipFile.isValidZipFile();
        } catch (IOException e) {
            log.warn("Could not read file as a zip file.", e);
            return false;
        }
    }

    /**
     * Stricter than isZipFile: false for null, a non-regular file, an invalid structure or an
     * archive without entries; otherwise every non-directory entry is decompressed in full, so a
     * corrupt entry surfaces as an exception and, like any runtime exception, yields false. Its
     * cost grows with the total uncompressed size.
     */
    public boolean isReadableZip(Path filePath) {
        if (filePath == null || !Files.isRegularFile(filePath)) {
            return false;
        }
        try (ZipFile zipFile = new ZipFile(filePath.toFile())) {
            if (!zipFile.isValidZipFile()) {
                return false;
            }
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders == null || fileHeaders.isEmpty()) {
                return false;
            }
            // One buffer is reused for all entries and its contents are discarded.
            byte[] buffer = new byte[8192];
            for (FileHeader fileHeader : fileHeaders) {
                if (fileHeader.isDirectory()) {
                    continue;
                }
                try (ZipInputStream in = zipFile.getInputStream(fileHeader)) {
                    while (in.read(buffer) != -1) {
                        // drain to force decompression / CRC check
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            log.debug("Zip archive {} is not fully readable.", filePath, e);
            return false;
        }
    }

    /**
     * The safety check reads only the headers and runs before extractAll, so an archive over a cap
     * throws IOException with nothing extracted.
     */
    public void unzipFile(Path zipFilePath, Path destinationPath) throws IOException {
        log.debug("Unzipping file {} to {}...", zipFilePath.getFileName(), destinationPath);
        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile())) {
            validateExtractionSafety(zipFile);
            zipFile.extractAll(destinationPath.toAbsolutePath().toString());
        }
    }

    /**
     * Works on declared sizes, not on the bytes actually produced; a negative size means unknown
     * and rejects the whole archive. The checks run after each header, so with the 2 GiB cap
     * entries of 1.5 GiB and 0.6 GiB fail on the second one. Directory entries count toward the
     * entry limit too.
     */
    private void validateExtractionSafety(ZipFile zipFile) throws IOException {
        long maxBytes = getMaxUncompressedBytes();
        int maxEntries = getMaxEntries();
        long totalDeclaredUncompressed = 0L;
        int entryCount = 0;
        for (FileHeader header : zipFile.getFileHeaders()) {
            long declared = header.getUncompressedSize();
            if (declared < 0) {
                throw new IOException(
                        "Refusing to extract: zip entry '" + header.getFileName() + "' has unknown uncompressed size");
            }
            totalDeclaredUncompressed += declared;
            entryCount++;
            if (totalDeclaredUncompressed > maxBytes) {
                throw new IOException("Refusing to extract: uncompressed payload exceeds " + maxBytes + " bytes ("
                        + (maxBytes >> 30) + " GiB)");
            }
            if (entryCount > maxEntries) {
                throw new IOException("Refusing to extract: archive has more than " + maxEntries + " entries");
            }
        }
    }

    /**
     * Protected so a subclass can lower the cap; both extraction paths read the limits through
     * these getters, not through the constants.
     */
    protected long getMaxUncompressedBytes() {
        return MAX_UNCOMPRESSED_BYTES;
    }

    protected int getMaxEntries() {
        return MAX_ENTRIES;
    }

    /**
     * False for any null argument, a missing entry or a directory entry; IOException when the
     * declared size is unknown or above the byte cap. Only this entry is checked, and the
     * entry-count cap does not apply. destDir and its parents are created just before extraction.
     */
    public boolean extractSingleEntry(Path zipFilePath, String innerPath, Path destDir) throws IOException {
        if (zipFilePath == null || innerPath == null || destDir == null) {
            return false;
        }
        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile())) {
            FileHeader fileHeader = zipFile.getFileHeader(innerPath);
            if (fileHeader == null || fileHeader.isDirectory()) {
                return false;
            }
            long declared = fileHeader.getUncompressedSize();
            if (declared < 0 || declared > getMaxUncompressedBytes()) {
                throw new IOException("Refusing to extract entry '" + innerPath + "': " + "uncompressed size " + declared
                        + " is unknown or exceeds the cap");
            }
            Files.createDirectories(destDir);
            zipFile.extractFile(fileHeader, destDir.toAbsolutePath().toString());
            return true;
        }
    }

    /**
     * Lower-case extensions of already compressed media formats; files with them are stored rather
     * than compressed.
     */
    private static final Set<String> ALREADY_COMPRESSED_EXTENSIONS = Set.of("mp3", "m4a", "m4b",
            "aac", "mp4", "m4v", "mov", "ogg", "oga", "opus", "webm", "mkv", "flac", "wma", "avi", "3gp", "3gpp",
            "amr");

    /**
     * Compares the text after the last dot, lower-cased with Locale.ROOT: "Talk.MP3" gives "mp3"
     * and is stored, while "notes" or "notes." gives "" and keeps zip4j's default parameters.
     */
    private static ZipParameters zipParametersFor(File file) {
        ZipParameters parameters = new ZipParameters();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (ALREADY_COMPRESSED_EXTENSIONS.contains(extension)) {
            parameters.setCompressionMethod(CompressionMethod.STORE);
            return parameters;
        }
        return parameters;
    }

    /**
     * The temp name is the destination's name plus ".tmp-" and a random UUID, in the same
     * directory, so the final move stays inside one directory and the target is replaced only once
     * the archive is complete.
     */
    public void zipFiles(List<File> filesToZip, File destFile) throws IOException {
        log.debug("Zipping files to {}...", destFile);
        Path destPath = destFile.toPath();
        // The null fallback covers an absolute destination path that has no parent.
        Path destDirectory = destPath.toAbsolutePath().getParent();
        if (destDirectory == null) {
            destDirectory = Path.of(".");
        }
        Path tempPath;
        // AccessDeniedException passes through unchanged, FileAlreadyExistsException is swallowed
        // and zipping goes on, and any other IOException becomes
        // ETDestinationUnavailableException.
        try {
            createDirectories(destDirectory);
        } catch (FileAlreadyExistsException e) {
            // destDirectory already exists.
        } catch (AccessDeniedException e) {
            throw e;
        } catch (IOException e) {
            throw new ETDestinationUnavailableException("Save location is not reachable: " + destDirectory, e);
        }
        tempPath = destDirectory.resolve(destPath.getFileName() + ".tmp-" + UUID.randomUUID());
        try {
            try (ZipFile zipFile = new ZipFile(tempPath.toFile())) {
                for (File fileToZip : filesToZip) {
                    zipFile.addFile(fileToZip, zipParametersFor(fileToZip));
                }
            }
            moveIntoPlaceWithRetry(tempPath, destPath);
        } catch (FileAlreadyExistsException e) {
            log.error("Attempted to zip files, but failed as destination is not writable.", e);
            deleteTmpQuietly(tempPath);
            throw new ETReplaceExistingFailedException();
        } catch (NoSuchFileException e) {
            log.error("Could not move zip file to destination.");
            deleteTmpQuietly(tempPath);
            throw e;
        } catch (IOException | RuntimeException e) {
            deleteTmpQuietly(tempPath);
            throw e;
        }
    }

    /**
     * Only failures that isTransientLock accepts are retried; others propagate at once. The wait
     * is base × 2^(attempt−1), 100, 200, 400, 800 ms by default. After the last attempt fails,
     * ETDestinationLockedException wraps that error. An interrupt during a wait restores the
     * interrupt flag and rethrows the lock error with no further tries.
     */
    private void moveIntoPlaceWithRetry(Path tempPath, Path destPath) throws IOException {
        int maxAttempts = getMoveMaxAttempts();
        long baseDelayMs = MOVE_RETRY_BASE_DELAY_MS;
        int attempt = 1;
        while (true) {
            try {
                moveIntoPlace(tempPath, destPath);
                return;
            } catch (FileSystemException e) {
                if (!isTransientLock(e)) {
                    throw e;
                }
                if (attempt >= maxAttempts) {
                    throw new ETDestinationLockedException(
                            "Destination " + destPath + " is still locked by another program after " + maxAttempts
                                    + " attempts.",
                            e);
                }
                long delayMs = baseDelayMs * (1L << (attempt - 1));
                log.warn("Destination {} is locked by another process (attempt {}/{}); retrying in {} ms. "
                        + "Likely a cloud-sync client or AV scanner holding it open.", destPath, attempt, maxAttempts,
                        delayMs);
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
                attempt++;
            }
        }
    }

    /**
     * Wait before the second attempt; each later wait doubles it. Unlike the attempt count, it
     * cannot be overridden.
     */
    static final long MOVE_RETRY_BASE_DELAY_MS = 100L;

    protected void createDirectories(Path dir) throws IOException {
        Files.createDirectories(dir);
    }

    /**
     * Tries an atomic replace first and falls back to a plain replace only when the file system
     * cannot move atomically; other failures propagate to the retry loop.
     */
    protected void moveIntoPlace(Path tempPath, Path destPath) throws IOException {
        try {
            Files.move(tempPath, destPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            log.warn("Atomic move not supported for {} → {}; falling back to non-atomic replace.", tempPath, destPath);
            Files.move(tempPath, destPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Matches only FileSystemException of exactly that class, not subclasses such as
     * NoSuchFileException or FileAlreadyExistsException, plus AccessDeniedException.
     */
    private static boolean isTransientLock(FileSystemException e) {
        return (e.getClass() == FileSystemException.class) || (e instanceof AccessDeniedException);
    }

    /**
     * Returns MOVE_MAX_ATTEMPTS. It is overridable, so a subclass can shorten the retry loop.
     */
    protected int getMoveMaxAttempts() {
        return MOVE_MAX_ATTEMPTS;
    }

    /**
     * Cleanup errors are dropped so they cannot replace the exception the caller is about to
     * rethrow.
     */
    private static void deleteTmpQuietly(Path tempPath) {
        try {
            Files.deleteIfExists(tempPath);
        } catch (IOException ignore) {
        }
    }

    /**
     * Delegates to Main's static temp-directory lookup; protected so a subclass can redirect it.
     */
    protected Path getTempDir() {
        return Main.getEasytranscriptTempDirectory();
    }

}
