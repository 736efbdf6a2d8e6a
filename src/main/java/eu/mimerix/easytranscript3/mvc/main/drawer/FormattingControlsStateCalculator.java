package eu.mimerix.easytranscript3.mvc.main.drawer;

import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import java.util.List;

import javafx.scene.text.TextAlignment;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * <p>Computes the display state of the formatting drawer (bold, italic, underline, font size,
 * font family, alignment) from {@link TextStyle}s and {@link ParStyle}s, either aggregated for a
 * selection or for a single caret position. Missing style values fall back to the configured
 * defaults.</p>
 */
@Component
@RequiredArgsConstructor
public class FormattingControlsStateCalculator {

    private final ConfigurationService configurationService;

    /**
     * <p>Aggregates formatting state across all given text styles. The bold/italic/underline flags
     * are only set if <b>all</b> styles match the respective attribute; font size and family are only
     * set if all styles agree (otherwise -1 and an empty string). The per-style "any match" flags
     * indicate whether <b>at least one</b> style matches. Alignment is aggregated separately over the
     * paragraph styles: a shared alignment is returned, otherwise {@code null}.</p>
     *
     * @param selectedTextStyles text styles of the selection
     * @param selectedParStyles  paragraph styles of the selection
     * @return aggregated {@link FormattingState}
     */
    public FormattingState forSelection(List<TextStyle> selectedTextStyles, List<ParStyle> selectedParStyles) {
        Configuration config = configurationService.getConfiguration();
        boolean defaultBold = config.isFormattingBold();
        boolean defaultItalic = config.isFormattingItalic();
        boolean defaultUnderline = config.isFormattingUnderlined();
        int defaultSize = config.getFormattingSize();
        String defaultFont = config.getFormattingFont();

        boolean boldAny = false;
        boolean italicAny = false;
        boolean underlineAny = false;
        boolean boldAll = true;
        boolean italicAll = true;
        boolean underlineAll = true;
        int commonSize = 0;
        boolean sizeSeen = false;
        boolean sizeMixed = false;
        String commonFamily = null;
        boolean familyMixed = false;

        // The loop fills both the "all" and the "any" flags in one pass. With an empty list the
        // "all" flags stay true and the "any" flags stay false, the size becomes -1 and the family
        // becomes empty.
        for (TextStyle style : selectedTextStyles) {
            boolean b = style.boldOptional.orElse(defaultBold);
            boolean i = style.italicOptional.orElse(defaultItalic);
            boolean u = style.underlineOptional.orElse(defaultUnderline);
            boldAny |= b;
            italicAny |= i;
            underlineAny |= u;
            boldAll &= b;
            italicAll &= i;
            underlineAll &= u;

            // Once sizes differ, the result is already -1, so later styles are not read for size
            // at all.
            if (!sizeMixed) {
                int size = style.fontSizeOptional.orElse(defaultSize);
                if (!sizeSeen) {
                    commonSize = size;
                    sizeSeen = true;
                } else if (commonSize != size) {
                    sizeMixed = true;
                }
            }
            if (!familyMixed) {
                // Quotes are stripped before comparing, so a quoted family and the same unquoted
                // name count as one family and are shown without quotes.
                String family = style.fontFamilyOptional.orElse(defaultFont).replace("\"", "");
                if (commonFamily == null) {
                    commonFamily = family;
                } else if (!commonFamily.equals(family)) {
                    familyMixed = true;
                }
            }
        }

        // Example: sizes 12, 12, 14 give -1; sizes 12, 12 give 12; no styles give -1.
        int fontSize = sizeSeen && !sizeMixed ? commonSize : -1;
        String fontFamily = commonFamily != null && !familyMixed ? commonFamily : "";

        TextAlignment alignment = null;
        boolean alignmentSeen = false;
        boolean alignmentMixed = false;
        for (ParStyle parStyle : selectedParStyles) {
            // A paragraph with no alignment counts as LEFT, so one unset paragraph and one LEFT
            // paragraph agree on LEFT.
            TextAlignment a = parStyle.alignment.orElse(TextAlignment.LEFT);
            if (!alignmentSeen) {
                alignment = a;
                alignmentSeen = true;
            } else if (alignment != a) {
                alignmentMixed = true;
            }
        }
        // A null alignment means mixed here, but it also comes back null when there are no
        // paragraph styles.
        if (alignmentMixed) {
            alignment = null;
        }

        return new FormattingState(boldAll, italicAll, underlineAll, boldAny, italicAny, underlineAny, fontSize, fontFamily, alignment);
    }

    /**
     * Computes the formatting state for a caret position. The font family is taken from
     * {@code styleAtCaret} if it has one, otherwise from {@code fontFamilyFallback}, otherwise from
     * the configuration.
     * <p>The per-style "any" flags equal the selected booleans: a caret has no aggregation.</p>
     *
     * @param styleAtCaret        text style at the caret
     * @param fontFamilyFallback  style whose font family is used if the caret style has none
     * @param paragraphStyle      paragraph style of the caret line (used for the alignment)
     * @return caret-based {@link FormattingState}
     */
    public FormattingState forCaret(TextStyle styleAtCaret, TextStyle fontFamilyFallback, ParStyle paragraphStyle) {
        Configuration config = configurationService.getConfiguration();

        boolean bold = styleAtCaret.boldOptional.orElse(config.isFormattingBold());
        boolean italic = styleAtCaret.italicOptional.orElse(config.isFormattingItalic());
        boolean underline = styleAtCaret.underlineOptional.orElse(config.isFormattingUnderlined());
        int fontSize = styleAtCaret.fontSizeOptional.orElse(config.getFormattingSize());

        // The fallback is used only when the caret style has no family of its own. Its family may
        // be empty too, and then the configured font is used.
        TextStyle familySource = styleAtCaret.fontFamilyOptional.isPresent() ? styleAtCaret : fontFamilyFallback;
        String fontFamily = familySource.fontFamilyOptional
                .map(f -> f.replace("\"", ""))
                .orElse(config.getFormattingFont().replace("\"", ""));

        TextAlignment alignment = paragraphStyle.alignment.orElse(TextAlignment.LEFT);

        // The selected flags are passed twice because one caret style is both "all" and "any".
        return new FormattingState(bold, italic, underline, bold, italic, underline, fontSize, fontFamily, alignment);
    }

    /**
     * Checks whether the provided formatting state deviates from the defaults from the configuration.
     *
     * @param state current {@link FormattingState}
     * @return true if formatting deviates from defaults
     */
    public boolean deviatesFromDefaults(FormattingState state) {
        Configuration config = configurationService.getConfiguration();
        TextAlignment defaultAlignment = config.getFormattingParagraphAlignment();

        // A null alignment is treated as LEFT, so it deviates only when the configured default is
        // not LEFT.
        boolean textAlignmentDeviates = (state.alignment() == null && defaultAlignment != TextAlignment.LEFT)
                || (state.alignment() != null && !state.alignment().equals(defaultAlignment));

        // The "any" flags are compared rather than the "all" flags. A selection that is partly
        // bold therefore counts as deviating from a default of not bold. A mixed size of -1 or an
        // empty family always counts as deviating.
        return textAlignmentDeviates
                || state.boldAnyMatch() != config.isFormattingBold()
                || state.italicAnyMatch() != config.isFormattingItalic()
                || state.underlineAnyMatch() != config.isFormattingUnderlined()
                || state.fontSize() != config.getFormattingSize()
                || !state.fontFamily().equals(config.getFormattingFont().replace("\"", ""));
    }
}
