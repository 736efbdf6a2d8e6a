package eu.mimerix.easytranscript3.commons.fx;

import javafx.beans.InvalidationListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * Backdrop laid over a window's root that darkens everything except the highlighted node (and the
 * highlight transform rectangle around it). Without a highlighted node the whole root is darkened.
 * The pane is not managed by the root, so it can lie over any layout pane; it follows the size of
 * the root and the position of the node.
 */
public class HighlightPane extends Pane {

    private static final String STYLE_CLASS = "tutorial-backdrop";

    private final Node root;
    /**
     * Kept in a field so the same instance can be removed later.
     */
    private final InvalidationListener updateListener = observable -> this.updateBackdrop();
    private Node highlightedNode;
    private Rectangle2D highlightTransformRectangle;

    public HighlightPane(Node root) {
        this(root, null);
    }

    public HighlightPane(Node root, Node highlightedNode) {
        this.root = root;
        // Not laid out by the parent and not counted in the parent's size; updateBackdrop sizes
        // and places it itself.
        this.setManaged(false);
        // only the darkened shape catches the mouse, clicks on the highlight pass through
        this.setPickOnBounds(false);
        root.layoutBoundsProperty().addListener(this.updateListener);
        // once taken off the window, the pane stops following the root and the node
        this.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (oldScene != null && newScene == null) {
                root.layoutBoundsProperty().removeListener(this.updateListener);
                // Also takes the listeners off the highlighted node, so the node no longer calls
                // into this pane.
                this.updateHighlightedNode(null);
            }
        });
        // Draws the first backdrop.
        this.updateHighlightedNode(highlightedNode);
    }

    /**
     * Moves the hole of the backdrop to the given node, or closes it for null.
     */
    public void updateHighlightedNode(Node node) {
        // The old node's listeners go first, so setting the same node again does not add them
        // twice.
        if (this.highlightedNode != null) {
            this.highlightedNode.boundsInLocalProperty().removeListener(this.updateListener);
            this.highlightedNode.localToSceneTransformProperty().removeListener(this.updateListener);
        }
        this.highlightedNode = node;
        if (node != null) {
            node.boundsInLocalProperty().addListener(this.updateListener);
            node.localToSceneTransformProperty().addListener(this.updateListener);
        }
        this.updateBackdrop();
    }

    /**
     * Area, relative to the highlighted node's top left corner, that is left uncovered together
     * with the node; null for the node alone.
     */
    public void setHighlightTransformRectangle(Rectangle2D highlightTransformRectangle) {
        this.highlightTransformRectangle = highlightTransformRectangle;
        this.updateBackdrop();
    }

    private void updateBackdrop() {
        final Bounds rootBounds = this.root.getLayoutBounds();
        // The pane covers the root exactly, since no layout pane sizes it.
        this.resizeRelocate(rootBounds.getMinX(), rootBounds.getMinY(), rootBounds.getWidth(), rootBounds.getHeight());

        // A new shape every time; setAll below drops the previous one.
        Shape backdrop = new Rectangle(rootBounds.getWidth(), rootBounds.getHeight());
        final Bounds hole = this.getHoleBounds();
        if (hole != null) {
            backdrop = Shape.subtract(
                backdrop,
                new Rectangle(hole.getMinX(), hole.getMinY(), hole.getWidth(), hole.getHeight())
            );
        }
        // the style sheet may override this fill
        backdrop.setFill(Color.rgb(0, 0, 0, 0.5));
        backdrop.getStyleClass().add(STYLE_CLASS);
        this.getChildren().setAll(backdrop);
    }

    /**
     * Bounds of the highlight in the coordinates of this pane, null if nothing is highlighted.
     */
    private Bounds getHoleBounds() {
        // A node in another scene, or in none, has no position in this root, so there is no hole
        // and the whole root is darkened.
        if (this.highlightedNode == null || this.highlightedNode.getScene() != this.root.getScene()) {
            return null;
        }
        // reading both observed values keeps their invalidation listeners firing
        final Bounds inScene = this.highlightedNode.getLocalToSceneTransform()
            .transform(this.highlightedNode.getBoundsInLocal());
        return GeometryUtils.addRectangleToBounds(
            this.parentToLocal(this.root.sceneToLocal(inScene)),
            this.highlightTransformRectangle
        );
    }
}
