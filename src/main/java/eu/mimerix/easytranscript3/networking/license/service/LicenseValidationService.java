package eu.mimerix.easytranscript3.networking.license.service;

import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.networking.license.model.UserLicense;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.AccountExpiredException;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.io.LicenseReader;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Loads, verifies and holds the current license; validity is recomputed against the system clock
 * on every check rather than cached.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class LicenseValidationService {


    /**
     * Resolved relative to the application home directory; tests redirect the location through
     * getLicensePath instead of changing this constant.
     */
    public static final String LICENSE_PATH = Configuration.ET_HOME + "/.license.bin";

    // Public key that license signatures are verified against.
    private static final byte[] NEXT_PUBLIC_KEY = {
            // PUBLIC_KEY_BYTES
    };
    /**
     * All publics keys that are allowed to sign licenses for the application.
     */
    private static final List<byte[]> TRUSTED_PUBLIC_KEYS = List.of(NEXT_PUBLIC_KEY);

    /**
     * Name of the feature that indicates the digest algorithm used for
     * the license signature.
     */
    private static final String SIGNATURE_DIGEST_FEATURE = "signatureDigest";

    /**
     * Signature digest algorithms explicitly allowed. Every signed license
     * must reference one of these IDs in the
     * {@link #SIGNATURE_DIGEST_FEATURE} feature, otherwise it is rejected.
     */
    private static final Set<String> ALLOWED_SIGNATURE_DIGESTS = Set.of("SHA-512", "SHA-256");

    /**
     * Holds the currently loaded license. Volatile so readers on any thread
     * see the new value.
     */
    @Getter
    private volatile UserLicense userLicense;

    private final NTPService ntpService;

    /** Small allowance for clock skew when checking the received date. */
    static final Duration RECEIVED_DATE_FUTURE_TOLERANCE = Duration.ofMinutes(30);

    /**
     * Remaining offline time at or below which the offline expiry counts
     * as approaching.
     */
    static final Duration OFFLINE_EXPIRY_WARNING_LEAD = Duration.ofDays(10);

    /**
     * Loads and validates a license from the disk, stores the resulting
     * {@link UserLicense} in memory. Does nothing if no license file exists.
     *
     * @throws SignatureException       the license's signature is not valid
     * @throws AccountExpiredException  the user license is not valid
     * @throws IOException              the file at {@link #LICENSE_PATH} can't be read
     * @throws IllegalArgumentException the license is missing a mandatory feature
     */
    public void loadLicenseFromDisk() throws SignatureException, AccountExpiredException, IOException {
        log.debug("Loading license from disk...");
        Path path = getLicensePath();

        if (!Files.exists(path)) {
            log.info("No license saved on disk.");
            return;
        }

        try {
            byte[] licenseBytes = Files.readAllBytes(path);

            // The reader is created over an in-memory copy, so the file handle is released before
            // any signature or feature checking begins.
            try (
                var bais = new ByteArrayInputStream(licenseBytes);
                LicenseReader licenseReader = new LicenseReader(bais);
            ) {
                License license = licenseReader.read();
                log.info("Loaded license from disk.");

                // Signature is verified before mapping so that no feature of an unsigned or
                // foreign-signed license ever reaches userLicense.
                if (!hasValidSignature(license)) {
                    log.error("License is not valid!");
                    userLicense = null;
                    throw new SignatureException("License is not valid!");
                }

                // Mapping stores the license first; on a missing mandatory feature the stored
                // value is cleared so a half-read license is never left loaded.
                try {
                    mapLicenseToUserLicense(license);
                } catch (IllegalArgumentException e) {
                    log.error("License is missing a mandatory feature; treating as invalid.", e);
                    userLicense = null;
                    throw e;
                }

                // Unlike the other failures, an expired license stays loaded in userLicense, so
                // callers can still read its fields after this exception.
                if (!isUserLicenseValid()) {
                    log.error("User License is not valid!");
                    throw new AccountExpiredException("User License is not valid!");
                }
            }
        } catch (IOException e) {
            log.error("Could not read license", e);
            userLicense = null;
            throw e;
        }
    }

    boolean hasValidSignature(License license) {
        return hasValidSignature(license, TRUSTED_PUBLIC_KEYS);
    }

    /**
     * The digest allow-list is checked before any key, so a license with a missing or unlisted
     * digest fails even if its signature verifies. Returns false for an empty key list.
     */
    static boolean hasValidSignature(License license, List<byte[]> trustedPublicKeys) {
        if (!hasAllowedSignatureDigest(license)) {
            return false;
        }
        for (byte[] publicKey : trustedPublicKeys) {
            if (license.isOK(publicKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects the license unless it carries a {@link #SIGNATURE_DIGEST_FEATURE}
     * string feature whose value (case-sensitively) matches one of
     * {@link #ALLOWED_SIGNATURE_DIGESTS}. Downgrade or absence both fail here,
     * independent of the actual cryptographic verification.
     */
    static boolean hasAllowedSignatureDigest(License license) {
        Feature digest = license.get(SIGNATURE_DIGEST_FEATURE);
        if (digest == null || !digest.isString()) {
            log.warn("Rejecting license: signature digest feature is missing or not a string.");
            return false;
        }
        String algorithm = digest.getString();
        if (!ALLOWED_SIGNATURE_DIGESTS.contains(algorithm)) {
            log.warn("Rejecting license: signature digest '{}' is not in the allow-list {}.",
                     algorithm, ALLOWED_SIGNATURE_DIGESTS);
            return false;
        }
        return true;
    }

    /**
     * Return the license path.
     *
     * Override to change the path for testing purposes.
     * 
     * @return path to the license file
     */
    protected Path getLicensePath() {
        return Path.of(LICENSE_PATH);
    }

    /**
     * Checks if a valid license is loaded.
     * Also checks if the license has been expired.
     *
     * Returns {@code false} when {@link #userLicense} is {@code null}.
     */
    public boolean isUserLicenseValid() {
        log.debug("Checking if user license is valid.");

        // Read once into a local so a concurrent clearUserLicense or reload cannot swap the
        // license between the individual checks below.
        UserLicense current = this.userLicense;
        if (current == null) {
            log.warn("User License is null!");
            return false;
        }

        log.debug("Expiry date is: {}", current.getExpiryDate());
        log.debug("Received date is: {}", current.getReceivedDate());
        log.debug("Maximum offline duration is: {}", current.getMaxOfflineDuration());

        // All checks are computed up front so every failing reason is logged, not just the first.
        boolean notExpired = isLicenseNotExpired(current);
        boolean hasReceivedDate = current.getReceivedDate() != null;
        boolean receivedBeforeCurrentDate = hasReceivedDate && isReceivedDateBeforeCurrentDate(current);
        // Without a received date both date checks are false, so such a license is never valid
        // even if it has no expiry.
        boolean offlineTimeTolerable = hasReceivedDate && isOfflineDurationTolerable(current);

        if (!notExpired) {
            log.warn("User license has expired.");
        }
        if (hasReceivedDate) {
            if (!receivedBeforeCurrentDate) {
                log.warn("Received date of license is after current date!");
            }
            if (!offlineTimeTolerable) {
                log.warn("User has been offline for longer than {} days ({} ms)",
                        current.getMaxOfflineDuration() / 1000 / 60 / 60 / 24,
                        current.getMaxOfflineDuration());
            }
        } else {
            log.warn("No received date found!");
        }

        // Clock offset only produces a warning; the validity result below does not depend on it.
        if (!ntpService.isOffsetTolerable()) {
            // Surface a heuristic hint; do NOT block validation on this alone.
            log.warn("System clock offset is {} ms, beyond the {} min heuristic threshold (not blocking).",
                    ntpService.getOffset(),
                    NTPService.OFFSET_TOLERANCE.toMinutes());
        }

        boolean returner = notExpired
                && receivedBeforeCurrentDate
                && offlineTimeTolerable;

        log.debug("License is{}valid.", returner ? " " : " not ");
        return returner;
    }

    private Instant getReceivedInstant() {
        return this.userLicense.getReceivedDate().toInstant();
    }

    private boolean isReceivedDateBeforeCurrentDate() {
        UserLicense current = this.userLicense;
        return current != null && isReceivedDateBeforeCurrentDate(current);
    }

    /**
     * The tolerance lets the received date lie up to 30 minutes in the future, e.g. received 12:20
     * is accepted at 12:00 but rejected at 11:45.
     */
    private static boolean isReceivedDateBeforeCurrentDate(UserLicense license) {
        return license.getReceivedDate() != null && license
                .getReceivedDate()
                .toInstant()
                .minus(RECEIVED_DATE_FUTURE_TOLERANCE)
                .isBefore(Instant.now());
    }

    /**
     * Null-safe: returns {@code false} when no user license is loaded.
     * Callers that need to distinguish "no license" from "license expired"
     * must check {@link #isUserLicenseValid()} instead.
     */
    public boolean isLicenseNotExpired() {
        UserLicense current = this.userLicense;
        return current != null && isLicenseNotExpired(current);
    }

    /**
     * A license with no expiry date never expires.
     */
    private static boolean isLicenseNotExpired(UserLicense license) {
        return license.getExpiryDate() == null
                || license.getExpiryDate().toInstant().isAfter(Instant.now());
    }

    /**
     * Null-safe: returns {@code false} when no user license is loaded.
     */
    public boolean isOfflineDurationTolerable() {
        UserLicense current = this.userLicense;
        return current != null && isOfflineDurationTolerable(current);
    }

    /**
     * Example: received at noon on day 1 with the 30-day default, this is true until noon on day
     * 31, then false.
     */
    private static boolean isOfflineDurationTolerable(UserLicense license) {
        return license.getReceivedDate() != null && license
                .getReceivedDate()
                .toInstant()
                .plusMillis(license.getMaxOfflineDuration())
                .isAfter(Instant.now());
    }

    /**
     * Time left until the offline window (received date plus maximum offline
     * duration) lapses. Returns {@link Duration#ZERO} when no user license is
     * loaded, it has no received date, or the offline window has already lapsed.
     */
    public Duration getRemainingOfflineDuration() {
        // The check reads the field directly, so a concurrent clear between here and the lines
        // below can still fail.
        if (this.userLicense == null || this.userLicense.getReceivedDate() == null) {
            return Duration.ZERO;
        }
        Instant offlineDeadline = getReceivedInstant()
                .plusMillis(this.userLicense.getMaxOfflineDuration());
        Duration remaining = Duration.between(Instant.now(), offlineDeadline);
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    /**
     * Same offline window as {@link #getRemainingOfflineDuration()}, expressed in whole
     * days rounded up so that 3 days 18 hours left still reads "4".
     */
    public long getRemainingOfflineDays() {
        long secondsPerDay = Duration.ofDays(1).toSeconds();
        long seconds = getRemainingOfflineDuration().toSeconds();
        // Ceiling division on whole seconds: 3 days 18 hours is 324000 s, (324000 + 86399) / 86400
        // = 4. Zero remaining gives 0.
        return (seconds + secondsPerDay - 1) / secondsPerDay;
    }

    /**
     * True when the user license is currently valid but the remaining offline
     * window is at or below {@link #OFFLINE_EXPIRY_WARNING_LEAD}.
     *
     * Returns {@code false} when the user license is not valid.
     */
    public boolean isOfflineExpiryApproaching() {
        // Uses the full validity check so an expired or missing license never reports an
        // approaching offline expiry.
        if (!isUserLicenseValid()) {
            return false;
        }
        Duration remaining = getRemainingOfflineDuration();
        return remaining.compareTo(OFFLINE_EXPIRY_WARNING_LEAD) <= 0;
    }

    /**
     * Public facade for the received-date check, including the future-skew
     * allowance.
     */
    public boolean isReceivedDateBeforeCurrentDatePublic() {
        return isReceivedDateBeforeCurrentDate();
    }

    /**
     * Saving to disk is gated on a real, non-trial UserLicense.
     *
     * @return {@code true} iff a loaded license is valid and not flagged as a trial license.
     */
    public boolean isSavingAllowed() {
        UserLicense current = this.userLicense;
        // Trial licenses are rejected before validity so a valid trial still cannot save.
        if (current == null || current.isTrial()) {
            return false;
        }
        return isUserLicenseValid();
    }

    /**
     * Helper to know if the currently-loaded license is a trial license.
     * Returns {@code false} when no user license is loaded.
     */
    public boolean isTrialLicense() {
        UserLicense current = this.userLicense;
        return current != null && current.isTrial();
    }

    /**
     * Maps the license to a {@link UserLicense}, overwriting the stored
     * user license.
     * Mandatory features throw if missing so a license missing one cannot
     * be silently loaded as valid.
     */
    void mapLicenseToUserLicense(License license) {
        UserLicense buildedUserLicense = new UserLicense();
        buildedUserLicense.setAllowedNumber(requireFeature(license, "allowedNumber").getInt());

        // Expiry date is optional; leaving it unset makes the license non-expiring.
        if (license.get("expiryDate") != null) {
            buildedUserLicense.setExpiryDate(license.get("expiryDate").getDate());
        }

        // allowedNumber, firstname and receivedDate are mandatory features —
        // missing values indicate a malformed or tampered license.
        buildedUserLicense.setFirstname(requireFeature(license, "firstname").getString());

        // lastname is optional and defaults to an empty string.
        Feature lastName = license.get("lastname");
        // lastname is optional and defaults to an empty string.
        buildedUserLicense.setLastname(lastName != null ? lastName.getString() : "");

        if (license.get("company") != null) {
            buildedUserLicense.setCompany(license.get("company").getString());
        }
        if (license.get("sttEnabled") != null) {
            // Any non-zero byte enables speech-to-text; when the feature is absent the setter is
            // not called.
            buildedUserLicense.setSttEnabled(license.get("sttEnabled").getByte() != 0);
        }
        buildedUserLicense.setReceivedDate(requireFeature(license, "receivedDate").getDate());

        // maxOfflineDuration is optional and defaults to 30 days.
        Feature maxOfflineDurationFeature = license.get("maxOfflineDuration");
        // Absent maxOfflineDuration defaults to 30 days, i.e. 2,592,000,000 ms.
        long maxOfflineDuration = maxOfflineDurationFeature != null
                ? maxOfflineDurationFeature.getLong()
                : Duration.ofDays(30).toMillis();
        buildedUserLicense.setMaxOfflineDuration(maxOfflineDuration);

        if (license.get("username") != null) {
            buildedUserLicense.setUsername(license.get("username").getString());
        }
        if (license.get("licenseType") != null) {
            buildedUserLicense.setLicenseType(license.get("licenseType").getString());
        }

        // Assigned only after every mandatory feature was found, so readers never see a partially
        // built license.
        userLicense = buildedUserLicense;
    }

    /**
     * Returns the named feature or throws if missing. Used for the mandatory
     * features — see {@link #mapLicenseToUserLicense(License)}.
     */
    private static Feature requireFeature(License license, String name) {
        Feature feature = license.get(name);
        if (feature == null) {
            throw new IllegalArgumentException("License is missing required feature: " + name);
        }
        return feature;
    }

    public void clearUserLicense() {
        this.userLicense = null;
    }

}
