/*
 * Backs an FXML fragment holding the timestamp-format text field and an info button. Prototype
 * scope gives each loaded view its own controller instance. When FXML initialization runs, a
 * localized hint popover is built listing the allowed pattern symbols and an example. It is shown
 * while the info button is hovered and hidden when the pointer leaves.
 */
package eu.mimerix.easytranscript3.commons.fx.controls;

import com.jfoenix.controls.JFXTextField;

import eu.mimerix.easytranscript3.service.MessageService;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.rgielen.fxweaver.core.FxmlView;

import org.controlsfx.control.PopOver;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Component containing the text field to adjust the format of timestamps with a basic description and an info popover.
 */
@Component
@Scope("prototype")
@FxmlView("timestampFormatting.fxml")
@RequiredArgsConstructor
public class TimestampFormattingController {
	private final MessageService messageService;
	@Getter
	@FXML
	private JFXTextField timestampsFormatTextField;
	@FXML
	private Button infoButton;

	@FXML
	public void initialize() {
		// FXML calls initialize after injecting the fields, so infoButton is available here.
		setupPopOver();
	}

	private void setupPopOver() {
		PopOver popOver = new PopOver();
		VBox popOverContent = new VBox();
		// The two empty labels below act as blank spacer lines between the symbol list and the
		// example.
		popOverContent.setPadding(new Insets(5, 0, 5, 0));
		ResourceBundle bundle = messageService.getLocaleBundle();
		popOverContent.getChildren().addAll(
			new Label(bundle.getString("timestampHint.allowedSymbols")),
			new Label(),
			new Label("H = " + bundle.getString("timestampHint.hour")),
			new Label("m = " + bundle.getString("timestampHint.minuteOfHour")),
			new Label("s = " + bundle.getString("timestampHint.secondOfMinute")),
			new Label("S = " + bundle.getString("timestampHint.millisecond")),
			new Label("'#' = " + bundle.getString("timestampHint.misc")),
			new Label(),
			new Label(bundle.getString("timestampHint.example")),
			new Label("'#'HH:mm:ss-SSS'#'")
		);
		popOver.setContentNode(popOverContent);
		// Without animation the popover appears and disappears immediately with each hover change.
		popOver.setAnimated(false);
		popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
		infoButton.hoverProperty().addListener((observable, wasHovering, isHovering) -> {
			if (isHovering) {
				Bounds bounds = infoButton.localToScreen(infoButton.getBoundsInLocal());
				// Screen coordinates are computed from the button's bounds: horizontally its
				// center minus 10, vertically 2px below it. For a button at x=100, y=50 and 20×30
				// in size, that gives (100, 82).
				popOver.show(infoButton, bounds.getMinX() + bounds.getWidth() / 2 - 10, bounds.getMinY() + bounds.getHeight() + 2);
			} else {
				popOver.hide();
			}
		});
		// With picking limited to painted areas, the popover's empty regions do not catch the
		// mouse over the button, which could otherwise make hover state flicker.
		popOver.getRoot().setPickOnBounds(false);
		popOver.getContentNode().setPickOnBounds(false);
	}

}
