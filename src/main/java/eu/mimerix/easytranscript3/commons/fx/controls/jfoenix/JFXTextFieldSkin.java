package eu.mimerix.easytranscript3.commons.fx.controls.jfoenix;

import com.jfoenix.controls.base.IFXLabelFloatControl;
import com.jfoenix.skins.ValidationPane;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

/**
 * Skin for JFoenix text fields that needs no reflective access into the JavaFX skin, unlike the
 * skin JFoenix ships (which fails on current JavaFX). It keeps the plain JavaFX text and prompt
 * handling and adds the JFoenix look: an underline in the unfocus color, a line in the focus color
 * that grows from the middle while the field is focused, and the message of the active validator
 * below the field. The prompt text does not float.
 *
 * @param <T> a JFoenix text field
 */
public class JFXTextFieldSkin<T extends TextField & IFXLabelFloatControl> extends TextFieldSkin {

    private static final Duration FOCUS_ANIMATION = Duration.millis(160);

    private final T field;
    private final StackPane line = new StackPane();
    private final StackPane focusedLine = new StackPane();
    /**
     * A scale X of 0 hides the focused line, and 1 spans the full width.
     */
    private final Scale focusedLineScale = new Scale(0, 1);
    private final ValidationPane<T> errorContainer;
    private Timeline focusTimeline;
    private boolean firstLayout = true;

    public JFXTextFieldSkin(T field) {
        super(field);
        this.field = field;

        line.getStyleClass().add("input-line");
        // Unmanaged, so TextFieldSkin's layout leaves the lines alone; layoutChildren places them
        // by hand.
        line.setManaged(false);
        focusedLine.getStyleClass().add("input-focused-line");
        focusedLine.setManaged(false);
        focusedLine.getTransforms().add(focusedLineScale);
        errorContainer = new ValidationPane<>(field);
        getChildren().addAll(line, focusedLine, errorContainer);

        updateLineColors();
        // The initial state is set without animation, matching focus at skin creation.
        focusedLineScale.setX(field.isFocused() ? 1 : 0);
        registerChangeListener(field.focusColorProperty(), observable -> updateLineColors());
        registerChangeListener(field.unFocusColorProperty(), observable -> updateLineColors());
        // The clip of the validation pane depends on whether animation is disabled.
        registerChangeListener(field.disableAnimationProperty(), observable -> errorContainer.updateClip());
        registerChangeListener(field.focusedProperty(), observable -> animateFocusedLine(field.isFocused()));
    }

    private void updateLineColors() {
        line.setBackground(fill(field.getUnFocusColor()));
        focusedLine.setBackground(fill(field.getFocusColor()));
    }

    private static Background fill(Paint paint) {
        return paint == null ? null : new Background(new BackgroundFill(paint, CornerRadii.EMPTY, Insets.EMPTY));
    }

    private void animateFocusedLine(boolean focused) {
        // Stops a running animation so two timelines never drive the scale at once.
        if (focusTimeline != null) {
            focusTimeline.stop();
        }
        double target = focused ? 1 : 0;
        // Boolean.TRUE.equals treats a null setting as animation enabled.
        if (Boolean.TRUE.equals(field.isDisableAnimation())) {
            focusedLineScale.setX(target);
            return;
        }
        // A single key frame animates from the current scale, so an interrupted animation
        // continues from where it was.
        focusTimeline = new Timeline(new KeyFrame(FOCUS_ANIMATION, new KeyValue(focusedLineScale.xProperty(), target)));
        focusTimeline.play();
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        double height = field.getHeight();
        // The lines lie on the bottom edge of the field; the focused line scales around its middle.
        line.resizeRelocate(x, height - 1, w, 1);
        focusedLine.resizeRelocate(x, height - 2, w, 2);
        // For example, a width of 200 gives a pivot of 100, so the line grows outwards from x 100.
        focusedLineScale.setPivotX(w / 2);
        // The validation message starts just below the focused line.
        errorContainer.layoutPane(x, height + focusedLine.getHeight(), w, h);
        if (firstLayout) {
            firstLayout = false;
            // Shows the message of a validator that already failed before the skin was laid out.
            errorContainer.invalid(w);
        }
    }
}
