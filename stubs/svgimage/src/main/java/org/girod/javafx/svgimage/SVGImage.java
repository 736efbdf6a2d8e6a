/*
 * Stand-in for the SVGImage class of the fxsvgimage library, which no package registry reachable here serves.
 * Only the members the program calls are present: an SVGImage is a JavaFX node holding the shapes of one SVG file.
 */
package org.girod.javafx.svgimage;

import javafx.scene.Group;

/**
 * A JavaFX node that shows the shapes read from an SVG document by {@link SVGLoader}.
 */
public class SVGImage extends Group {
}
