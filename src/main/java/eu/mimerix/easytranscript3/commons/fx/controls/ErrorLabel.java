package eu.mimerix.easytranscript3.commons.fx.controls;

import javafx.scene.control.Label;

/**
 * Label for an error message. It is styled with the "error-label" class and takes layout space only
 * while it is visible, so hiding it closes the gap it leaves.
 */
public class ErrorLabel extends Label {

    public ErrorLabel() {
        this("");
    }

    public ErrorLabel(String text) {
        super(text);
        getStyleClass().add("error-label");
        // While bound to visible, calling setManaged throws; show or hide the label instead.
        managedProperty().bind(visibleProperty());
    }
}
