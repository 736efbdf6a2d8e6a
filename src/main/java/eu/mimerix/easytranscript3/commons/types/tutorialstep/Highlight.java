package eu.mimerix.easytranscript3.commons.types.tutorialstep;

import java.util.function.Supplier;

import javafx.geometry.Rectangle2D;
import javafx.scene.Node;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The node a tutorial step points at. The node is supplied lazily, as it may only exist once the
 * step is reached.
 */
@Getter
@AllArgsConstructor
public class Highlight {

    /**
     * Called again on every check rather than once, so a node created or replaced after
     * construction is picked up.
     */
    private final Supplier<Node> node;
    /**
     * Optional area, relative to the top left corner of the node, that is highlighted together with
     * the node (see GeometryUtils.addRectangleToBounds).
     */
    private final Supplier<Rectangle2D> transformation;
    /**
     * Whether the windows are darkened around the highlight.
     */
    private final boolean showBackdrop;

    public Highlight(Supplier<Node> node) {
        // No extra area; the windows are darkened.
        this(node, null, true);
    }

    /**
     * A highlight can be pointed at when it supplies a node that is in a showing window.
     */
    public static boolean isNodeHighlightable(Highlight highlight) {
        if (highlight == null || highlight.getNode() == null) {
            return false;
        }
        // A supplier may return null while its node does not exist yet; such a highlight is not
        // highlightable.
        Node node = highlight.getNode().get();
        return node != null
                && node.getScene() != null
                && node.getScene().getWindow() != null
                && node.getScene().getWindow().isShowing();
    }
}
