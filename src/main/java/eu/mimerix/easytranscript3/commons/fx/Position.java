package eu.mimerix.easytranscript3.commons.fx;

/**
 * Edge of the screen that a window placed by {@link Placement} would cross.
 */
public enum Position {
    /**
     * TOP and BOTTOM come from the vertical check and LEFT and RIGHT from the horizontal one. No
     * crossing is null.
     */
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
