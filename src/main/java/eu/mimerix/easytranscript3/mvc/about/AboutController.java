/*
 * Fills three labels of the About view from ConfigurationService, the running JVM and the locale
 * bundle. initializeController and reset share the same fill routine, so calling reset again
 * reloads every value.
 */
package eu.mimerix.easytranscript3.mvc.about;

import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The About screen: the program's version, the commit it was built from, and the Java and ffmpeg it runs with.
 */
@FxmlView("about.fxml")
@Component
@StageTitle("%aboutScreen.Title")
@Slf4j
@Lazy
@RequiredArgsConstructor
public class AboutController extends ExtendedController {

    private final ConfigurationService configurationService;

    @FXML
    private Label versionLabel;

    @FXML
    private Label buildLabel;

    @FXML
    private Label runtimeLabel;

    @Override
    public void initializeController() {
        reset();
    }

    @Override
    public void reset() {
        versionLabel.setText(configurationService.getVersion().toString());
        // The bundle entry is a MessageFormat pattern: the commit id fills placeholder {0} and the
        // commit date fills {1}.
        buildLabel.setText(MessageFormat.format(getMessageService().getLocaleBundle().getString("aboutScreen.build"),
                configurationService.getCommitIdOfVersion(), configurationService.getCommitDateOfVersion()));
        // The java.version system property of the running JVM fills {0} of this pattern, and the
        // ffmpeg version from ConfigurationService fills {1}.
        runtimeLabel.setText(MessageFormat.format(getMessageService().getLocaleBundle().getString("aboutScreen.runtime"),
                System.getProperty("java.version"), configurationService.getFfmpegVersion()));
    }

    @FXML
    private void close() {
        getStage().close();
    }
}
