package eu.mimerix.easytranscript3.networking;

import com.github.zafarkhaja.semver.Version;

/**
 * Builds the {@code User-Agent} header value for outgoing requests. The product token is fixed
 * ({@code easytranscript}); the version of the running client is appended when it is known.
 */
public final class ClientUserAgent {

    /** The product token. */
    public static final String PRODUCT = "easytranscript";

    /**
     * Version 0 counts as an unknown version, so it is treated the same as null.
     */
    private static final Version UNKNOWN = Version.of(0L);

    private ClientUserAgent() {
    }

    /**
     * Builds the {@code User-Agent} string for a client running at the given version.
     *
     * @param version the client version, or {@code null} when it is not known
     * @return {@code easytranscript/<version>}, or just {@code easytranscript} when the version is missing or 0
     */
    public static String of(Version version) {
        // Gives "easytranscript/3.1.0" for version 3.1.0, and just "easytranscript" for null or 0.
        if (version == null || UNKNOWN.equals(version)) {
            return PRODUCT;
        }
        return PRODUCT + "/" + version;
    }
}
