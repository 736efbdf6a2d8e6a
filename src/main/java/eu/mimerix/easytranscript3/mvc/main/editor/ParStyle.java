/*
 * Holds one optional alignment and converts it to CSS (for the XML and the editor) and to bytes
 * (for the clipboard). fromCss reads what toCss writes. updateWith merges two styles, and a set
 * alignment in the mixin wins.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javafx.scene.text.TextAlignment;

import org.fxmisc.richtext.model.Codec;

/**
 * The style of a paragraph of the transcript: its alignment. An unset alignment is drawn left
 * aligned. Instances are immutable.
 */
public class ParStyle {

    public static final ParStyle EMPTY = new ParStyle();

    /**
     * Clipboard codec, used by the text area's style codecs.
     */
    public static final Codec<ParStyle> CODEC = new Codec<>() {

        // The optional wrapper lets an unset alignment round-trip through the clipboard as empty,
        // not as a default value.
        private final Codec<Optional<TextAlignment>> alignmentCodec = Codec.optionalCodec(Codec.enumCodec(TextAlignment.class));

        @Override
        public String getName() {
            return "par-style";
        }

        @Override
        public void encode(DataOutputStream os, ParStyle style) throws IOException {
            alignmentCodec.encode(os, style.alignment);
        }

        @Override
        public ParStyle decode(DataInputStream is) throws IOException {
            return new ParStyle(alignmentCodec.decode(is));
        }
    };

    /**
     * Must not be null: equals, hashCode, toCss, updateWith and the codec all use it directly.
     * Unset is Optional.empty().
     */
    public final Optional<TextAlignment> alignment;

    public ParStyle() {
        this(Optional.empty());
    }

    public ParStyle(Optional<TextAlignment> alignment) {
        this.alignment = alignment;
    }

    public static ParStyle alignLeft() {
        return new ParStyle(Optional.of(TextAlignment.LEFT));
    }

    public static ParStyle alignCenter() {
        return new ParStyle(Optional.of(TextAlignment.CENTER));
    }

    public static ParStyle alignRight() {
        return new ParStyle(Optional.of(TextAlignment.RIGHT));
    }

    public static ParStyle alignJustify() {
        return new ParStyle(Optional.of(TextAlignment.JUSTIFY));
    }

    /**
     * Reads what {@link #toCss()} writes; anything else gives an unset alignment.
     */
    public static ParStyle fromCss(String css) {
        // Example: "color: red; -fx-text-alignment: Center;" splits into two properties, and the
        // second matches, giving CENTER. The first matching property decides, and an unknown value
        // such as "middle" gives EMPTY. An empty string has no colon and gives EMPTY.
        for (String property : css.split(";")) {
            String[] pair = property.split(":", 2);
            if (pair.length == 2 && pair[0].trim().equals("-fx-text-alignment")) {
                try {
                    return new ParStyle(Optional.of(TextAlignment.valueOf(pair[1].trim().toUpperCase(Locale.ROOT))));
                } catch (IllegalArgumentException e) {
                    return EMPTY;
                }
            }
        }
        return EMPTY;
    }

    public ParStyle updateWith(ParStyle mixin) {
        // An unset mixin returns this same instance. A set one replaces the alignment, e.g. CENTER
        // updated with RIGHT gives RIGHT.
        return mixin.alignment.isPresent() ? new ParStyle(mixin.alignment) : this;
    }

    public String toCss() {
        // JUSTIFY gives "-fx-text-alignment: justify;" and an unset alignment gives "".
        return alignment.map(a -> "-fx-text-alignment: " + a.name().toLowerCase(Locale.ROOT) + ";").orElse("");
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the alignment, so EMPTY equals any new ParStyle().
        return this == o || (o instanceof ParStyle that && alignment.equals(that.alignment));
    }

    @Override
    public int hashCode() {
        return alignment.hashCode();
    }

    @Override
    public String toString() {
        return "ParStyle[" + toCss() + "]";
    }
}
