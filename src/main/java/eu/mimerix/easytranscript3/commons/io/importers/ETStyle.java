package eu.mimerix.easytranscript3.commons.io.importers;

import java.util.Objects;
import java.util.Optional;

public class ETStyle {
    private Optional<String> fontFamily = Optional.empty();
    private Optional<Integer> fontSize = Optional.empty();
    private Optional<Boolean> bold = Optional.empty();
    private Optional<Boolean> italic = Optional.empty();
    private Optional<Boolean> underlined = Optional.empty();
    private Optional<String> color = Optional.empty();

    /**
     * Converts the transcript style to a css string for JavaFX.
     *
     * @return the css string for the transcript
     */
    public String toFullString() {
        // Properties that are empty are left out, so a style with nothing set renders as the empty
        // string. Output order is always family, size, weight, style, underline, fill.
        StringBuilder style = new StringBuilder();
        fontFamily.ifPresent(f -> style.append("-fx-font-family: ").append(f).append(";"));
        // The size is an integer in pixels; a size of 13 renders as "-fx-font-size: 13px;".
        fontSize.ifPresent(f -> style.append("-fx-font-size: ").append(f).append("px;"));
        // A present false writes "normal" explicitly, which is different from leaving the weight
        // out, so false and empty are two distinct states.
        bold.ifPresent(f -> style.append("-fx-font-weight: ").append(f ? "bold" : "normal").append(";"));
        italic.ifPresent(f -> style.append("-fx-font-style: ").append(f ? "italic" : "normal").append(";"));
        underlined.ifPresent(f -> style.append("-fx-underline: ").append(f).append(";"));
        color.ifPresent(f -> style.append("-fx-fill: ").append(f).append(";"));
        return style.toString();
    }

    /**
     * Returns the full style of the style.
     *
     * @return the full style of the style
     */
    @Override
    public String toString() {
        return toFullString();
    }

    public Optional<Boolean> getBold() {
        return bold;
    }

    public Optional<Boolean> getItalic() {
        return italic;
    }

    public Optional<Boolean> getUnderlined() {
        return underlined;
    }

    public Optional<String> getFontFamily() {
        return fontFamily;
    }

    /**
     * A null family clears the property instead of storing a null.
     */
    public void setFontFamily(String fontFamily) {
        this.fontFamily = Optional.ofNullable(fontFamily);
    }

    public Optional<Integer> getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = Optional.of(fontSize);
    }

    public Optional<Boolean> isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = Optional.of(bold);
    }

    public Optional<Boolean> isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = Optional.of(italic);
    }

    public Optional<Boolean> isUnderlined() {
        return underlined;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = Optional.of(underlined);
    }

    public Optional<String> getColor() {
        return color;
    }

    /**
     * A null color clears the property, the same as for the font family.
     */
    public void setColor(String color) {
        this.color = Optional.ofNullable(color);
    }

    /**
     * Fills every empty property of this style with the value of the other style.
     *
     * @param other the other style
     */
    public void overwriteWith(ETStyle other) {
        // This style wins wherever it has a value, and the other style only fills the gaps. With
        // this bold=false and other bold=true, bold stays false.
        if (fontFamily.isEmpty() && other.fontFamily.isPresent()) {
            fontFamily = other.fontFamily;
        }
        if (fontSize.isEmpty() && other.fontSize.isPresent()) {
            fontSize = other.fontSize;
        }
        if (bold.isEmpty() && other.bold.isPresent()) {
            bold = other.bold;
        }
        if (italic.isEmpty() && other.italic.isPresent()) {
            italic = other.italic;
        }
        if (underlined.isEmpty() && other.underlined.isPresent()) {
            underlined = other.underlined;
        }
        if (color.isEmpty() && other.color.isPresent()) {
            color = other.color;
        }
    }

    /**
     * Checks if the style is the same as the other style.
     *
     * @param o the other style
     * @return true if the style is the same
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ETStyle etStyle)) return false;
        // Empty and present-false count as different, so two styles that render alike can still be
        // unequal.
        return Objects.equals(fontFamily, etStyle.fontFamily) && Objects.equals(fontSize, etStyle.fontSize) && Objects.equals(bold, etStyle.bold) && Objects.equals(italic, etStyle.italic) && Objects.equals(underlined, etStyle.underlined) && Objects.equals(color, etStyle.color);
    }

    /**
     * Returns the hash code of the style.
     *
     * @return the hash code of the style
     */
    @Override
    public int hashCode() {
        return Objects.hash(fontFamily, fontSize, bold, italic, underlined, color);
    }
}
