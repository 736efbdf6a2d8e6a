package eu.mimerix.easytranscript3.commons;

import com.github.javakeyring.BackendNotSupportedException;
import com.github.javakeyring.Keyring;
import com.github.javakeyring.PasswordAccessException;

import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.networking.license.model.AuthErrorReason;
import eu.mimerix.easytranscript3.service.EncryptionService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Standalone service for managing secure credential storage using the system keyring. This service
 * provides a clean API for storing, retrieving, and clearing credentials.
 *
 * Credential Storage Priority: 1. System Keyring (preferred) 2. File Storage (if keyring is not
 * available)
 */
@Service
@Slf4j
public class CredentialsService {

  /**
   * Keyring service and account names identify existing entries; changing them orphans credentials
   * and device ids stored under the old names.
   */
  public static final String KEYRING_SERVICE_NAME = "easytranscript3";
  public static final String KEYRING_ACCOUNT_NAME = "LicenseAuth";
  public static final String KEYRING_ACCOUNT_DEVICE_ID = "DeviceId";
  /**
   * Upper bound on a credential or device-id file ({@code .creds} / {@code .instance_info.dat}) the
   * service will read from disk. A defensive cap that prevents a giant file from being read
   * wholesale into memory.
   */
  static final long MAX_CREDENTIAL_FILE_BYTES = 64L * 1024L; // 64 KiB

  private final EncryptionService encryptionService;

  /**
   * Cache for decrypted license credentials to avoid repeated decryption operations.
   */
  private volatile Pair<String, String> cachedLicenseCredentials = null;

  public CredentialsService(EncryptionService encryptionService) {
    this.encryptionService = encryptionService;
  }

  /**
   * Checks whether the system keyring may be used on this platform. On macOS it is reported
   * unsupported, so the file fallback is used there.
   *
   * @return true if secure credential storage (keyring) may be used on this platform
   */
  public boolean isKeyringSupportedPlatform() {
    final String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    // Any os.name containing "mac", in any case, disables the keyring for all credential and
    // device-id operations.
    return !os.contains("mac");
  }


  /**
   * Gets the file path for fallback credential storage.
   *
   * @return Path to the credentials file
   */
  protected Path getCredsPath() {
    return Path.of(Configuration.ET_HOME).resolve(".creds");
  }

  /**
   * Gets the file path object for fallback device id storage.
   *
   * @return Path to the device id file
   */
  protected Path getDeviceIdPath() {
    return Path.of(Configuration.ET_HOME)
        .resolve(".instance_info.dat");
  }

  /**
   * Store encrypted credentials in the system keyring, stored as a Base64 string. If keyring is
   * not available, falls back to file storage.
   *
   * @param auth The byte array containing encrypted credentials to store
   * @return true if stored in the keyring, false if stored in the file
   * @throws IOException if storage fails
   */
  public boolean storeCredentials(byte[] auth) throws IOException {
    // Platforms without keyring support (see isKeyringSupportedPlatform) store in the file instead.
    if (!isKeyringSupportedPlatform()) {
      // The cache is refreshed in every branch so getLicenseCredentials returns the new pair
      // without reading storage again.
      storeInFile(auth);
      updateCachedCredentials(auth);
      return false;
    }

    // Every failure other than an unsupported backend also falls back to the file, so
    // storeCredentials only throws when the file write itself fails.
    try (Keyring keyring = Keyring.create()) {
      // Keyring expects a String password, so we Base64 encode the byte array
      final String payload = Base64.getEncoder()
          .encodeToString(auth);
      // Store in system keyring using service name and account name
      keyring.setPassword(KEYRING_SERVICE_NAME, KEYRING_ACCOUNT_NAME, payload);
      log.info("Credentials stored in system keyring.");
      updateCachedCredentials(auth);
      return true;
    } catch (BackendNotSupportedException e) {
      log.warn("System keyring not supported. Falling back to file storage.", e);
      storeInFile(auth);
      updateCachedCredentials(auth);
      return false;
    } catch (Exception e) {
      log.error("Failed to access system keyring to store credentials. Falling back to file storage.", e);
      storeInFile(auth);
      updateCachedCredentials(auth);
      return false;
    }
  }

  /**
   * Updates the in-memory cache of decrypted credentials.
   *
   * @param encryptedAuth The encrypted credentials to decrypt and cache
   */
  private synchronized void updateCachedCredentials(byte[] encryptedAuth) {
    try {
      if (encryptedAuth != null) {
        // A decryption failure leaves the cache empty, so the next read decrypts from storage
        // again.
        cachedLicenseCredentials = encryptionService.decryptCredentials(encryptedAuth);
      } else {
        cachedLicenseCredentials = null;
      }
    } catch (Exception e) {
      log.error("Could not decrypt credentials for cache update.", e);
      cachedLicenseCredentials = null;
    }
  }

  /**
   * Fallback method to store credentials in a file.
   *
   * @param auth The byte array to write to file
   * @throws IOException if the file cannot be written
   */
  private void storeInFile(final byte[] auth) throws IOException {
    final Path path = getCredsPath();
    // Overwrites any existing file; the file exists only for the fallback, and a keyring store
    // does not delete an older file.
    Files.write(path, auth);
    Utils.markAsHidden(path);
  }

  /**
   * Clear stored credentials from both keyring and file. Should be called during logout.
   */
  public synchronized void clearCredentials() throws IOException {
    // Try to clear from keyring
    if (isKeyringSupportedPlatform()) {
      try (Keyring keyring = Keyring.create()) {
        keyring.deletePassword(KEYRING_SERVICE_NAME, KEYRING_ACCOUNT_NAME);
      } catch (PasswordAccessException e) {
        // No existing password to delete, which is okay
        log.debug("No credentials in keyring to delete: {}", e.getMessage());
      } catch (Exception e) {
        log.warn("Could not delete credentials from keyring", e);
      }
    }

    // Clear file-based credentials
    Files.deleteIfExists(getCredsPath());
    // Clear cached decrypted credentials
    cachedLicenseCredentials = null;
  }

  /**
   * Clear the stored device ID from keyring and file. Should be called during complete app reset.
   */
  public void clearDeviceId() throws IOException {
    if (isKeyringSupportedPlatform()) {
      try (Keyring keyring = Keyring.create()) {
        keyring.deletePassword(KEYRING_SERVICE_NAME, KEYRING_ACCOUNT_DEVICE_ID);
      } catch (PasswordAccessException e) {
        // No existing password to delete, which is okay
        log.debug("No device id in keyring to delete: {}", e.getMessage());
      } catch (Exception e) {
        log.warn("Could not delete device id from keyring", e);
      }
    }
    Files.deleteIfExists(getDeviceIdPath());
  }

  /**
   * Retrieve stored credentials from the system keyring. If not found, falls back to reading from a
   * file.
   *
   * @return The byte array of stored credentials, or null if none found.
   */
  public byte[] getCredentials() {
    if (isKeyringSupportedPlatform()) {
      // A null or malformed keyring value throws inside decode and is handled like a missing
      // entry, so the file fallback is tried.
      try (Keyring keyring = Keyring.create()) {
        // Retrieve the Base64 string from the keyring
        final String payload = keyring.getPassword(KEYRING_SERVICE_NAME, KEYRING_ACCOUNT_NAME);
        // Decode the Base64 string back to a byte array
        return Base64.getDecoder()
            .decode(payload);
      } catch (BackendNotSupportedException e) {
        log.debug("Keyring not supported. Trying file fallback.");
      } catch (Exception e) {
        /*
         * This is not an error condition for the user, could be many reasons why no password is
         * stored
         */
        log.info("No credentials found in keyring or access denied. Trying file fallback.");
      }
    }

    // Fallback to file-based storage if keyring fails or is not supported
    final Path path = getCredsPath();
    if (Files.exists(path)) {
      try {
        // A read failure, including the size cap, reports no credentials rather than throwing.
        return readSmallFile(path);
      } catch (IOException e) {
        log.error("Failed to read credentials from file", e);
        return null;
      }
    }

    return null;
  }

  /**
   * Reads a credential / device-id file into memory, refusing anything larger than
   * {@link #MAX_CREDENTIAL_FILE_BYTES}.
   */
  private static byte[] readSmallFile(final Path path) throws IOException {
    final long size = Files.size(path);
    // Checked before reading so an oversized file is never loaded wholesale into memory.
    if (size > MAX_CREDENTIAL_FILE_BYTES) {
      throw new IOException("Refusing to read suspiciously large credential file: " + path
          + " (" + size + " bytes, max " + MAX_CREDENTIAL_FILE_BYTES + ")");
    }
    return Files.readAllBytes(path);
  }

  /**
   * Check if credentials are stored in the keyring or as a file.
   *
   * @return true if credentials exist, false otherwise.
   */
  public boolean hasStoredCredentials() {
    // Check cached credentials first (fastest check)
    if (cachedLicenseCredentials != null) {
      // A cached pair means stored credentials without touching the keyring or disk.
      return true;
    }
    return getCredentials() != null;
  }

  /**
   * Gets the decrypted license credentials (username/password) for authentication.
   * Uses in-memory caching to avoid repeated decryption operations.
   *
   * @return Pair containing username and password, or null if none stored or decryption fails
   */
  public synchronized Pair<String, String> getLicenseCredentials() {
    // Check if we have cached decrypted credentials
    if (cachedLicenseCredentials != null) {
      return cachedLicenseCredentials;
    }

    // Get encrypted credentials and decrypt them
    final byte[] encryptedAuth = getCredentials();
    if (encryptedAuth != null) {
      try {
        // The cache is set before the legacy check, so a failed rewrite still returns the
        // decrypted pair.
        cachedLicenseCredentials = encryptionService.decryptCredentials(encryptedAuth);
        // Silently upgrade a blob in the legacy format to the current format.
        if (encryptionService.isLegacyFormat(encryptedAuth)) {
          rewriteCredentialsAsCurrentFormat(cachedLicenseCredentials);
        }
        return cachedLicenseCredentials;
      } catch (Exception e) {
        log.error("Could not decrypt credentials.", e);
        return null;
      }
    }

    return null;
  }

  /**
   * Migrates a legacy license-credentials blob to the current format (see {@link EncryptionService}).
   *
   * <p>It never re-encrypts blindly: it rewrites only when the stored blob is in the legacy format
   * <em>and</em> decrypts cleanly. A legacy blob that cannot be decrypted is left untouched.
   *
   * @return {@code true} if a legacy blob was successfully migrated; {@code false} if there is
   *         nothing to do (none stored, already current, or it could not be decrypted).
   */
  public synchronized boolean migrateLegacyCredentialsBlob() {
    try {
      final byte[] encryptedAuth = getCredentials();
      // Null covers both nothing stored and an unreadable store, so migration is skipped in both
      // cases.
      if (encryptedAuth == null) {
        log.debug("No readable credentials blob (none stored, or the credentials store is unavailable); nothing to migrate.");
        return false;
      }
      if (!encryptionService.isLegacyFormat(encryptedAuth)) {
        log.debug("Credentials blob is already in the current format.");
        return false;
      }
      final Pair<String, String> decrypted;
      try {
        decrypted = encryptionService.decryptCredentials(encryptedAuth);
      } catch (Exception e) {
        // Couldn't decrypt it: leave it untouched.
        log.warn("Could not decrypt legacy credentials blob for migration; leaving it in place.", e);
        return false;
      }
      return rewriteCredentialsAsCurrentFormat(decrypted);
    } catch (Exception e) {
      // The migration is secondary, so degrade rather than propagate.
      log.warn("Legacy credentials migration failed; will retry on next start.", e);
      return false;
    }
  }

  /**
   * Rewrites the given credentials pair back through {@link #storeCredentials} so it is persisted
   * in the current format, refreshing the in-memory cache. Best-effort: never re-throws.
   *
   * @return {@code true} only if the credentials are now stored in the current format.
   *         {@code false} if the migration did not complete, including when {@link #getCredentials}
   *         still serves the legacy blob afterwards.
   */
  private boolean rewriteCredentialsAsCurrentFormat(final Pair<String, String> credentials) {
    if (credentials == null) {
      return false;
    }
    try {
      // storeCredentials also refreshes the cache through updateCachedCredentials.
      storeCredentials(encryptionService.encryptCredentials(credentials));
      // Confirm it actually landed in the current format: if the store still yields the legacy
      // blob, the migration did not take effect.
      final byte[] stored = getCredentials();
      if (stored != null && encryptionService.isLegacyFormat(stored)) {
        log.warn("Legacy credentials blob was rewritten, but the credentials store still serves the legacy copy; will retry next start.");
        return false;
      }
      log.info("Migrated legacy credentials blob to current format.");
      return true;
    } catch (Exception e) {
      // The migration is secondary, so a failed persist is only logged.
      log.warn("Could not migrate legacy credentials blob to current format; will retry next read.", e);
      return false;
    }
  }

  /**
   * Store the plain Device ID string in the system keyring. If keyring is not available, falls back
   * to encrypted file storage.
   *
   * @param deviceId The Device ID to store
   */
  public boolean storeDeviceId(final String deviceId) {
    // Platforms without keyring support (see isKeyringSupportedPlatform) use the encrypted file fallback below.
    if (!isKeyringSupportedPlatform()) {
      // On these platforms a failed file write throws a RuntimeException to the caller.
      storeDeviceIdInFile(deviceId);
      return false;
    }
    try (Keyring keyring = Keyring.create()) {
      // Store Device ID directly as plain string (keyring is already secure)
      keyring.setPassword(KEYRING_SERVICE_NAME, KEYRING_ACCOUNT_DEVICE_ID, deviceId);
      log.info("Device ID stored in system keyring.");
      return true;
    } catch (BackendNotSupportedException e) {
      log.warn("System keyring not supported for Device ID. Falling back to file storage.", e);
      storeDeviceIdInFile(deviceId);
      return false;
    } catch (Exception e) {
      log.error("Failed to access system keyring to store Device ID. Falling back to file storage.", e);
      storeDeviceIdInFile(deviceId);
      return false;
    }
  }

  /**
   * Fallback method to store Device ID in an encrypted file.
   *
   * @param deviceId The Device ID to store
   */
  private void storeDeviceIdInFile(final String deviceId) {
    try {
      // Only IOException is wrapped; failures from encryptString propagate unchanged.
      byte[] encryptedData = encryptionService.encryptString(deviceId);

      final Path path = getDeviceIdPath();
      Files.write(path, encryptedData); // Write encrypted data
      Utils.markAsHidden(path);
    } catch (IOException e) {
      log.error("Failed to store Device ID in fallback file", e);
      throw new RuntimeException("Could not store Device ID securely", e);
    }
  }

  /**
   * Retrieve the plain Device ID string from the system keyring or decrypt from a file.
   *
   * @return The stored Device ID string, or a newly generated one if none is usable.
   */
  public String getDeviceId() throws IOException {
    if (isKeyringSupportedPlatform()) {
      // The keyring may return null for a missing entry, and that null is returned as-is without
      // trying the file or generating a new id.
      try (Keyring keyring = Keyring.create()) {
        // Retrieve directly as plain string (keyring is already secure)
        return keyring.getPassword(KEYRING_SERVICE_NAME, KEYRING_ACCOUNT_DEVICE_ID);
      } catch (BackendNotSupportedException e) {
        log.debug("Keyring not supported for Device ID. Trying file fallback.");
      } catch (Exception e) {
        log.info("No Device ID found in keyring or access denied. Trying file fallback.");
      }
    }

    // Fallback to file-based storage
    final Path path = getDeviceIdPath();
    if (Files.exists(path)) {
      // A file over the size cap throws IOException to the caller instead of regenerating.
      final byte[] encryptedData = readSmallFile(path);
      String deviceId;
      try {
        deviceId = encryptionService.decryptString(encryptedData);
      } catch (RuntimeException e) {
        // The device id is a regenerable identifier, so discard the undecryptable file and mint a
        // fresh one.
        log.warn("Stored device id could not be decrypted ({}); discarding it and generating a new one.", e.getMessage());
        // The undecryptable file is deleted so the freshly generated id below replaces it.
        Files.deleteIfExists(path);
        deviceId = null;
      }
      if (deviceId != null) {
        // Silently upgrade a legacy device-id blob to the current format.
        if (encryptionService.isLegacyFormat(encryptedData)) {
          // The rewrite goes through storeDeviceId, so on keyring platforms the id moves into the
          // keyring and the old file stays.
          rewriteDeviceIdAsCurrentFormat(deviceId);
        }
        return deviceId;
      }
    }

    // Nothing usable to return: mint a fresh device id and persist it.
    log.info("No device id found. Generating new one.");
    // A new random UUID means the server sees a different device than before.
    final String newDeviceId = UUID.randomUUID()
        .toString();
    // Its boolean result is ignored; on file platforms a write failure throws a RuntimeException
    // here.
    storeDeviceId(newDeviceId);
    return newDeviceId;
  }

  /**
   * Best-effort upgrade of a legacy device-id blob: re-stores {@code deviceId} via
   * {@link #storeDeviceId}. Never re-throws.
   */
  private void rewriteDeviceIdAsCurrentFormat(final String deviceId) {
    try {
      storeDeviceId(deviceId);
      log.info("Migrated legacy device-id blob to current format.");
    } catch (Exception e) {
      log.warn("Could not migrate legacy device-id blob to current format; will retry next read.", e);
    }
  }

  /**
   * Execute a request with authentication. First attempts to use deviceId authentication. If that
   * fails with HTTP 401 or 403, retries with full authentication.
   *
   * @param <T>             The return type of the request.
   * @param requestFunction A function that performs the actual request, accepting a Consumer to set the authentication
   *                        headers.
   * @return A Mono containing the result of the request, or an error if both initial and subsequent attempts
   * fail.
   */
  public <T> Mono<T> executeAuthenticated(final Function<Consumer<HttpHeaders>, Mono<T>> requestFunction) {
    // The device id is read before any request, and a new id may be generated and stored as a side
    // effect.
    final Consumer<HttpHeaders> deviceIdAuth = getDeviceIdAuthHeadersConsumer();
    log.info("Executing authenticated");

    // Without device-id headers the full authentication is tried once with no retry; with none at
    // all the Mono fails with MissingCredentialsException.
    if (deviceIdAuth == null) {
      log.warn("Could not get deviceId auth headers. Proceeding with full authentication directly.");
      final Consumer<HttpHeaders> fullAuth = getAuthHeadersForFullAuthenticationConsumer();
      if (fullAuth == null) {
        return Mono.error(new MissingCredentialsException("Could not get any authentication headers."));
      }
      return requestFunction.apply(fullAuth);
    }

    return requestFunction.apply(deviceIdAuth)
        .onErrorResume(throwable -> {
          // Retries only on 401 or 403 whose reason header is not CLIENT_OUTDATED, since an
          // outdated client would fail again with full auth.
          if (throwable instanceof WebClientResponseException webClientResponseException
              && (webClientResponseException.getStatusCode()
              .value() == 401
              || webClientResponseException.getStatusCode()
              .value() == 403)
              && AuthErrorReason.fromHeader(webClientResponseException.getHeaders()) != AuthErrorReason.CLIENT_OUTDATED) {
            // The request with deviceId auth failed due to auth issues. Retry with full auth.
            log.warn("Request with deviceId auth failed with status {}. Retrying with full authentication.", webClientResponseException.getStatusCode());
            final Consumer<HttpHeaders> fullAuth = getAuthHeadersForFullAuthenticationConsumer();
            if (fullAuth == null) {
              // If we can't get full auth headers, then it's a credentials issue. Clear everything and force re-login.
              try {
                // Stored credentials are cleared when full auth cannot be built, so the user has
                // to log in again.
                this.clearCredentials();
              } catch (IOException e) {
                log.error("Could not clear credentials.");
              }
              return Mono.error(new MissingCredentialsException("Could not get full authentication headers for retry."));
            }
            // The retry's own errors are not caught again, so at most two requests are made.
            return requestFunction.apply(fullAuth);
          } else {
            // Not a 401 or 403, or not a WebClientResponseException, so it's a different error. Propagate it.
            return Mono.error(throwable);
          }
        });
  }

  /**
   * Gets a Consumer that sets the full authentication headers.
   *
   * @return A Consumer for HttpHeaders.
   */
  public Consumer<HttpHeaders> getAuthHeadersForFullAuthenticationConsumer() {
    // Headers are computed once here; the returned consumer reuses the same values on every call.
    final HashMap<String, String> authHeaders = getAuthHeadersForFullAuthentication();
    if (authHeaders == null) {
      return null;
    }
    return headers -> {
      for (Map.Entry<String, String> authHeader : authHeaders.entrySet()) {
        headers.add(authHeader.getKey(), authHeader.getValue());
      }
    };
  }

  /**
   * Gets a Consumer that sets the deviceId authentication headers.
   *
   * @return A Consumer for HttpHeaders.
   */
  public Consumer<HttpHeaders> getDeviceIdAuthHeadersConsumer() {
    final HashMap<String, String> authHeaders = getDeviceIdAuthHeaders();
    if (authHeaders == null) {
      return null;
    }
    return headers -> {
      for (Map.Entry<String, String> authHeader : authHeaders.entrySet()) {
        headers.add(authHeader.getKey(), authHeader.getValue());
      }
    };
  }

  /**
   * Gets the device ID authentication headers.
   *
   * @return A HashMap containing the X-Device-ID header, or null if deviceId cannot be retrieved.
   */
  public HashMap<String, String> getDeviceIdAuthHeaders() {
    final String deviceId;
    try {
      deviceId = this.getDeviceId();
    } catch (IOException e) {
      log.error("Could not retrieve deviceId", e);
      return null;
    }

    final HashMap<String, String> returner = new HashMap<>();
    // May hold null when the keyring returned no entry.
    returner.put("X-Device-ID", deviceId);
    return returner;
  }

  /**
   * Gets the full set of authentication headers, including Basic Auth and X-Device-ID.
   * This is typically used as a fallback if device ID authentication fails.
   *
   * @return A HashMap containing all necessary authentication headers.
   */
  public HashMap<String, String> getAuthHeadersForFullAuthentication() {
    // Null when not logged in, so no full-auth headers are built.
    final Pair<String, String> authHeader = this.getAuthenticationHeader();
    if (authHeader == null) {
      return null;
    }

    final String deviceId;
    try {
      deviceId = this.getDeviceId();
    } catch (IOException e) {
      log.error("Could not retrieve deviceId", e);
      return null; // Cannot proceed without device ID
    }

    final HashMap<String, String> returner = new HashMap<>();
    returner.put(authHeader.getKey(), authHeader.getValue());
    returner.put("X-Device-ID", deviceId);
    return returner;
  }

  /**
   * Generates the Basic Auth header for license credentials.
   *
   * @return A Pair containing the "Authorization" key and the Basic Auth token as value
   */
  private Pair<String, String> getAuthenticationHeader() {
    final Pair<String, String> credentials = this.getLicenseCredentials();
    if (credentials == null) {
      log.info("No license credentials saved; user is not logged in.");
      return null;
    }

    final String HEADER = "Authorization";
    final String HEADER_VALUE =
        "Basic " + Base64.getEncoder().encodeToString((credentials.getLeft() + ":" + credentials.getRight()).getBytes(StandardCharsets.UTF_8));

    return (ImmutablePair.of(HEADER, HEADER_VALUE));
  }
}
