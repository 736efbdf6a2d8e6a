/*
 * Stacks notice cards vertically 8px apart at the top right; disabling bounds picking lets clicks
 * in empty stack space reach nodes underneath.
 */
package eu.mimerix.easytranscript3.commons.fx.controls;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * A vertical, right-aligned stack of notice cards.
 */
public class NoticeStack extends VBox {

	static final double SPACING = 8;

	public NoticeStack(Node... cards) {
		super(SPACING, cards);
		setAlignment(Pos.TOP_RIGHT);
		setPickOnBounds(false);
	}
}
