/*
 * Builds ETPopOver windows for the application. create loads the controller and view through
 * FxWeaver with the locale bundle, puts them into a new Scene and passes that to initStage for an
 * owned, non-resizable stage. It then applies the theme stylesheets and sets the highlight node.
 * showSnackbar builds on create, using the main stage as owner, and schedules its fade-in,
 * fade-out and hide. When create fails, the error is logged, a server-error dialog is shown and
 * null is returned, so callers must check the result. The helper methods build SpacedText
 * headlines, text blocks and self-closing menu buttons for popover content.
 */
package eu.mimerix.easytranscript3.commons.fx.controls;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.service.AlertService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.ThemeService;

import java.time.Duration;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxWeaver;

import org.jetbrains.annotations.NotNull;
import org.reactfx.EventStreams;
import org.reactfx.util.FxTimer;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class PopOverService {

	private final FxWeaver fxWeaver;
	private final MessageService messageService;
	private final AlertService alertService;
	private final ThemeService themeService;
	private final GuiStateService guiStateService;

	/**
	 * Creates a new ETPopOver with a controller and a stage. Call {@link ETPopOver#show()} to open it.
	 */
	public ETPopOver create(@NotNull Window owner, Node highlight) {
		log.debug("Creating popover...");

		try {
			FxControllerAndView<ETPopOver, Node> view = fxWeaver.load(ETPopOver.class, messageService.getLocaleBundle());
			ETPopOver etPopOver = view.getController();

			// The Scene root must be a Parent; an absent view throws here and ends up in the catch
			// below as a null return.
			Parent node = (Parent) view.getView()
			                           .orElseThrow(() -> new RuntimeException("Could not load view for ETPopOver"));
			Scene scene = new Scene(node);

			initStage(owner, etPopOver, scene);
			themeService.setStyleSheets(scene);
			etPopOver.setHighlight(highlight);

			log.debug("Popover created.");
			return etPopOver;
		} catch (Exception exception) {
			log.error("Could not open etPopOver.", exception);
			alertService.showServerErrorDialog();
			return null;
		}
	}

	/**
	 * Creates a new popover which automatically fades in and fades out after a specified time.
	 *
	 * @param duration Time after showing until the snackbar starts to fade out. Does not include fade-out time.
	 */
	public ETPopOver showSnackbar(String title, String content, Duration duration) {
		Window owner = guiStateService.getMainStage();
		if (owner == null) {
			log.warn("Cannot show snackbar: Main stage is null.");
			return null;
		}
		// Null covers a failed create; the error dialog has already been shown in that case.
		ETPopOver etPopOver = create(owner, null);
		if (etPopOver == null) {
			return null;
		}
		// These settings are applied before show(); disabling close-on-focus-lost keeps the
		// snackbar open while the user works in the main window.
		etPopOver.setWidth(450);
		etPopOver.setShowArrow(false);
		etPopOver.setCloseOnFocusLost(false);
		etPopOver.getContent().getChildren().addAll(createHeadline(title), createText(content));
		etPopOver.show();

		// The root starts fully transparent and fades in over 300 ms once shown.
		FadeTransition fadeIn = new FadeTransition(javafx.util.Duration.millis(300), etPopOver.getRoot());
		fadeIn.setFromValue(0);
		fadeIn.setToValue(1);
		fadeIn.play();

		// The FxTimer callback runs on the FX thread after the given duration, and the window
		// hides only after the 300 ms fade-out. For example, a 3 s duration hides it about 3.3 s
		// after show.
		FxTimer.runLater(duration, () -> {
			FadeTransition fadeOut = new FadeTransition(javafx.util.Duration.millis(300), etPopOver.getRoot());
			fadeOut.setFromValue(1);
			fadeOut.setToValue(0);
			fadeOut.play();
			fadeOut.setOnFinished(event -> etPopOver.hide());
		});

		return etPopOver;
	}

	private void initStage(@NotNull Window owner, ETPopOver etPopOver, Scene scene) {
		// A controller gets at most one stage; reusing one throws.
		if (etPopOver.getStage() != null) {
			throw new IllegalStateException("State is already initialized.");
		}
		Stage stage = new Stage();
		stage.initOwner(owner);
		stage.setResizable(false);
		stage.setScene(scene);
		stage.sizeToScene();

		// The flag is read each time focus is lost, not once, so a later
		// setCloseOnFocusLost(false) (as in showSnackbar) still takes effect.
		EventStreams.changesOf(stage.focusedProperty())
		            .subscribe(focused -> {
			            if (!focused.getNewValue() && etPopOver.isCloseOnFocusLost()) {
				            stage.hide();
			            }
		            });

		etPopOver.setStage(stage);
		etPopOver.initializeBindings();

		// JavaFX requires initStyle before the stage is shown. Transparent windows get 5px root
		// padding on the left, right and bottom (none on top), and the value is also passed to the
		// controller. Without that support the window is plainly undecorated.
		if (Platform.isSupported(ConditionalFeature.TRANSPARENT_WINDOW)) {
			stage.initStyle(StageStyle.TRANSPARENT);
			scene.setFill(Color.TRANSPARENT);

			int rootPadding = 5;

			etPopOver.setRootPadding(rootPadding);
			etPopOver.getRoot().setPadding(new Insets(0, rootPadding, rootPadding, rootPadding));
		} else {
			stage.initStyle(StageStyle.UNDECORATED);
		}
	}

	// ---------------------------------------------------------------------------
	// Helper
	// ---------------------------------------------------------------------------

	public VBox createHeadline(String text) {
		VBox headline = new VBox();
		headline.getStyleClass()
		        .add("et-popup-headline");
		// String.lines splits on \n, \r and \r\n, and each line becomes its own upper-cased
		// SpacedText with spacing 1.38, stacked vertically.
		List<SpacedText> spacedTexts = text.lines()
		                                   .map(line -> new SpacedText(line, 1.38, "UPPER_CASE"))
		                                   .toList();
		headline.getChildren()
		        .addAll(spacedTexts);
		return headline;
	}

	public VBox createText(String text) {
		VBox textVBox = new VBox();
		textVBox.getStyleClass()
		        .add("et-popup-text");
		// Same line splitting as createHeadline, with letter spacing 1.38 but no case change.
		List<SpacedText> spacedTexts = text.lines()
		                                   .map(line -> new SpacedText(line, 1.38))
		                                   .toList();
		textVBox.getChildren()
		        .addAll(spacedTexts);
		return textVBox;
	}

	public Button createMenuItem(String text, Runnable onClick) {
		Button button = new Button();
		button.setText(text);
		button.getStyleClass()
		      .add("et-popup-menuitem");
		// With a null onClick the button has no handler. Otherwise it runs the callback and then
		// hides the window that contains the button.
		if (onClick != null) {
			button.setOnAction(event -> {
				onClick.run();
				button.getScene()
				      .getWindow()
				      .hide();
			});
		}
		return button;
	}
}
