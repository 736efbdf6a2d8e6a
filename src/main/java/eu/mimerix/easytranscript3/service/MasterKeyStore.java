package eu.mimerix.easytranscript3.service;

import com.github.javakeyring.BackendNotSupportedException;
import com.github.javakeyring.Keyring;
import com.github.javakeyring.PasswordAccessException;

import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.types.Configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MasterKeyStore implements MasterKeyProvider {

	static final String KEYRING_SERVICE_NAME = "easytranscript3";

	static final String KEYRING_ACCOUNT_MASTER_KEY = "MasterKey";

	static final String MASTER_KEY_FILE_NAME = ".master.key";

	@Value("${easytranscript.security.master-key.store:auto}")
	private String storeMode = "auto";

	private final SecureRandom secureRandom = new SecureRandom();

	/** Lazily loaded or generated; guarded by {@code this}. {@code null} until first {@link #masterKey()}. */
	private volatile byte[] cached;

	@Override
	public byte[] masterKey() {
		// This is double-checked locking. The volatile read lets callers skip the lock once the
		// key is cached. Clones are returned so no caller can alter the cached key.
		byte[] current = this.cached;
		if (current != null) {
			return current.clone();
		}
		synchronized (this) {
			if (this.cached == null) {
				this.cached = loadOrCreate();
			}
			return this.cached.clone();
		}
	}

	private byte[] loadOrCreate() {
		boolean keyringUnavailable = false;
		if (useKeyring()) {
			KeyringRead read = readFromKeyring();
			if (read.key() != null) {
				return read.key();
			}
			keyringUnavailable = read.unavailable();
		}
		// The file is read even when the keyring is in use. An earlier run may have fallen back to
		// the file when the keyring failed or refused the write.
		byte[] key = readFromFile();
		if (key != null) {
			return key;
		}

		// No stored key anywhere: generate a new one and persist it.
		key = new byte[MASTER_KEY_BYTES];
		this.secureRandom.nextBytes(key);
		// Write to the keyring only if it was usable (merely empty); if it was present but
		// refused the read, fall back to the owner-only file instead.
		boolean stored = useKeyring() && !keyringUnavailable && writeToKeyring(key);
		if (!stored) {
			writeToFile(key);
		}
		log.info("Generated new per-installation master key (stored in {}{}).", stored ? "keyring" : "file",
				keyringUnavailable ? "; keyring was unavailable" : "");
		return key;
	}

	/** Resolves the effective store: honours the explicit override, else uses the keyring except on macOS. */
	boolean useKeyring() {
		return switch (this.storeMode == null ? "auto" : this.storeMode.toLowerCase(Locale.ROOT)) {
			case "keyring" -> true;
			case "file" -> false;
			// With "auto" or any unrecognised value, the keyring is used on every OS whose name
			// does not contain "mac".
			default -> !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
		};
	}

	/** What an attempted keyring read produced. */
	private record KeyringRead(byte[] key, boolean unavailable) {
		static final KeyringRead ABSENT = new KeyringRead(null, false);
		static final KeyringRead UNAVAILABLE = new KeyringRead(null, true);
	}

	private KeyringRead readFromKeyring() {
		// try-with-resources closes the keyring handle whether or not the read succeeds.
		try (Keyring keyring = Keyring.create()) {
			String b64 = keyring.getPassword(KEYRING_SERVICE_NAME, KEYRING_ACCOUNT_MASTER_KEY);
			byte[] key = decode(b64, "keyring");
			return key != null ? new KeyringRead(key, false) : KeyringRead.ABSENT;
		} catch (BackendNotSupportedException e) {
			// An unsupported backend counts as absent. The later keyring write will hit the same
			// exception and return false, so the key still ends up in the file.
			log.debug("Keyring not supported for master key; trying file.");
			return KeyringRead.ABSENT;
		} catch (PasswordAccessException e) {
			if (isNotFound(e)) {
				// Nothing stored yet — first run. File check + generation are safe.
				log.debug("No master key in keyring yet; trying file.");
				return KeyringRead.ABSENT;
			}
			// Keyring is present but refused the read; do not write a new secret there.
			log.warn("Keyring unavailable while reading master key ({}); trying file, will not write to keyring.",
					e.getMessage());
			return KeyringRead.UNAVAILABLE;
		} catch (Exception e) {
			log.warn("Could not read master key from keyring; trying file, will not write to keyring.", e);
			return KeyringRead.UNAVAILABLE;
		}
	}

	/**
	 * True iff the {@link PasswordAccessException} only means "no such credential exists" (error
	 * 1168 or "No stored credentials match"), as opposed to a keyring that exists but refused the
	 * read.
	 */
	static boolean isNotFound(PasswordAccessException e) {
		// A null message is treated as empty, so it counts as a refusal rather than a not-found.
		String msg = e.getMessage() == null ? "" : e.getMessage();
		return msg.contains("1168") || msg.startsWith("No stored credentials match");
	}

	private boolean writeToKeyring(byte[] key) {
		try (Keyring keyring = Keyring.create()) {
			keyring.setPassword(KEYRING_SERVICE_NAME, KEYRING_ACCOUNT_MASTER_KEY, Base64.getEncoder().encodeToString(key));
			return true;
		} catch (BackendNotSupportedException e) {
			log.warn("Keyring not supported; storing master key in file.");
		} catch (Exception e) {
			log.error("Failed to store master key in keyring; storing in file.", e);
		}
		return false;
	}

	Path masterKeyPath() {
		return Path.of(Configuration.ET_HOME).resolve(MASTER_KEY_FILE_NAME);
	}

	private byte[] readFromFile() {
		Path path = masterKeyPath();
		if (!Files.exists(path)) {
			return null;
		}
		try {
			// A 32-byte key is 44 base64 characters. A file over 1024 bytes is refused before
			// reading and treated like an unreadable file.
			if (Files.size(path) > 1024) { // base64 of a 32-byte key is ~44 B
				throw new IOException("master key file suspiciously large: " + Files.size(path) + " bytes");
			}
			return decode(Files.readString(path, StandardCharsets.US_ASCII).trim(), "file");
		} catch (IOException e) {
			log.error("Could not read master key file {}", path, e);
			return null;
		}
	}

	private void writeToFile(byte[] key) {
		Path path = masterKeyPath();
		// The key is written to a sibling temp file and moved into place, so a crash mid-write
		// never leaves a partial key at the real path.
		Path tmp = path.resolveSibling(MASTER_KEY_FILE_NAME + ".tmp");
		try {
			Files.createDirectories(path.getParent());
			Files.deleteIfExists(tmp);
			// The temp file is created owner-only before the key is written, so on POSIX the
			// secret is never readable by others, not even briefly.
			createOwnerOnly(tmp);
			Files.writeString(tmp, Base64.getEncoder().encodeToString(key), StandardCharsets.US_ASCII);
			try {
				// An atomic move is tried first. A filesystem without atomic moves falls back to a
				// plain replace.
				Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
			}
			// Permissions are set again after the move, in case the move or platform did not keep
			// them.
			restrictToOwner(path);
			Utils.markAsHidden(path);
		} catch (IOException e) {
			throw new IllegalStateException("Could not persist master key to " + path, e);
		} finally {
			try {
				// This removes the temp file only if the move did not happen. After a successful
				// move it no longer exists.
				Files.deleteIfExists(tmp);
			} catch (IOException ignore) {
				// best effort
			}
		}
	}

	/** Creates {@code path} with owner-only ({@code rw-------}) permissions up front on POSIX. */
	private static void createOwnerOnly(Path path) throws IOException {
		try {
			Files.createFile(path, PosixFilePermissions.asFileAttribute(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
		} catch (UnsupportedOperationException e) { // non-POSIX (Windows)
			Files.createFile(path);
		}
	}

	/** Best-effort post-write lockdown to {@code rw-------} on POSIX; no-op on Windows. */
	private static void restrictToOwner(Path path) {
		try {
			Set<PosixFilePermission> perms = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
			Files.setPosixFilePermissions(path, perms);
		} catch (UnsupportedOperationException | IOException e) { // non-POSIX (Windows) or other
			log.debug("Could not set owner-only permissions on {}: {}", path, e.toString());
		}
	}

	/**
	 * Decodes a base64-encoded master key, requiring it to be exactly
	 * {@value #MASTER_KEY_BYTES} bytes so a truncated/corrupt secret is rejected.
	 */
	private static byte[] decode(String b64, String source) {
		if (b64 == null || b64.isBlank()) {
			return null;
		}
		try {
			byte[] key = Base64.getDecoder().decode(b64.trim());
			// Only exactly 32 decoded bytes are accepted. A wrong length or invalid base64 yields
			// null, which the caller treats as "no key stored".
			if (key.length == MASTER_KEY_BYTES) {
				return key;
			}
			log.error("Master key from {} has unexpected length {} — ignoring it.", source, key.length);
			return null;
		} catch (IllegalArgumentException e) {
			log.error("Master key from {} is not valid base64 — ignoring it.", source);
			return null;
		}
	}
}
