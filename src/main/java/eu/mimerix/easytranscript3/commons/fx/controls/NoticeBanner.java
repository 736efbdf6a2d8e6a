/*
 * Renders a single notice as a styled banner with a header row (title plus dismiss button), an
 * optional body and an optional action link. The constructor builds the node tree once. render()
 * can be called any number of times to overwrite the text, the severity style, visibility and
 * handlers, so one banner can be reused for changing notices.
 */
package eu.mimerix.easytranscript3.commons.fx.controls;

import eu.mimerix.easytranscript3.networking.notice.model.Severity;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Inline banner rendering a notice with an optional dismiss button and an optional action link. {@link #render}
 * (re)populates it. {@code WARNING} notices get the warning style, all others the info style.
 */
public class NoticeBanner extends VBox {

	private static final String STYLE_INFO = "notice-banner-info";
	private static final String STYLE_WARNING = "notice-banner-warning";

	private final Label titleLabel = new Label();
	private final Label bodyLabel = new Label();
	private final Hyperlink actionLink = new Hyperlink();
	private final Button dismissButton = new Button("\u2715");

	public NoticeBanner() {
		// The base class stays for every notice; render only swaps the severity class on top of
		// it.
		getStyleClass().add("notice-banner");
		setFillWidth(true);
		setMaxWidth(Double.MAX_VALUE);

		titleLabel.getStyleClass().add("notice-banner-title");
		titleLabel.setWrapText(true);
		titleLabel.setMaxWidth(Double.MAX_VALUE);
		// Letting the title grow fills the header's free width, which pushes the dismiss button to
		// the far right.
		HBox.setHgrow(titleLabel, Priority.ALWAYS);
		// Shift the dismiss glyph 8px to the right, towards the banner's right edge.
		dismissButton.getStyleClass().add("notice-banner-close");
		dismissButton.setFocusTraversable(false);
		// NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so a long wrapping title cannot squeeze the
		// button below its preferred width.
		dismissButton.setMinWidth(Double.NEGATIVE_INFINITY);
		dismissButton.setTranslateX(8);
		HBox header = new HBox(titleLabel, dismissButton);
		header.setAlignment(Pos.CENTER_LEFT);
		// Without this the HBox would stretch the button to the height of a multi-line title.
		header.setFillHeight(false);

		bodyLabel.getStyleClass().add("notice-banner-body");
		bodyLabel.setWrapText(true);
		bodyLabel.setMaxWidth(Double.MAX_VALUE);

		actionLink.getStyleClass().add("notice-banner-action");
		// Hidden and unmanaged, so no layout space is reserved until render supplies action text.
		actionLink.setVisible(false);
		actionLink.setManaged(false);

		getChildren().addAll(header, bodyLabel, actionLink);
	}

	/** Convenience overload without an action link. */
	public void render(Severity severity, String title, String body, String dismissTooltip, boolean dismissible,
			Runnable onDismiss) {
		render(severity, title, body, dismissTooltip, dismissible, onDismiss, null, null);
	}

	public void render(Severity severity, String title, String body, String dismissTooltip, boolean dismissible,
			Runnable onDismiss, String actionText, Runnable onAction) {
		// Both severity classes are removed first, so after any number of calls exactly one of
		// them is present.
		getStyleClass().removeAll(STYLE_INFO, STYLE_WARNING);
		getStyleClass().add(severity == Severity.WARNING ? STYLE_WARNING : STYLE_INFO);

		titleLabel.setText(title);

		// A null, empty or whitespace-only body hides the label, and unmanaging it removes its
		// space as well.
		boolean hasBody = body != null && !body.isBlank();
		bodyLabel.setText(hasBody ? body : "");
		bodyLabel.setVisible(hasBody);
		bodyLabel.setManaged(hasBody);

		dismissButton.setVisible(dismissible);
		dismissButton.setManaged(dismissible);
		if (dismissible) {
			dismissButton.setTooltip(dismissTooltip != null && !dismissTooltip.isBlank()
					? new javafx.scene.control.Tooltip(dismissTooltip) : null);
			// The null check lets callers show a dismiss button without a callback; clicking it
			// then does nothing.
			dismissButton.setOnAction(e -> {
				if (onDismiss != null) {
					onDismiss.run();
				}
			});
		} else {
			// Clearing the handler and tooltip keeps a previous render's callback from firing
			// after the banner becomes non-dismissible.
			dismissButton.setOnAction(null);
			dismissButton.setTooltip(null);
		}

		boolean hasAction = actionText != null && !actionText.isBlank();
		actionLink.setText(hasAction ? actionText : "");
		actionLink.setVisible(hasAction);
		actionLink.setManaged(hasAction);
		// Reset the visited state so the link is not rendered as visited after a click.
		actionLink.setOnAction(hasAction && onAction != null
				? evt -> {
					actionLink.setVisited(false);
					onAction.run();
				} : null);
	}
}
