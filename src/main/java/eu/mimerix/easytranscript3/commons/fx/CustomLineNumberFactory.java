package eu.mimerix.easytranscript3.commons.fx;

import java.util.function.IntFunction;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;

import org.fxmisc.richtext.GenericStyledArea;
import org.reactfx.collection.LiveList;
import org.reactfx.value.Val;

/**
 * Paragraph graphic factory that numbers the paragraphs of the transcript. The numbers are drawn in
 * the size of the transcript text and right aligned in a column as wide as the line number
 * background that TextAreaLayoutManager sizes: 10 px per digit of the paragraph count, at least 30.
 */
public class CustomLineNumberFactory implements IntFunction<Node> {

    private static final Insets PADDING = new Insets(0, 5, 0, 0);

    private final Val<Integer> paragraphCount;
    private final int fontSize;

    private CustomLineNumberFactory(GenericStyledArea<?, ?, ?> area, int fontSize) {
        // One live paragraph count, shared by all labels of the area.
        this.paragraphCount = LiveList.sizeOf(area.getParagraphs());
        this.fontSize = fontSize;
    }

    /**
     * @param area     the area whose paragraphs are numbered
     * @param fontSize the font size of the numbers in pt
     */
    public static IntFunction<Node> get(GenericStyledArea<?, ?, ?> area, int fontSize) {
        return new CustomLineNumberFactory(area, fontSize);
    }

    @Override
    public Node apply(int paragraphIndex) {
        // Paragraph indices start at 0, the shown numbers at 1.
        Label number = new Label(Integer.toString(paragraphIndex + 1));
        number.getStyleClass().add("lineno");
        // In pt, while the column width is in px.
        number.setStyle("-fx-font-size: " + fontSize + "pt;");
        number.setPadding(PADDING);
        number.setAlignment(Pos.TOP_RIGHT);
        // The column grows with the digit count of the paragraph count, like the background.
        number.minWidthProperty().bind(paragraphCount.map(count -> columnWidth(count)).conditionOnShowing(number));
        return number;
    }

    /**
     * 10 px per digit of the paragraph count, at least 30 px: 250 paragraphs give 30, 1000 give 40.
     */
    static double columnWidth(int paragraphCount) {
        // log10(999) is 2.99…, which gives 3 digits; log10(1000) is exactly 3, which gives 4. An
        // empty area counts as one digit.
        int digits = Math.max(1, (int) (Math.log10(Math.max(1, paragraphCount)) + 1));
        return Math.max(30, digits * 10.0);
    }
}
