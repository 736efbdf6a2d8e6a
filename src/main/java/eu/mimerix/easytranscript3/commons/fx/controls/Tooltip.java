/*
 * Implements a PopOver-based tooltip: it appears 500 ms after the pointer enters the parent node
 * and hides when the pointer leaves. A click or press cancels a pending show. The constructor
 * replaces the parent's mouse-entered, clicked, pressed and exited handlers with its own.
 */
package eu.mimerix.easytranscript3.commons.fx.controls;

import java.time.Duration;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.Setter;

import org.controlsfx.control.PopOver;
import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;

public class Tooltip extends PopOver {

	@Getter
	@Setter
	SimpleStringProperty text = new SimpleStringProperty();
	Timer timer;

	public Tooltip(Node parent) {
		// FxTimer.runLater starts the countdown at once, which is why the constructor calls stop()
		// at its end; restart() on mouse entry begins the real 500 ms delay.
		timer = FxTimer.runLater(Duration.ofMillis(500), () -> show(parent, 0));

		VBox popOverContent = new VBox();
		Label label = new Label();
		label.setPadding(new Insets(0, 19, 0, 19));
		// Binding means later changes to the text property update the shown label.
		label.textProperty().bind(text);
		popOverContent.getChildren().addAll(label);
		setContentNode(label);
		setArrowLocation(ArrowLocation.TOP_CENTER);
		parent.setOnMouseEntered(event -> {
			timer.restart();
		});
		parent.setOnMouseClicked(event -> {
			timer.stop();
		});
		parent.setOnMousePressed((event) -> {
			timer.stop();
		});
		parent.setOnMouseExited(event -> {
			timer.stop();
			hide();
		});
		getRoot().setTranslateX(-10);
		timer.stop();
		hide();
	}

	public Tooltip(Node parent, String text) {
		this(parent);
		// Setting the text after delegation fills the already-bound label.
		this.text.set(text);
	}
}
