package eu.mimerix.easytranscript3.mvc.updater;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Authenticity check for downloaded installers.
 *
 * <p>Installers are verified against a base64-encoded Ed25519 signature using the public keys
 * pinned here.
 */
@Slf4j
public final class InstallerSignatureVerifier {

    private InstallerSignatureVerifier() {
    }

    private static final String ALGORITHM = "Ed25519";

    /**
     * Pinned Ed25519 public keys (base64, X.509 SubjectPublicKeyInfo encoding) trusted to sign release
     * installers.
     */
    static final List<String> TRUSTED_PUBLIC_KEYS_BASE64 = List.of(
            "MCowBQYDK2VwAyEAbhg3+u8QJODlOyrHA/1Vqs475xGOewWeszx/enf75QQ="
    );

    /** Streaming buffer size: the downloaded installer can be large, so it is verified in chunks. */
    private static final int STREAM_BUFFER_BYTES = 64 * 1024;

    /**
     * Verifies an installer file against a base64-encoded Ed25519 signature with the pinned keys,
     * streaming the file so a large installer is never loaded into memory.
     *
     * @param installer             the downloaded installer file
     * @param signatureBase64       the contents of the {@code .sig} file, base64-encoded
     * @return {@code true} only if the signature is a valid base64 blob and verifies against the
     *         installer's raw bytes under one of the pinned keys
     */
    public static boolean isValidBase64Signature(Path installer, String signatureBase64) {
        // A null or malformed signature returns false instead of throwing, so callers only need to
        // check the boolean.
        byte[] signature = decodeBase64(signatureBase64);
        if (signature == null) {
            return false;
        }
        return verifyFileAgainstKeys(installer, signature, TRUSTED_PUBLIC_KEYS_BASE64);
    }

    private static byte[] decodeBase64(String signatureBase64) {
        if (signatureBase64 == null) {
            return null;
        }
        try {
            // Trimmed because a .sig file often ends with a newline, which the basic decoder
            // rejects.
            return Base64.getDecoder().decode(signatureBase64.trim());
        } catch (IllegalArgumentException e) {
            log.warn("Installer .sig is not valid base64.");
            return null;
        }
    }

    /**
     * Streams {@code file} through a {@link Signature} per given key and returns {@code true} on the
     * first key that verifies.
     */
    static boolean verifyFileAgainstKeys(Path file, byte[] signature, List<String> trustedKeysBase64) {
        if (file == null || signature == null) {
            return false;
        }
        // Several pinned keys allow a signing key to be rotated; any single match is enough.
        for (String keyBase64 : trustedKeysBase64) {
            try {
                // A fresh verifier per key, because a Signature object cannot be reused for
                // another key after it has been fed data.
                Signature verifier = newVerifier(keyBase64);
                // The file is read again for each key. A read error skips only that key, and the
                // method still returns false rather than throwing.
                try (InputStream in = Files.newInputStream(file)) {
                    byte[] buffer = new byte[STREAM_BUFFER_BYTES];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        verifier.update(buffer, 0, read);
                    }
                }
                // Ed25519 signs the whole message, so every byte has to be fed in before verify is
                // called.
                if (verifier.verify(signature)) {
                    return true;
                }
            } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
                // Fall through to the next key.
                log.warn("Update-signature verification against a pinned key could not run.", e);
            }
        }
        return false;
    }

    /**
     * Verifies {@code signature} over {@code data} against each trusted public key (base64, X.509).
     */
    static boolean verifyAgainstKeys(byte[] data, byte[] signature, List<String> trustedKeysBase64) {
        if (data == null || signature == null) {
            return false;
        }
        for (String keyBase64 : trustedKeysBase64) {
            try {
                Signature verifier = newVerifier(keyBase64);
                verifier.update(data);
                if (verifier.verify(signature)) {
                    return true;
                }
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // A malformed key falls through to the next one; a wrong signature simply
                // fails verify().
                log.warn("Update-signature verification against a pinned key could not run.", e);
            }
        }
        return false;
    }

    private static Signature newVerifier(String publicKeyBase64) throws GeneralSecurityException {
        // Decoding happens inside the try in both callers, so a malformed key surfaces as
        // IllegalArgumentException and is skipped.
        PublicKey publicKey = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
        Signature verifier = Signature.getInstance(ALGORITHM);
        verifier.initVerify(publicKey);
        return verifier;
    }

}
