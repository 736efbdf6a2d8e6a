/*
 * Holds nine optional character attributes. Each update method copies all nine fields and replaces
 * one, and updateWith lays a mixin over this style. toCss gives JavaFX CSS for the editor and the
 * transcript XML, and toRealCss gives plain CSS for HTML. Both write the properties in a fixed
 * order, so equal styles give equal strings. equals and hashCode cover all nine fields, the word
 * onset included, so two ranges that differ only in onset have different styles.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.paint.Color;

/**
 * The character style of a range of the transcript. Every attribute is optional: an attribute that
 * is not set stands for the configured default. Instances are immutable; the update methods return
 * changed copies.
 */
public class TextStyle {

    /**
     * All attributes unset; its toCss is "".
     */
    public static final TextStyle EMPTY = new TextStyle();

    /**
     * None of these fields may be null; an unset attribute is Optional.empty(). The update methods
     * and CSS writers call them without checks.
     */
    public final Optional<Boolean> boldOptional;
    public final Optional<Boolean> italicOptional;
    public final Optional<Boolean> underlineOptional;
    public final Optional<Boolean> strikethroughOptional;
    public final Optional<Integer> fontSizeOptional;
    public final Optional<String> fontFamilyOptional;
    public final Optional<Color> textColorOptional;
    public final Optional<Color> backgroundColorOptional;
    /**
     * Where the word of this range starts in the media (ms), set for the words of an automatic
     * transcription. It keeps words with different onsets in separate ranges.
     */
    public final Optional<Long> wordOnsetMsOptional;

    public TextStyle() {
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Every argument must be a non-null Optional, possibly empty.
     */
    public TextStyle(Optional<Boolean> bold, Optional<Boolean> italic, Optional<Boolean> underline,
                     Optional<Boolean> strikethrough, Optional<Integer> fontSize, Optional<String> fontFamily,
                     Optional<Color> textColor, Optional<Color> backgroundColor, Optional<Long> wordOnsetMs) {
        this.boldOptional = bold;
        this.italicOptional = italic;
        this.underlineOptional = underline;
        this.strikethroughOptional = strikethrough;
        this.fontSizeOptional = fontSize;
        this.fontFamilyOptional = fontFamily;
        this.textColorOptional = textColor;
        this.backgroundColorOptional = backgroundColor;
        this.wordOnsetMsOptional = wordOnsetMs;
    }

    /**
     * Shortcut for a style that sets only the font size, built on top of EMPTY.
     */
    public static TextStyle fontSize(int fontSize) {
        return EMPTY.updateFontSize(fontSize);
    }

    public static TextStyle fontFamily(String family) {
        return EMPTY.updateFontFamily(family);
    }

    /**
     * Parses a CSS colour such as {@code #ff0000}, {@code rgba(255,0,0,1.0)} or {@code red}.
     */
    public static Color cssColor(String color) {
        // Color.web throws IllegalArgumentException for text it cannot parse. Trimming first lets
        // values such as " red" from split CSS parse.
        return Color.web(color.trim());
    }

    /**
     * Writes a colour as {@code rgba(r,g,b,a)}, which both JavaFX CSS and browsers read.
     */
    public static String cssColor(Color color) {
        // Channels are rounded to 0–255, e.g. 0.5 gives round(127.5) = 128. Opacity is written as
        // a double, so Color.RED becomes "rgba(255,0,0,1.0)".
        int red = (int) Math.round(color.getRed() * 255);
        int green = (int) Math.round(color.getGreen() * 255);
        int blue = (int) Math.round(color.getBlue() * 255);
        return "rgba(" + red + "," + green + "," + blue + "," + color.getOpacity() + ")";
    }

    /**
     * A font family is written quoted, so names with spaces stay one value.
     */
    private static String quoted(String family) {
        // Only the first character is checked: Open Sans becomes "Open Sans", and a value that
        // already starts with a quote is left unchanged.
        return family.startsWith("\"") ? family : "\"" + family + "\"";
    }

    public TextStyle updateBold(boolean bold) {
        return new TextStyle(Optional.of(bold), italicOptional, underlineOptional, strikethroughOptional, fontSizeOptional,
                fontFamilyOptional, textColorOptional, backgroundColorOptional, wordOnsetMsOptional);
    }

    public TextStyle updateItalic(boolean italic) {
        return new TextStyle(boldOptional, Optional.of(italic), underlineOptional, strikethroughOptional, fontSizeOptional,
                fontFamilyOptional, textColorOptional, backgroundColorOptional, wordOnsetMsOptional);
    }

    public TextStyle updateUnderline(boolean underline) {
        return new TextStyle(boldOptional, italicOptional, Optional.of(underline), strikethroughOptional, fontSizeOptional,
                fontFamilyOptional, textColorOptional, backgroundColorOptional, wordOnsetMsOptional);
    }

    public TextStyle updateFontSize(int fontSize) {
        return new TextStyle(boldOptional, italicOptional, underlineOptional, strikethroughOptional, Optional.of(fontSize),
                fontFamilyOptional, textColorOptional, backgroundColorOptional, wordOnsetMsOptional);
    }

    /**
     * Optional.of throws NullPointerException for a null family.
     */
    public TextStyle updateFontFamily(String fontFamily) {
        return new TextStyle(boldOptional, italicOptional, underlineOptional, strikethroughOptional, fontSizeOptional,
                Optional.of(fontFamily), textColorOptional, backgroundColorOptional, wordOnsetMsOptional);
    }

    /**
     * ofNullable here means a null colour clears the text colour instead of failing.
     */
    public TextStyle updateTextColor(Color textColor) {
        return new TextStyle(boldOptional, italicOptional, underlineOptional, strikethroughOptional, fontSizeOptional,
                fontFamilyOptional, Optional.ofNullable(textColor), backgroundColorOptional, wordOnsetMsOptional);
    }

    /**
     * Sets the word onset; null removes it.
     */
    public TextStyle updateWordOnsetMs(Long wordOnsetMs) {
        return new TextStyle(boldOptional, italicOptional, underlineOptional, strikethroughOptional, fontSizeOptional,
                fontFamilyOptional, textColorOptional, backgroundColorOptional, Optional.ofNullable(wordOnsetMs));
    }

    /**
     * Returns this style with every attribute the mixin sets taken from the mixin.
     */
    public TextStyle updateWith(TextStyle mixin) {
        // Example: this style is bold true and size 12, and the mixin is bold false. The result is
        // bold false and size 12. An unset mixin attribute can never clear a set one.
        return new TextStyle(
                mixin.boldOptional.isPresent() ? mixin.boldOptional : boldOptional,
                mixin.italicOptional.isPresent() ? mixin.italicOptional : italicOptional,
                mixin.underlineOptional.isPresent() ? mixin.underlineOptional : underlineOptional,
                mixin.strikethroughOptional.isPresent() ? mixin.strikethroughOptional : strikethroughOptional,
                mixin.fontSizeOptional.isPresent() ? mixin.fontSizeOptional : fontSizeOptional,
                mixin.fontFamilyOptional.isPresent() ? mixin.fontFamilyOptional : fontFamilyOptional,
                mixin.textColorOptional.isPresent() ? mixin.textColorOptional : textColorOptional,
                mixin.backgroundColorOptional.isPresent() ? mixin.backgroundColorOptional : backgroundColorOptional,
                mixin.wordOnsetMsOptional.isPresent() ? mixin.wordOnsetMsOptional : wordOnsetMsOptional);
    }

    /**
     * The JavaFX CSS of the set attributes, as TextStyleService.fromCss reads it back. The colour is
     * written for Text nodes (-fx-fill) and for labels (-fx-text-fill). The word onset is not part of
     * the CSS.
     */
    public String toCss() {
        StringBuilder sb = new StringBuilder();
        // False values are written as "normal", not left out, so an explicit off overrides
        // whatever default applies.
        boldOptional.ifPresent(b -> sb.append("-fx-font-weight: ").append(b ? "bold" : "normal").append(";"));
        italicOptional.ifPresent(b -> sb.append("-fx-font-style: ").append(b ? "italic" : "normal").append(";"));
        underlineOptional.ifPresent(b -> sb.append("-fx-underline: ").append(b).append(";"));
        strikethroughOptional.ifPresent(b -> sb.append("-fx-strikethrough: ").append(b).append(";"));
        // Sizes are in points, e.g. 12 gives "-fx-font-size: 12pt;".
        fontSizeOptional.ifPresent(size -> sb.append("-fx-font-size: ").append(size).append("pt;"));
        fontFamilyOptional.ifPresent(family -> sb.append("-fx-font-family: ").append(quoted(family)).append(";"));
        // Example: Color.RED writes "-fx-fill: rgba(255,0,0,1.0);-fx-text-fill:
        // rgba(255,0,0,1.0);", one for Text nodes and one for labels.
        textColorOptional.ifPresent(color -> {
            String css = cssColor(color);
            sb.append("-fx-fill: ").append(css).append(";");
            sb.append("-fx-text-fill: ").append(css).append(";");
        });
        // -rtfx-background-color is RichTextFX's property for the background behind text.
        backgroundColorOptional.ifPresent(color -> sb.append("-rtfx-background-color: ").append(cssColor(color)).append(";"));
        return sb.toString();
    }

    /**
     * The plain CSS of the set attributes, for HTML.
     */
    public String toRealCss() {
        StringBuilder sb = new StringBuilder();
        boldOptional.ifPresent(b -> sb.append("font-weight: ").append(b ? "bold" : "normal").append(";"));
        italicOptional.ifPresent(b -> sb.append("font-style: ").append(b ? "italic" : "normal").append(";"));
        // Plain CSS has one text-decoration property for both lines, so the two flags are
        // combined. Underline and strikethrough both true give "text-decoration: underline
        // line-through;". Both set to false give "text-decoration: none;", and both unset write
        // nothing.
        boolean underline = underlineOptional.orElse(false);
        boolean strikethrough = strikethroughOptional.orElse(false);
        if (underline || strikethrough) {
            sb.append("text-decoration:").append(underline ? " underline" : "").append(strikethrough ? " line-through" : "").append(";");
        } else if (underlineOptional.isPresent() || strikethroughOptional.isPresent()) {
            sb.append("text-decoration: none;");
        }
        fontSizeOptional.ifPresent(size -> sb.append("font-size: ").append(size).append("pt;"));
        // Double quotes become single ones, e.g. "Open Sans" becomes 'Open Sans', so the value
        // holds no double quote.
        fontFamilyOptional.ifPresent(family -> sb.append("font-family: ").append(quoted(family).replace('"', '\'')).append(";"));
        // Plain CSS needs only color, unlike the two fill properties of toCss.
        textColorOptional.ifPresent(color -> sb.append("color: ").append(cssColor(color)).append(";"));
        backgroundColorOptional.ifPresent(color -> sb.append("background-color: ").append(cssColor(color)).append(";"));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextStyle that)) return false;
        // The word onset takes part in equality, even though neither CSS method writes it.
        return boldOptional.equals(that.boldOptional)
                && italicOptional.equals(that.italicOptional)
                && underlineOptional.equals(that.underlineOptional)
                && strikethroughOptional.equals(that.strikethroughOptional)
                && fontSizeOptional.equals(that.fontSizeOptional)
                && fontFamilyOptional.equals(that.fontFamilyOptional)
                && textColorOptional.equals(that.textColorOptional)
                && backgroundColorOptional.equals(that.backgroundColorOptional)
                && wordOnsetMsOptional.equals(that.wordOnsetMsOptional);
    }

    @Override
    public int hashCode() {
        return Objects.hash(boldOptional, italicOptional, underlineOptional, strikethroughOptional, fontSizeOptional,
                fontFamilyOptional, textColorOptional, backgroundColorOptional, wordOnsetMsOptional);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the output the same on every system locale. An unset onset prints as
        // null.
        return String.format(Locale.ROOT, "TextStyle[%s, onset=%s]", toCss(), wordOnsetMsOptional.orElse(null));
    }
}
