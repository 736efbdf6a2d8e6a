package eu.mimerix.easytranscript3.networking.automatictranscription.utils;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import lombok.experimental.UtilityClass;

@UtilityClass
public class STTUtils {

    /**
     * Formats a number of bytes with SI units (powers of 1000) and one decimal, e.g. 1,234,567
     * becomes "1.2 MB"; magnitudes under 1000 are printed as whole bytes, e.g. "512 B".
     *
     * @param bytes the number of bytes
     * @return the bytes as a human-readable string
     */
    public static String humanReadableByteCountSI(long bytes) {
        // Both bounds are symmetric and no absolute value is taken, so negative counts, even
        // Long.MIN_VALUE, format like positive ones.
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        // Six prefixes are enough: Long.MAX_VALUE scales to about 9.2 EB.
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // Scales until the value is below 999,950 instead of 1,000,000, so rounding to one decimal
        // never prints "1000.0 kB"; the last step is the division by 1000.0 below.
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }
}
