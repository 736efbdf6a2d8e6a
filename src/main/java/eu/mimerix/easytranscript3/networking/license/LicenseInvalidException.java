package eu.mimerix.easytranscript3.networking.license;

/** Thrown when a license is invalid. */
public class LicenseInvalidException extends RuntimeException {
  /**
   * Unchecked, so callers are not forced to declare it.
   */
  public LicenseInvalidException(String message) {
    super(message);
  }
}
