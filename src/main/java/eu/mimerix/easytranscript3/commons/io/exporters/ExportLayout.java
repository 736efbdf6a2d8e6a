package eu.mimerix.easytranscript3.commons.io.exporters;

import eu.mimerix.easytranscript3.commons.types.Configuration;

/**
 * Page layout values shared by the exporters.
 */
final class ExportLayout {

    /**
     * Width of one digit relative to the font size, wide enough for the digits of common fonts.
     */
    private static final double DIGIT_WIDTH_EM = 0.6;

    /**
     * Gap between the number and the text, relative to the font size.
     */
    private static final double GAP_EM = 1.0;

    /**
     * Twips per point.
     */
    private static final int TWIPS_PER_POINT = 20;

    private ExportLayout() {
    }

    /**
     * Width of the column that holds the paragraph numbers: room for the digits of the highest
     * number plus a gap, at the given font size. For example 9 paragraphs at 12 pt give 384 twips,
     * 120 paragraphs give 672.
     *
     * @param paragraphCount the number of paragraphs, i.e. the highest number printed.
     * @param fontSizePoints the font size of the numbers in points.
     * @return the column width in twips.
     */
    static int numberColumnTwips(int paragraphCount, int fontSizePoints) {
        // The max reserves one digit for zero or negative counts: 0 paragraphs at 10 pt give (0.6
        // + 1.0) × 10 × 20 = 320 twips.
        int digits = Integer.toString(Math.max(paragraphCount, 1)).length();
        // ceil rounds up before the cast, so the column is never narrower than computed.
        return (int) Math.ceil((digits * DIGIT_WIDTH_EM + GAP_EM) * fontSizePoints * TWIPS_PER_POINT);
    }

    /**
     * The family of the configured text font, without the quotes it may be stored with, so it
     * matches the names the exporters put into their font tables.
     *
     * @param configuration the configuration.
     * @return the font family name.
     */
    static String defaultFontFamily(Configuration configuration) {
        // Every double quote is removed, not only the surrounding ones.
        return configuration.getFormattingFont().replace("\"", "");
    }
}
