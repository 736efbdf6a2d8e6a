/*
 * Lays out text as a FlowPane of one-character labels, so letter spacing is controlled by the
 * spacing property, which drives both the hgap and the spacing inside each word box. Every
 * constructor delegates to the four-argument one. Text and suffix changes trigger layoutText,
 * which rebuilds all children from text plus suffix and applies the case formatting. With ANYWHERE
 * each character may wrap on its own. With AFTER_WORDS each word's letters are kept together in an
 * HBox, followed by a space label. Changes to formatting or spacing alone do not rebuild the
 * children. After each rebuild, a deferred pass lowers the preferred wrap length to the measured
 * content width.
 */
package eu.mimerix.easytranscript3.commons.fx.controls;

import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.NamedArg;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SpacedText extends FlowPane {

	private static final String DEFAULT_STYLE_CLASS = "et-spaced-text";

	private final SimpleDoubleProperty spacing = new SimpleDoubleProperty();
	private final SimpleStringProperty formatting = new SimpleStringProperty();
	private final SimpleStringProperty text = new SimpleStringProperty();
	private final SimpleStringProperty suffix = new SimpleStringProperty("");
	/**
	 * Compared by string in layoutText; the default keeps words unbroken.
	 */
	private final SimpleStringProperty textBreak = new SimpleStringProperty(TextBreak.AFTER_WORDS.toString());

	public SpacedText() {
		this("", 1.0, FormattingValue.NORMAL.toString(), "");
	}

	public SpacedText(@NamedArg(value = "spacing", defaultValue = "1") Double spacing) {
		this("", spacing, FormattingValue.NORMAL.toString(), "");
	}

	public SpacedText(@NamedArg("text") String text) {
		this(text, 1.0, FormattingValue.NORMAL.toString(), "");
	}

	public SpacedText(FormattingValue formatting) {
		this("", 1.0, formatting.toString(), "");
	}

	public SpacedText(@NamedArg(value = "text") String text, @NamedArg(value = "spacing", defaultValue = "1") Double spacing) {
		this(text, spacing, FormattingValue.NORMAL.toString(), "");
	}

	public SpacedText(@NamedArg(value = "spacing", defaultValue = "1") Double spacing, @NamedArg(value = "formatting") String formatting) {
		this("", spacing, formatting, "");
	}

	public SpacedText(@NamedArg(value = "text") String text, @NamedArg(value = "formatting") String formatting) {
		this(text, 1.0, formatting, "");
	}

	public SpacedText(@NamedArg(value = "text") String text, @NamedArg(value = "spacing", defaultValue = "1") Double spacing, @NamedArg(value = "formatting") String formatting) {
		this(text, spacing, formatting, "");
	}

	public SpacedText(@NamedArg(value = "text") String text, @NamedArg(value = "spacing", defaultValue = "1") Double spacing, @NamedArg(value = "formatting") String formatting, @NamedArg(value = "suffix") String suffix) {
		// Formatting must be set before the text listener fires, because layoutText passes it to
		// FormattingValue.valueOf, which throws on null or unknown names.
		formattingProperty().setValue(formatting);
		spacingProperty().setValue(spacing);
		getStyleClass().add(DEFAULT_STYLE_CLASS);

		hgapProperty().bind(this.spacing);
		// Adding each listener before setting its value lets the initial set trigger the first
		// layout.
		this.text.addListener(observable -> layoutText());
		this.text.set(text);
		suffixProperty().addListener(observable -> layoutText());
		suffixProperty().set(suffix);
	}

	private void layoutText() {
		// Children are rebuilt from scratch on every change, so no labels from an earlier text
		// remain.
		getChildren().clear();

		String formattedText = getText() + getSuffix();
		if (formattedText.isEmpty()) {
			return;
		}

		// NORMAL has no branch and leaves the text as is; the formatting string must match a
		// constant name exactly.
		switch (FormattingValue.valueOf(formatting.getValue())) {
			case UPPER_CASE -> formattedText = formattedText.toUpperCase(Locale.getDefault());
			case LOWER_CASE -> formattedText = formattedText.toLowerCase(Locale.getDefault());
		}

		if (textBreak.get().equals(TextBreak.ANYWHERE.toString())) {
			// Literal "&shy;" markers are removed before splitting, so they never show up as
			// characters.
			formattedText = formattedText.replace("&shy;", "");
			for (int i = 0; i < formattedText.length(); i++) {
				getChildren().add(new Label(formattedText.charAt(i) + ""));
			}
		} else if (textBreak.get().equals(TextBreak.AFTER_WORDS.toString())) {
			formattedText = formattedText.replace("&shy;", "");

			// The -1 limit keeps trailing empty parts. For example, "ab c " gives ["ab","c",""],
			// and each part gets its own box plus a following space label, including the last one.
			final String[] words = formattedText.split(" ", -1);
			for (String word : words) {
				HBox hBox = new HBox();
				hBox.getStyleClass().add("hbox");
				hBox.spacingProperty().bind(spacing);
				for (int i = 0; i < word.length(); i++) {
					hBox.getChildren().add(new Label(word.charAt(i) + ""));
				}
				getChildren().add(hBox);
				getChildren().add(new Label(" "));
			}
		}

		// Child bounds are only known after a layout pass, so measuring is deferred. For children
		// of width 7, 7 and 4 with spacing 1.38, the sum is 22.14, rounded up to 23. Taking the
		// minimum means the wrap length only ever shrinks.
		Platform.runLater(() -> {
			double width = 0.0;
			for (Node c : getChildren()) {
				width += c.getBoundsInParent().getWidth() + getSpacing();
			}
			setPrefWrapLength(Math.min(getPrefWrapLength(), Math.ceil(width)));
		});
	}

	public final String getText() {
		return text.get();
	}

	public final void setText(String text) {
		this.text.set(text);
	}

	public final SimpleStringProperty textProperty() {
		return text;
	}

	public final double getSpacing() {
		return spacing.get();
	}

	public final void setSpacing(double spacing) {
		this.spacing.set(spacing);
	}

	public final SimpleDoubleProperty spacingProperty() {
		return spacing;
	}

	public final String getFormatting() {
		return formatting.get();
	}

	public final void setFormatting(String formatting) {
		this.formatting.set(formatting);
	}

	public final SimpleStringProperty formattingProperty() {
		return formatting;
	}

	public final SimpleStringProperty suffixProperty() {
		return suffix;
	}

	public String getSuffix() {
		return suffix.get();
	}

	public void setSuffix(String suffix) {
		this.suffix.set(suffix);
	}

	/**
	 * toString returns the constant's own name, so the stored strings round-trip through valueOf.
	 */
	public enum FormattingValue {
		NORMAL("NORMAL"),
		UPPER_CASE("UPPER_CASE"),
		LOWER_CASE("LOWER_CASE");

		private final String value;

		FormattingValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Matched against textBreak by string in layoutText; only ANYWHERE and AFTER_WORDS have
	 * branches there.
	 */
	public enum TextBreak {
		ANYWHERE("ANYWHERE"),
		AFTER_WORDS("AFTER_WORDS"),
		WITH_HYPENS("WITH_HYPENS");

		private final String value;

		TextBreak(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
