package eu.mimerix.easytranscript3.commons.fx.controls;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Small undecorated window (see {@link PopOverService}) that shows its content above or below a
 * highlighted node, with an arrow pointing at it. Without a highlight it is placed at the bottom
 * center of its owner window, like a snackbar.
 * Prototype scope gives each popover its own controller and stage.
 */
@FxmlView("etPopOver.fxml")
@Component
@Scope("prototype")
@Slf4j
public class ETPopOver {

    /**
     * Gap between the popover and the highlighted node or the owner's bottom edge.
     */
    private static final double DISTANCE = 8;

    private final BooleanProperty showArrow = new SimpleBooleanProperty(true);
    @FXML
    @Getter
    private VBox root;
    @FXML
    @Getter
    private VBox content;
    @FXML
    private SVGPath arrow;
    @Getter
    @Setter
    private Stage stage;
    @Setter
    private Node highlight;
    @Getter
    @Setter
    private boolean closeOnFocusLost = true;
    /**
     * Transparent padding around the root on the sides and at the bottom; placement subtracts it.
     */
    @Setter
    private int rootPadding = 0;

    /**
     * Needs the stage, so it is called once the stage is set.
     */
    public void initializeBindings() {
        // Bound to both properties so a hidden arrow also takes no layout space.
        arrow.visibleProperty().bind(showArrow);
        arrow.managedProperty().bind(showArrow);
        // A new size, e.g. from new content, moves the popover so that it keeps pointing at the highlight.
        stage.widthProperty().addListener((observable, oldValue, newValue) -> place());
        stage.heightProperty().addListener((observable, oldValue, newValue) -> place());
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow.set(showArrow);
    }

    /**
     * Sets the width of the content; the window follows when it is shown.
     */
    public void setWidth(double width) {
        content.setPrefWidth(width);
        content.setMinWidth(width);
        content.setMaxWidth(width);
    }

    public void show() {
        // Sized before showing so that place() works with the content's size. place() comes after
        // show() because it does nothing while hidden.
        stage.sizeToScene();
        stage.show();
        place();
    }

    public void hide() {
        stage.hide();
    }

    public boolean isShowing() {
        return stage.isShowing();
    }

    private void place() {
        // The size listeners also fire while hidden, e.g. during sizeToScene.
        if (!stage.isShowing()) {
            return;
        }
        Window owner = stage.getOwner();
        // localToScreen gives null for a node outside a window, which falls back to the snackbar
        // position.
        Bounds target = highlight == null ? null : highlight.localToScreen(highlight.getBoundsInLocal());
        if (target == null) {
            // Bottom center of the owner.
            stage.setX(owner.getX() + (owner.getWidth() - stage.getWidth()) / 2);
            stage.setY(owner.getY() + owner.getHeight() - stage.getHeight() - DISTANCE);
            return;
        }
        // The highlight's screen, else the primary one. The visual bounds exclude areas such as
        // task bars.
        Rectangle2D screen = Screen.getScreensForRectangle(target.getMinX(), target.getMinY(), target.getWidth(), target.getHeight())
                .stream().findFirst().orElse(Screen.getPrimary()).getVisualBounds();

        // Above the highlight when there is room, below it otherwise; the arrow sits on the side
        // facing the highlight.
        boolean above = target.getMinY() - DISTANCE - stage.getHeight() >= screen.getMinY();
        // Above, the arrow is the last child and is turned to point down. Below, it is the first
        // child and points up.
        root.getChildren().remove(arrow);
        root.getChildren().add(above ? root.getChildren().size() : 0, arrow);
        arrow.setRotate(above ? 180 : 0);
        // The bottom padding is transparent, so adding it lets the visible part end DISTANCE above
        // the highlight.
        stage.setY(above ? target.getMinY() - DISTANCE - stage.getHeight() + rootPadding : target.getMaxY() + DISTANCE);

        // Right-aligned with the highlight, kept on the screen.
        double x = target.getMaxX() - stage.getWidth() + rootPadding;
        // The upper bound is at least the lower one, because Math.clamp throws when the popover is
        // wider than the screen.
        x = Math.clamp(x, screen.getMinX(), Math.max(screen.getMinX(), screen.getMaxX() - stage.getWidth()));
        stage.setX(x);
        // The arrow's tip points at the horizontal center of the highlight.
        double arrowWidth = arrow.getBoundsInLocal().getWidth();
        // Center 400, x 250, no padding and arrow width 20 give a shift of 140. It is never
        // negative, so the arrow never leaves the left edge.
        arrow.setTranslateX(Math.max(0, target.getCenterX() - x - rootPadding - arrowWidth / 2));
    }
}
