package eu.mimerix.easytranscript3.service;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.encrypt.BytesEncryptor;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class EncryptionService {

/** Format v1 blob prefix ({@code 'E', 'T', 0x01, 0x00}) — legacy PBKDF2 key. */
private static final byte[] FORMAT_V1_MAGIC = new byte[] { 'E', 'T', 0x01, 0x00 };

/** Format v2 blob prefix ({@code 'E', 'T', 0x02, 0x00}) — AES-GCM with master key. */
private static final byte[] FORMAT_V2_MAGIC = new byte[] { 'E', 'T', 0x02, 0x00 };

private static final int SALT_LENGTH = 16;

private static final int IV_LENGTH = 12;

private static final int GCM_TAG_BITS = 128;

/** PBKDF2-HMAC-SHA256 iteration count for the v1 key derivation. */
private static final int PBKDF2_ITERATIONS = 100_000;

private static final int AES_KEY_BITS = 256;

private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA256";

private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";

/**
 * Deserialization allow-list for any legacy {@code commons.lang3.SerializationUtils} payload.
 * Restricts a deserialized object graph to strings and the lang3 pair types while
 * rejecting all other classes; caps total payload size and object depth as defence-in-depth
 * against any leftover gadget chain.
 */
private static final ObjectInputFilter LEGACY_DESERIALIZATION_FILTER =
		ObjectInputFilter.Config.createFilter("maxbytes=16384;maxdepth=8;maxrefs=64;" //
				+ "java.lang.String;" //
				+ "org.apache.commons.lang3.tuple.Pair;" //
				+ "org.apache.commons.lang3.tuple.ImmutablePair;" //
				+ "org.apache.commons.lang3.tuple.MutablePair;" //
				+ "!*");

	@Value("${easytranscript.security.aes.password}")
	private String password;

	@Value("${easytranscript.security.aes.salt}")
	private String salt;

	/**
	 * Supplies the per-installation key used directly for AES-GCM (v2). Only the v1 path derives a
	 * key from {@link #password}.
	 */
	private final MasterKeyProvider masterKeyProvider;

	/** Spring Security encryptor for legacy blobs that carry no format prefix. */
	private BytesEncryptor legacyEncryptor;

	private final ObjectMapper objectMapper = new ObjectMapper();

	private final SecureRandom secureRandom = new SecureRandom();

	public EncryptionService(final MasterKeyProvider masterKeyProvider) {
		this.masterKeyProvider = Objects.requireNonNull(masterKeyProvider, "masterKeyProvider");
	}

	@PostConstruct
	public void init() {
		if (this.password == null || this.salt == null) {
			log.error("Encryption password or salt is missing in configuration!");
			throw new IllegalStateException("Encryption configuration missing");
		}
		// Fails at startup if either property is absent, so later legacy and v1 calls can assume
		// both are set.
		this.legacyEncryptor = Encryptors.stronger(this.password, this.salt);
	}

	/**
	 * Encrypts a plaintext string using the v2 format.
	 */
	public byte[] encryptString(String plaintext) {
		Objects.requireNonNull(plaintext, "plaintext");
		return encryptBytes(plaintext.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decrypts a blob produced by {@link #encryptString}, {@link #encryptV1ForTest}, or the
	 * legacy {@link #encrypt(Serializable)} implementation. The caller can check
	 * {@link #isLegacyFormat(byte[])} afterwards if it wants to re-encrypt to v2.
	 */
	public String decryptString(byte[] blob) {
		Objects.requireNonNull(blob, "blob");
		// Both prefixes are checked first. Any blob carrying neither is handed to the legacy
		// Spring encryptor and native deserialization.
		if (hasMagic(blob, FORMAT_V2_MAGIC)) {
			return new String(decryptV2(blob), StandardCharsets.UTF_8);
		}
		if (hasMagic(blob, FORMAT_V1_MAGIC)) {
			return new String(decryptV1(blob), StandardCharsets.UTF_8);
		}
		// Legacy blob: serialized java.lang.String via commons.lang3.SerializationUtils.
		return this.<String>decrypt(blob);
	}

	/**
	 * Encrypts a credential pair using the v2 format.
	 *
	 * <p>
	 * The pair is serialized as a JSON object with keys {@code l} and {@code r} so the blob does
	 * not require Java native serialization.
	 */
	public byte[] encryptCredentials(Pair<String, String> pair) {
		Objects.requireNonNull(pair, "pair");
		try {
			// Map.of rejects null values, hence the empty-string substitution for missing pair
			// parts.
			byte[] json = this.objectMapper.writeValueAsBytes(Map.of("l", Objects.requireNonNullElse(pair.getLeft(), ""),
					"r", Objects.requireNonNullElse(pair.getRight(), "")));
			return encryptBytes(json);
		} catch (JacksonException e) {
			throw new IllegalStateException("Could not serialize credentials to JSON", e);
		}
	}

	/**
	 * Decrypts a credential blob produced by {@link #encryptCredentials} (v2 / v1) or by the
	 * legacy {@link #encrypt(Serializable)} path.
	 */
	public Pair<String, String> decryptCredentials(byte[] blob) {
		Objects.requireNonNull(blob, "blob");
		// v1 and v2 blobs hold JSON; unprefixed blobs hold a natively serialized Pair.
		if (hasMagic(blob, FORMAT_V2_MAGIC) || hasMagic(blob, FORMAT_V1_MAGIC)) {
			try {
				byte[] plain = hasMagic(blob, FORMAT_V2_MAGIC) ? decryptV2(blob) : decryptV1(blob);
				Map<String, String> map = this.objectMapper.readValue(plain, new TypeReference<Map<String, String>>() {});
				// Absent keys give null parts. encryptCredentials stores null parts as "", so a
				// null in the input pair comes back as an empty string.
				return ImmutablePair.of(map.get("l"), map.get("r"));
			} catch (JacksonException e) {
				throw new IllegalStateException("Could not parse decrypted credentials JSON", e);
			}
		}
		return this.<Pair<String, String>>decrypt(blob);
	}

	// -----------------------------------------------------------------
	// 🏚️ Legacy raw-bytes API
	// -----------------------------------------------------------------

	@Deprecated
	public byte[] encrypt(Serializable unencrypted) {
		return this.legacyEncryptor.encrypt(SerializationUtils.serialize(unencrypted));
	}

	@Deprecated
	@SuppressWarnings("unchecked")
	public <E> E decrypt(byte[] bytes) {
		// The unchecked cast is only verified when the caller uses the result. A stored object of
		// another allowed type surfaces as ClassCastException at the call site.
		return (E) deserializeLegacy(this.legacyEncryptor.decrypt(bytes));
	}

	/** Returns {@code true} when {@code blob} starts with the given {@code magic} prefix. */
	private static boolean hasMagic(byte[] blob, byte[] magic) {
		// A blob shorter than the prefix can never match. Such blobs fall through to the legacy
		// path.
		if (blob.length < magic.length) {
			return false;
		}
		for (int i = 0; i < magic.length; i++) {
			if (blob[i] != magic[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns {@code true} when {@code blob} is not in the v2 format (i.e. it is a v1 or an
	 * un-prefixed legacy blob).
	 */
	public boolean isLegacyFormat(byte[] blob) {
		// A null blob counts as not legacy, so callers will not try to re-encrypt it.
		return blob != null && !hasMagic(blob, FORMAT_V2_MAGIC);
	}

	// -----------------------------------------------------------------
	// 🔒 Legacy deserialization (only ever called on legacy blobs)
	// -----------------------------------------------------------------

	private static <E> E deserializeLegacy(byte[] plaintext) {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(plaintext))) {
			// The filter must be installed before readObject. It limits the graph to strings and
			// lang3 pairs and caps size, depth and references.
			ois.setObjectInputFilter(LEGACY_DESERIALIZATION_FILTER);
			@SuppressWarnings("unchecked")
			E result = (E) ois.readObject();
			return result;
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Could not deserialize legacy credential blob", e);
		}
	}

	// -----------------------------------------------------------------
	// 🔐 v2 encryption — AES-GCM with the per-installation master key
	// -----------------------------------------------------------------

	/**
	 * v2 layout:
	 * {@code magic(4) || iv(IV_LENGTH) || gcm_ciphertext+tag}. The AES key is the per-installation
	 * master key ({@link MasterKeyProvider}), not derived from {@link #password}.
	 */
	private byte[] encryptBytes(byte[] plaintext) {
		try {
			byte[] ivBytes = new byte[IV_LENGTH];
			// A fresh random 12-byte IV is drawn per call. GCM must never see the same IV twice
			// under one key, and the master key is shared by every blob.
			this.secureRandom.nextBytes(ivBytes);

			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, masterKey(), new GCMParameterSpec(GCM_TAG_BITS, ivBytes));
			byte[] ciphertext = cipher.doFinal(plaintext);

			// Output size is 4 + 12 + plaintext + 16 tag bytes. For example, a 10-byte plaintext
			// gives a 42-byte blob.
			ByteBuffer buffer = ByteBuffer.allocate(FORMAT_V2_MAGIC.length + ivBytes.length + ciphertext.length);
			buffer.put(FORMAT_V2_MAGIC);
			buffer.put(ivBytes);
			buffer.put(ciphertext);
			return buffer.array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES-GCM encryption failed", e);
		}
	}

	/**
	 * Test entry point that produces a v1-format blob (PBKDF2 from {@link #password} + fresh
	 * salt), so tests can verify that {@link #decryptString} still accepts v1 blobs.
	 */
	byte[] encryptV1ForTest(byte[] plaintext) {
		try {
			byte[] saltBytes = new byte[SALT_LENGTH];
			byte[] ivBytes = new byte[IV_LENGTH];
			this.secureRandom.nextBytes(saltBytes);
			this.secureRandom.nextBytes(ivBytes);

			SecretKey key = deriveKey(saltBytes);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, ivBytes));
			byte[] ciphertext = cipher.doFinal(plaintext);

			ByteBuffer buffer = ByteBuffer.allocate(FORMAT_V1_MAGIC.length + saltBytes.length + ivBytes.length + ciphertext.length);
			buffer.put(FORMAT_V1_MAGIC);
			buffer.put(saltBytes);
			buffer.put(ivBytes);
			buffer.put(ciphertext);
			return buffer.array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES-GCM encryption failed", e);
		}
	}

	private byte[] decryptV2(byte[] blob) {
		// The minimum is magic 4 + IV 12 + tag 16 = 32 bytes. A shorter blob is rejected before
		// the cipher is touched, with the same exception type as a failed decrypt.
		if (blob.length < FORMAT_V2_MAGIC.length + IV_LENGTH + GCM_TAG_BITS / 8) {
			throw new IllegalStateException("AES-GCM decryption failed (v2 blob truncated)");
		}
		try {
			int offset = FORMAT_V2_MAGIC.length;
			byte[] ivBytes = Arrays.copyOfRange(blob, offset, offset + IV_LENGTH);
			offset += IV_LENGTH;
			byte[] ciphertext = Arrays.copyOfRange(blob, offset, blob.length);

			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, masterKey(), new GCMParameterSpec(GCM_TAG_BITS, ivBytes));
			return cipher.doFinal(ciphertext);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES-GCM decryption failed (tampered or wrong key)", e);
		}
	}

	/** Fetches the per-installation master key as an AES key. */
	private SecretKey masterKey() {
		byte[] key = this.masterKeyProvider.masterKey();
		// The provider's key is accepted only if it is exactly 32 bytes (AES-256). Anything else
		// aborts the operation rather than producing a key of a different size.
		if (key == null || key.length != MasterKeyProvider.MASTER_KEY_BYTES) {
			throw new IllegalStateException("Master key provider returned an invalid key");
		}
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * Reads a v1 blob: {@code magic(4) || salt(SALT_LENGTH) || iv(IV_LENGTH) || gcm_ciphertext+tag},
	 * keyed by PBKDF2 from {@link #password}.
	 */
	private byte[] decryptV1(byte[] blob) {
		// The minimum is magic 4 + salt 16 + IV 12 + tag 16 = 48 bytes. Only the plaintext may be
		// empty.
		if (blob.length < FORMAT_V1_MAGIC.length + SALT_LENGTH + IV_LENGTH + GCM_TAG_BITS / 8) {
			throw new IllegalStateException("AES-GCM decryption failed (v1 blob truncated)");
		}
		try {
			int offset = FORMAT_V1_MAGIC.length;
			byte[] saltBytes = Arrays.copyOfRange(blob, offset, offset + SALT_LENGTH);
			offset += SALT_LENGTH;
			byte[] ivBytes = Arrays.copyOfRange(blob, offset, offset + IV_LENGTH);
			offset += IV_LENGTH;
			byte[] ciphertext = Arrays.copyOfRange(blob, offset, blob.length);

			SecretKey key = deriveKey(saltBytes);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, ivBytes));
			return cipher.doFinal(ciphertext);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES-GCM decryption failed (tampered or wrong key)", e);
		}
	}

	private SecretKey deriveKey(byte[] saltBytes) throws GeneralSecurityException {
		// PBKDF2 runs 100,000 iterations to produce 256 bits. This happens on every v1 encrypt or
		// decrypt, so each call pays the full derivation cost.
		KeySpec spec = new PBEKeySpec(this.password.toCharArray(), saltBytes, PBKDF2_ITERATIONS, AES_KEY_BITS);
		SecretKeyFactory kdf = SecretKeyFactory.getInstance(KDF_ALGORITHM);
		return new SecretKeySpec(kdf.generateSecret(spec).getEncoded(), "AES");
	}
}
