package eu.mimerix.easytranscript3.commons.fx;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Candidate positions (screen coordinates of the top left corner) for a window of a given size
 * next to or inside the bounds it is aligned to, and a check whether a candidate leaves the screen.
 */
@RequiredArgsConstructor
public class Placement {

    /**
     * Size of the window to place. The left, above and inside positions and both overlap checks
     * depend on it.
     */
    private final double width;
    private final double height;
    private final Rectangle2D screenBounds;
    @Getter
    private final Bounds toAlignTo;
    /**
     * How far a window beside the bounds reaches into them horizontally; negative values leave a
     * gap.
     */
    private final double horizontalInset;
    /**
     * How far a window above or below the bounds reaches into them vertically; negative values
     * leave a gap.
     */
    private final double verticalInset;

    public Double toTheRight() {
        // With maxX 500 and inset 10 the window starts at 490, overlapping the bounds by 10. With
        // an inset of -10 it starts at 510.
        return toAlignTo.getMaxX() - horizontalInset;
    }

    public Double toTheLeft() {
        // Places the window's right edge at minX plus the inset.
        return toAlignTo.getMinX() - width + horizontalInset;
    }

    /**
     * Right edges aligned, the window lying over the bounds.
     */
    public Double insideRight() {
        return toAlignTo.getMaxX() - width;
    }

    /**
     * Left edges aligned, the window lying over the bounds.
     */
    public Double insideLeft() {
        return toAlignTo.getMinX();
    }

    public Double above() {
        // Places the window's bottom edge at minY plus the inset.
        return toAlignTo.getMinY() - height + verticalInset;
    }

    public Double below() {
        return toAlignTo.getMaxY() - verticalInset;
    }

    /**
     * Bottom edges aligned, the window lying over the bounds.
     */
    public Double insideBottom() {
        return toAlignTo.getMaxY() - height;
    }

    /**
     * Top edges aligned, the window lying over the bounds.
     */
    public Double insideTop() {
        return toAlignTo.getMinY();
    }

    /**
     * Gets the screen edge a window at the given x would cross, or null if it fits horizontally.
     */
    public Position getHorizontalOverlap(double x) {
        // Left is checked first, so a window wider than the screen and starting left of it reports
        // LEFT.
        if (x < screenBounds.getMinX()) {
            return Position.LEFT;
        }
        // A window ending exactly on the edge fits. On a screen up to 1920, width 300 at x 1700
        // ends at 2000 and reports RIGHT.
        if (x + width > screenBounds.getMaxX()) {
            return Position.RIGHT;
        }
        return null;
    }

    /**
     * Gets the screen edge a window at the given y would cross, or null if it fits vertically.
     */
    public Position getVerticalOverlap(double y) {
        if (y < screenBounds.getMinY()) {
            return Position.TOP;
        }
        if (y + height > screenBounds.getMaxY()) {
            return Position.BOTTOM;
        }
        return null;
    }
}
