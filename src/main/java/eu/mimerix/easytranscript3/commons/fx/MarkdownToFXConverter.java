package eu.mimerix.easytranscript3.commons.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.springframework.stereotype.Component;

/**
 * Turns the Markdown of a changelog into JavaFX nodes. Supported are headings ({@code #} to
 * {@code ######}), unordered ({@code -}, {@code *}, {@code +}) and ordered ({@code 1.}) list items,
 * indented by their leading spaces, horizontal rules, and paragraphs whose lines are joined. Inside
 * these, {@code **bold**}/{@code __bold__}, {@code *italic*}/{@code _italic_}, {@code `code`} and
 * links {@code [text](url)} (shown as underlined text) are styled; emphasis may be nested.
 * <p>
 * Every block is a {@link TextFlow} with the style class "markdown-paragraph", "markdown-heading"
 * plus "markdown-h1" to "markdown-h6", or "markdown-list-item"; styled runs are {@link Text}s with
 * the style classes "markdown-bold", "markdown-italic", "markdown-code" or "markdown-link".
 */
@Component
public class MarkdownToFXConverter {

    /**
     * Closing hashes and trailing blanks are dropped, so "## Fixes ##" gives level 2 with the text
     * "Fixes". A hash must be followed by whitespace, so "#tag" stays a paragraph line.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");
    private static final Pattern UNORDERED_ITEM = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");
    private static final Pattern ORDERED_ITEM = Pattern.compile("^(\\s*)(\\d+)[.)]\\s+(.*)$");
    /**
     * Three or more of the same character, with optional blanks between them. Both "---" and "* *
     * *" match.
     */
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");
    /**
     * Double markers are tried before single ones. Otherwise "*" would match "**bold**" as italic
     * around "*bold". The underscore forms need no word character on either side, so snake_case
     * names stay plain.
     */
    private static final Pattern INLINE = Pattern.compile(
            "\\*\\*(.+?)\\*\\*|(?<!\\w)__(.+?)__(?!\\w)|\\*(.+?)\\*|(?<!\\w)_(.+?)_(?!\\w)|`([^`]+)`|\\[([^]]+)]\\(([^)]*)\\)");
    private static final double INDENT_PER_LEVEL = 16;
    /**
     * Indexed by heading level minus one. Levels 5 and 6 keep the normal size.
     */
    private static final String[] HEADING_SIZES = {"1.6", "1.4", "1.2", "1.1", "1", "1"};

    /**
     * @param markdown the Markdown text; null gives an empty box
     * @return a box holding one node per block, in order
     */
    public VBox parseMarkdownToTextFlow(String markdown) {
        VBox box = new VBox(6);
        box.getStyleClass().add("markdown");
        if (markdown == null) {
            return box;
        }
        StringBuilder paragraph = new StringBuilder();
        // \R splits on \n, \r\n and \r alike. Blank lines end a paragraph and add no block, so an
        // empty text gives an empty box.
        for (String line : markdown.split("\\R")) {
            Matcher heading = HEADING.matcher(line);
            Matcher unordered = UNORDERED_ITEM.matcher(line);
            Matcher ordered = ORDERED_ITEM.matcher(line);
            // A line counts as paragraph text only when no block pattern matches it.
            boolean paragraphLine = !line.isBlank() && !heading.matches() && !RULE.matcher(line).matches()
                    && !unordered.matches() && !ordered.matches();
            if (paragraphLine) {
                if (!paragraph.isEmpty()) {
                    paragraph.append(' ');
                }
                // Joined lines are stripped and separated by one space, e.g. "foo" and "  bar"
                // give "foo bar".
                paragraph.append(line.strip());
                continue;
            }
            // Any other line ends the paragraph collected so far.
            addParagraph(box, paragraph);
            if (heading.matches()) {
                int level = heading.group(1).length();
                TextFlow headingFlow = block(heading.group(2), "markdown-heading", "markdown-h" + level);
                // The texts inherit the font from the flow: bold, larger for the upper levels.
                headingFlow.setStyle("-fx-font-weight: bold; -fx-font-size: %sem;".formatted(HEADING_SIZES[level - 1]));
                box.getChildren().add(headingFlow);
            } else if (RULE.matcher(line).matches()) {
                box.getChildren().add(new Separator());
            } else if (unordered.matches()) {
                box.getChildren().add(listItem(unordered.group(1), "• ", unordered.group(2)));
            } else if (ordered.matches()) {
                // Both "1." and "1)" are shown as "1. ".
                box.getChildren().add(listItem(ordered.group(1), ordered.group(2) + ". ", ordered.group(3)));
            }
        }
        // Flushes the last paragraph when the text does not end with a block or a blank line.
        addParagraph(box, paragraph);
        return box;
    }

    /**
     * Clears the builder so the next paragraph starts empty. An empty builder adds nothing, so
     * repeated blank lines give no empty blocks.
     */
    private void addParagraph(VBox box, StringBuilder paragraph) {
        if (!paragraph.isEmpty()) {
            box.getChildren().add(block(paragraph.toString(), "markdown-paragraph"));
            paragraph.setLength(0);
        }
    }

    private TextFlow listItem(String indentation, String marker, String content) {
        TextFlow item = block(content, "markdown-list-item");
        item.getChildren().addFirst(new Text(marker));
        // Two leading spaces (or a tab) make one level of nesting.
        int level = indentation.replace("\t", "  ").length() / 2;
        // One level more than the nesting, so top-level items are indented too. Level 0 gets 16
        // and level 2 ("    - x") gets 48. Three spaces round down to level 1.
        item.setPadding(new Insets(0, 0, 0, INDENT_PER_LEVEL * (level + 1)));
        return item;
    }

    private TextFlow block(String content, String... styleClasses) {
        TextFlow flow = new TextFlow();
        flow.getStyleClass().addAll(styleClasses);
        flow.getChildren().addAll(parseInline(content, List.of()));
        return flow;
    }

    /**
     * Recursive: bold, italic and link contents are parsed again with one more style, so a run
     * inside both bold and italic carries both classes. Text between matches keeps only the
     * inherited styles.
     */
    private List<Node> parseInline(String content, List<String> inheritedStyles) {
        List<Node> texts = new ArrayList<>();
        Matcher matcher = INLINE.matcher(content);
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                texts.add(text(content.substring(last, matcher.start()), inheritedStyles));
            }
            if (matcher.group(1) != null || matcher.group(2) != null) {
                String inner = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                texts.addAll(parseInline(inner, with(inheritedStyles, "markdown-bold")));
            } else if (matcher.group(3) != null || matcher.group(4) != null) {
                String inner = matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
                texts.addAll(parseInline(inner, with(inheritedStyles, "markdown-italic")));
            } else if (matcher.group(5) != null) {
                // Code is shown literally, without looking for emphasis inside.
                texts.add(text(matcher.group(5), with(inheritedStyles, "markdown-code")));
            } else {
                texts.addAll(parseInline(matcher.group(6), with(inheritedStyles, "markdown-link")));
            }
            last = matcher.end();
        }
        if (last < content.length()) {
            texts.add(text(content.substring(last), inheritedStyles));
        }
        return texts;
    }

    /**
     * Returns a new list, so sibling runs never share or change their parent's styles.
     */
    private static List<String> with(List<String> styles, String style) {
        List<String> result = new ArrayList<>(styles);
        result.add(style);
        return result;
    }

    /**
     * The style classes are added for the theme, and the inline style and underline are derived
     * from the same list.
     */
    private static Text text(String content, List<String> styles) {
        Text text = new Text(content);
        text.getStyleClass().addAll(styles);
        // Inline styles keep the emphasis visible whatever the theme sets for text.
        StringBuilder style = new StringBuilder();
        if (styles.contains("markdown-bold")) {
            style.append("-fx-font-weight: bold;");
        }
        if (styles.contains("markdown-italic")) {
            style.append("-fx-font-style: italic;");
        }
        if (styles.contains("markdown-code")) {
            style.append("-fx-font-family: monospace;");
        }
        text.setStyle(style.toString());
        text.setUnderline(styles.contains("markdown-link"));
        return text;
    }
}
