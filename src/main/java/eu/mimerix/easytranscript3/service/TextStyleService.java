/*
 * Builds editor TextStyle values and imported ETStyle values, filling any attribute a source
 * leaves unset from the formatting defaults in the configuration. fromCss parses an inline JavaFX
 * style string one property at a time, and fromNode feeds it the style attribute of an XML
 * element. resolveETStyle and getETStyleWithDefaults merge an ETStyle with the defaults into a
 * TextStyle or a new ETStyle. The configuration is read on each call, so changed defaults apply to
 * later conversions.
 */
package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.commons.io.importers.ETStyle;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.paint.Color;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.w3c.dom.Element;

@Slf4j
@Service
@RequiredArgsConstructor
public class TextStyleService {

    /**
     * Group 1 holds the digits directly before the first "pt" in a value, so "14pt" gives "14".
     */
    private static final Pattern FONT_SIZE_PATTERN = Pattern.compile("(\\d*)pt");

    private final ConfigurationService configurationService;

    /**
     * Only bold, italic, underline, size and font come from the configuration; strikethrough, both
     * colors and the last slot stay empty.
     */
    public TextStyle getDefaultStyle() {
        Configuration config = configurationService.getConfiguration();
        return new TextStyle(
                Optional.of(config.isFormattingBold()),
                Optional.of(config.isFormattingItalic()),
                Optional.of(config.isFormattingUnderlined()),
                Optional.empty(),
                Optional.of(config.getFormattingSize()),
                Optional.of(config.getFormattingFont()),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        );
    }

    /**
     * Returns a new ETStyle and leaves the argument unchanged. Each attribute except color falls
     * back to the configuration through Optional.or, so the get calls below always find a value.
     */
    public ETStyle getETStyleWithDefaults(ETStyle etStyle) {
        Configuration config = configurationService.getConfiguration();

        Optional<Boolean> bold = etStyle.getBold().or(() -> Optional.of(config.isFormattingBold()));
        Optional<Boolean> italic = etStyle.getItalic().or(() -> Optional.of(config.isFormattingItalic()));
        Optional<Boolean> underline = etStyle.getUnderlined().or(() -> Optional.of(config.isFormattingUnderlined()));

        Optional<Integer> fontSize = etStyle.getFontSize().or(() -> Optional.of(config.getFormattingSize()));
        Optional<String> fontFamily = etStyle.getFontFamily().or(() -> Optional.of(config.getFormattingFont()));

        // The color is normalized by parsing it with TextStyle.cssColor and writing it back with
        // Color.toString, which gives a hex form such as 0xff0000ff. An absent color stays null.
        Optional<Color> color = etStyle.getColor().map(TextStyle::cssColor);

        ETStyle withDefaults = new ETStyle();

        withDefaults.setBold(bold.get());
        withDefaults.setItalic(italic.get());
        withDefaults.setUnderlined(underline.get());
        withDefaults.setFontSize(fontSize.get());
        withDefaults.setFontFamily(fontFamily.get());
        withDefaults.setColor(color.map(Color::toString).orElse(null));

        return withDefaults;
    }

    /**
     * Unlike getETStyleWithDefaults, this always sets the text color to black, whatever color the
     * ETStyle holds, and leaves strikethrough and background unset.
     */
    public TextStyle resolveETStyle(ETStyle etStyle) {
        Configuration config = configurationService.getConfiguration();
        return new TextStyle(
                etStyle.getBold().or(() -> Optional.of(config.isFormattingBold())),
                etStyle.getItalic().or(() -> Optional.of(config.isFormattingItalic())),
                etStyle.getUnderlined().or(() -> Optional.of(config.isFormattingUnderlined())),
                Optional.empty(),
                etStyle.getFontSize().isPresent() ?
                        etStyle.getFontSize() : Optional.of(config.getFormattingSize()),
                etStyle.getFontFamily().isPresent() ?
                        etStyle.getFontFamily() : Optional.of(config.getFormattingFont()),
                Optional.of(Color.BLACK),
                Optional.empty(),
                Optional.empty()
        );
    }

    /**
     * Starts from the configured defaults and overrides only the properties present in style.
     * Unknown names and entries without a colon are ignored, and a later duplicate overrides an
     * earlier one. Example: "-fx-font-weight: bold; -fx-font-size: 14pt" gives bold true and size
     * 14, with italic, underline and font taken from the configuration.
     */
    public TextStyle fromCss(String style) {
        Configuration config = configurationService.getConfiguration();
        Optional<Boolean> bold = Optional.of(config.isFormattingBold()),
                italic = Optional.of(config.isFormattingItalic()),
                underline = Optional.of(config.isFormattingUnderlined()),
                strikethrough = Optional.empty();

        Optional<Integer> fontSize = Optional.of(config.getFormattingSize());
        Optional<String> fontFamily = Optional.of(config.getFormattingFont());

        Optional<Color> textColor = Optional.empty();
        Optional<Color> backgroundColor = Optional.empty();

        if (!style.isEmpty()) {
            // The -1 limit keeps trailing empty pieces, which the colon check below then skips.
            String[] props = style.split(";", -1);
            for (String prop : props) {
                // Limit 2 splits at the first colon only, so a value that contains colons stays
                // whole.
                String[] pair = prop.split(":", 2);
                if (pair.length < 2) continue;

                String propName = pair[0].trim();
                String propValue = pair[1].trim();

                switch (propName) {
                    case "-fx-font-size" -> {
                        Matcher matcher = FONT_SIZE_PATTERN.matcher(propValue);
                        // A value with no "pt" in it, such as "14px", falls back to 12 rather than
                        // to the configured size.
                        int sizePt = 12;
                        if (matcher.find()) sizePt = Integer.parseInt(matcher.group(1));
                        fontSize = Optional.of(sizePt);
                    }

                    case "-fx-font-family" -> {
                        // Quotes are added only when the value has neither a leading nor a
                        // trailing quote, so Arial becomes "Arial", while a value quoted on one
                        // side only is kept as it is.
                        if (!propValue.startsWith("\"") && !propValue.endsWith("\"")) {
                            propValue = "\"" + propValue + "\"";
                        }
                        fontFamily = Optional.of(propValue);
                    }

                    // Both property names set the text color, so whichever comes later in the
                    // string wins.
                    case "-fx-text-fill", "-fx-fill" -> textColor = Optional.of(TextStyle.cssColor(propValue));
                    case "-rtfx-background-color" -> backgroundColor = Optional.of(TextStyle.cssColor(propValue));

                    // Bold only for the exact value "bold"; values such as "700" or "BOLD" give
                    // false.
                    case "-fx-font-weight" -> bold = Optional.of("bold".equals(propValue));
                    case "-fx-font-style" -> italic = Optional.of("italic".equals(propValue));
                    case "-fx-underline" -> underline = Optional.of("true".equals(propValue));
                    case "-fx-strikethrough" -> strikethrough = Optional.of("true".equals(propValue));
                }
            }
        }

        return new TextStyle(
                bold,
                italic,
                underline,
                strikethrough,
                fontSize,
                fontFamily,
                textColor,
                backgroundColor,
                Optional.empty()
        );
    }

    /**
     * Under the DOM API a missing style attribute reads as an empty string, which fromCss answers
     * with the plain defaults.
     */
    public TextStyle fromNode(Element styledText) {
        String style = styledText.getAttribute("style");
        return fromCss(style);
    }
}
