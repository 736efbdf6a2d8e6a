package eu.mimerix.easytranscript3.commons.fx;

import com.jfoenix.validation.base.ValidatorBase;

import eu.mimerix.easytranscript3.commons.fx.controls.KeyCombinationTextField;
import eu.mimerix.easytranscript3.commons.types.Configuration;

import java.util.stream.Stream;

import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCombination;

/**
 * Fails when the text of the validated field is one of the player shortcuts of the configuration,
 * written with platform-independent or platform-specific key names. The shortcuts are read at each
 * validation, so changed player settings apply at once.
 */
public class NotEqualToPlayerSettingsTextFieldValidator extends ValidatorBase {

    private final Configuration configuration;

    public NotEqualToPlayerSettingsTextFieldValidator(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void eval() {
        if (!(srcControl.get() instanceof TextInputControl field)) {
            return;
        }
        String text = field.getText();
        // An empty field never conflicts with a shortcut.
        if (text == null || text.isEmpty()) {
            hasErrors.set(false);
            return;
        }
        // The typed text is compared both as written and in its platform-independent form.
        String independentText = KeyCombinationTextField.replaceSpecificByPlatformIndependent(text);
        hasErrors.set(playerShortcuts()
                .filter(combination -> combination != null && combination != KeyCombination.NO_MATCH)
                .map(KeyCombination::getName)
                .anyMatch(name -> name.equals(text) || name.equals(independentText)));
    }

    /**
     * Read from the configuration on every call, never cached.
     */
    private Stream<KeyCombination> playerShortcuts() {
        return Stream.of(
                configuration.getPlayerRewind(),
                configuration.getPlayerPlayPause(),
                configuration.getPlayerFastForward(),
                configuration.getPlayerQuieter(),
                configuration.getPlayerLouder(),
                configuration.getPlayerSlower(),
                configuration.getPlayerFaster());
    }
}
