package eu.mimerix.easytranscript3.commons.fx.alerts;

import javafx.scene.control.ButtonType;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A {@link ButtonType} for an {@link ETDialog} together with how its button is shown: a default
 * button gets the primary style, a cancel button is fired by Escape.
 */
@Getter
@RequiredArgsConstructor
public class ETButtonType {

    /**
     * The wrapped type; {@link ETDialog#showAndWait()} returns it when the button is clicked.
     */
    private final ButtonType buttonType;
    /**
     * ExceptionAlert passes (true, false) for its send button and (false, true) for its close
     * button.
     */
    private final boolean defaultButton;
    private final boolean cancelButton;
}
