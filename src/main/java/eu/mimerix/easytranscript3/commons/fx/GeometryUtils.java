package eu.mimerix.easytranscript3.commons.fx;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for JavaFX bounds.
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    /**
     * Gets the smallest bounds that hold both the given bounds and the rectangle, whose position is
     * taken relative to the top left corner of the bounds. E.g. bounds (10, 10, 20, 20) and the
     * rectangle (15, 0, 10, 5) give (10, 10, 25, 20).
     *
     * @param bounds bounds to extend, may be null
     * @param rectangle area to add, may be null to keep the bounds
     * @return the extended bounds, or null if the bounds are null
     */
    @Nullable
    public static Bounds addRectangleToBounds(@Nullable Bounds bounds, @Nullable Rectangle2D rectangle) {
        if (bounds == null || rectangle == null) {
            return bounds;
        }
        // The rectangle is offset by the bounds' top left corner; a negative position extends the
        // result up or to the left.
        final double minX = Math.min(bounds.getMinX(), bounds.getMinX() + rectangle.getMinX());
        final double minY = Math.min(bounds.getMinY(), bounds.getMinY() + rectangle.getMinY());
        final double maxX = Math.max(bounds.getMaxX(), bounds.getMinX() + rectangle.getMaxX());
        final double maxY = Math.max(bounds.getMaxY(), bounds.getMinY() + rectangle.getMaxY());
        // Width and height are at least those of the bounds.
        return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
    }
}
