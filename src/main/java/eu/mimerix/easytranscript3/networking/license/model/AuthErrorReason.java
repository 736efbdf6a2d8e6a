package eu.mimerix.easytranscript3.networking.license.model;

import java.util.Locale;

import org.springframework.http.HttpHeaders;

/**
 * Machine-readable reasons read from the {@code X-Auth-Error-Reason} response header.
 */
public enum AuthErrorReason {

  /** Username or password not recognised. */
  BAD_CREDENTIALS,

  /** The license key is invalid. */
  LICENSE_KEY_INVALID,

  /** License subscription has expired. */
  ACCOUNT_EXPIRED,

  /** Account is disabled. */
  ACCOUNT_DISABLED,

  /** All client seats are currently in use. */
  SEATS_EXHAUSTED,

  /** The shop backend could not be reached. */
  SHOP_UNREACHABLE,

  /** A trial key is required but was not provided. */
  TRIAL_KEY_REQUIRED,

  /** The client version is too old. */
  CLIENT_OUTDATED,

  /** Fallback for a missing or unrecognised header. */
  UNKNOWN;

  /**
   * Header lookup goes through HttpHeaders, which matches header names case-insensitively.
   */
  public static final String HEADER = "X-Auth-Error-Reason";

  /**
   * Parses the {@code X-Auth-Error-Reason} response header.
   * Returns {@link #UNKNOWN} if the header is absent or has an unrecognised value.
   */
  public static AuthErrorReason fromHeader(HttpHeaders headers) {
    // A null header set, such as from an error without a response, is treated like a missing
    // header.
    if (headers == null) {
      return UNKNOWN;
    }
    String raw = headers.getFirst(HEADER);
    if (raw == null || raw.isBlank()) {
      return UNKNOWN;
    }
    // Values are trimmed and lowercased with the ROOT locale, so " Seats-Exhausted " still
    // matches, and locales such as Turkish cannot change the letter mapping.
    return switch (raw.trim().toLowerCase(Locale.ROOT)) {
      case "bad-credentials" -> BAD_CREDENTIALS;
      case "license-key-invalid" -> LICENSE_KEY_INVALID;
      case "account-expired" -> ACCOUNT_EXPIRED;
      case "account-disabled" -> ACCOUNT_DISABLED;
      case "seats-exhausted" -> SEATS_EXHAUSTED;
      case "shop-unreachable" -> SHOP_UNREACHABLE;
      case "trial-key-required" -> TRIAL_KEY_REQUIRED;
      case "client-outdated" -> CLIENT_OUTDATED;
      // Unknown values fall back to UNKNOWN rather than throwing, so newer server reasons stay
      // readable by older clients.
      default -> UNKNOWN;
    };
  }
}
