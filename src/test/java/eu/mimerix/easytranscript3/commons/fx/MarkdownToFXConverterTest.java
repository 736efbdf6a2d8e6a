/*
 * Tests the Markdown-to-JavaFX converter by parsing text on the FX thread and inspecting the
 * children of the returned VBox, one node per block. Text flows are read back by joining their
 * Text runs. Single runs are found by their exact content, so their style classes, inline styles
 * and underline can be checked.
 */
package eu.mimerix.easytranscript3.commons.fx;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MarkdownToFXConverterTest {

    private final MarkdownToFXConverter converter = new MarkdownToFXConverter();

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    /**
     * Both the parse and the copy of the children run on the FX thread. The test then reads a
     * snapshot list after the call returns, not the box's live list.
     */
    private List<Node> blocks(String markdown) throws Exception {
        return FxThread.call(() -> {
            VBox box = converter.parseMarkdownToTextFlow(markdown);
            return List.copyOf(box.getChildren());
        });
    }

    private static String text(Node block) {
        return ((TextFlow) block).getChildren().stream().map(node -> ((Text) node).getText()).collect(Collectors.joining());
    }

    /**
     * Takes the first run whose text equals content exactly. An expected string must include any
     * spaces the converter keeps in a run, as in "bold " and " snake_case_name". Throws when no
     * run matches.
     */
    private static Text run(Node block, String content) {
        return ((TextFlow) block).getChildren().stream().map(Text.class::cast)
                .filter(text -> text.getText().equals(content)).findFirst().orElseThrow();
    }

    @Test
    void changelogBecomesHeadingsListsParagraphsAndRules() throws Exception {
        List<Node> blocks = blocks("""
                # Version 3.2 #
                ## Fixes
                - first fix
                  - nested detail
                2. ordered
                ---
                A paragraph
                over two lines.

                Next paragraph""");

        // Eight blocks: two headings, three list items, one separator and two paragraphs. The
        // blank line splits the paragraphs. The line break inside the first paragraph becomes a
        // single space.
        assertThat(blocks).hasSize(8);
        assertThat(text(blocks.get(0))).isEqualTo("Version 3.2");
        assertThat(blocks.get(0).getStyleClass()).contains("markdown-heading", "markdown-h1");
        assertThat(blocks.get(1).getStyleClass()).contains("markdown-h2");
        assertThat(text(blocks.get(2))).isEqualTo("• first fix");
        assertThat(text(blocks.get(3))).isEqualTo("• nested detail");
        // Nesting shows only as a larger left padding on the item's TextFlow, not as a separate
        // container.
        assertThat(((TextFlow) blocks.get(3)).getPadding().getLeft()).isGreaterThan(((TextFlow) blocks.get(2)).getPadding().getLeft());
        assertThat(text(blocks.get(4))).isEqualTo("2. ordered");
        assertThat(blocks.get(5)).isInstanceOf(Separator.class);
        assertThat(text(blocks.get(6))).isEqualTo("A paragraph over two lines.");
        assertThat(text(blocks.get(7))).isEqualTo("Next paragraph");
    }

    @Test
    void emphasisBecomesStyledTexts() throws Exception {
        // The asterisks inside backticks must stay literal in the code run. The underscores inside
        // snake_case_name must not start italics.
        Node block = blocks("Plain **bold _both_** *italic* `a*b*` [site](https://x.example) snake_case_name").getFirst();

        assertThat(text(block)).isEqualTo("Plain bold both italic a*b* site snake_case_name");
        assertThat(run(block, "bold ").getStyleClass()).containsExactly("markdown-bold");
        assertThat(run(block, "bold ").getStyle()).contains("-fx-font-weight: bold");
        assertThat(run(block, "both").getStyleClass()).containsExactly("markdown-bold", "markdown-italic");
        assertThat(run(block, "italic").getStyle()).contains("-fx-font-style: italic");
        assertThat(run(block, "a*b*").getStyleClass()).containsExactly("markdown-code");
        assertThat(run(block, "site").isUnderline()).isTrue();
        assertThat(run(block, " snake_case_name").getStyleClass()).isEmpty();
    }

    @Test
    void missingChangelogGivesEmptyBox() throws Exception {
        // A null changelog gives an empty box instead of an exception.
        assertThat(blocks(null)).isEmpty();
    }
}
