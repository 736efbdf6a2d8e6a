/*
 * Loads the FXML view of each listed controller class through an FXMLLoader whose controller
 * factory returns a Mockito mock of the requested type. It then walks the controller and its
 * superclasses and collects every @FXML field, and every public Node field, that is still null
 * after loading. Loading runs through FxThread.call, after FxThread.start() has run once for the
 * class.
 */
package eu.mimerix.easytranscript3.mvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.mvc.license.LicenseController;
import eu.mimerix.easytranscript3.mvc.programsettings.ProgramSettingsController;
import eu.mimerix.easytranscript3.mvc.timetracking.TimeTrackingController;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.CreateTranscriptController;
import eu.mimerix.easytranscript3.mvc.transcript.createtranscript.SpeakerFileEntryController;
import eu.mimerix.easytranscript3.mvc.transcript.importtranscript.ImportTranscriptController;
import eu.mimerix.easytranscript3.mvc.updater.UpdaterController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import net.rgielen.fxweaver.core.FxmlView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The views of the secondary screens against their controllers: each view loads with the English bundle, names
 * its controller, and gives a node to every field the controller (or a class reading it) uses as a node. The
 * controllers are mocks, so only the view's side is exercised.
 */
class SecondaryViewsTest {

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    @ParameterizedTest
    @ValueSource(classes = {CreateTranscriptController.class, SpeakerFileEntryController.class,
            ImportTranscriptController.class, ProgramSettingsController.class, LicenseController.class,
            TimeTrackingController.class, UpdaterController.class})
    void everyNodeTheControllerUsesIsInItsView(Class<?> controllerClass) throws Exception {
        // The view path comes from the controller's FxmlView annotation and resolves relative to
        // the controller class; a class without that annotation fails here with a
        // NullPointerException.
        FXMLLoader loader = new FXMLLoader(controllerClass.getResource(controllerClass.getAnnotation(FxmlView.class).value()),
                ResourceBundle.getBundle("bundles.easytranscript_i18n", Locale.ENGLISH));
        // A Mockito mock does not run the controller's constructor, and its methods do nothing, so
        // a field is non-null only if FXMLLoader injected a node into it.
        loader.setControllerFactory(type -> mock(type));
        FxThread.call(loader::load);

        Object controller = loader.getController();
        assertThat(controller).isInstanceOf(controllerClass);
        List<String> missing = new ArrayList<>();
        // The loop stops before Object, so fields declared in controller base classes are checked
        // as well.
        for (Class<?> type = controllerClass; type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Public Node fields count even without @FXML, because FXMLLoader also injects
                // fx:id elements into public fields.
                boolean publicNode = Modifier.isPublic(field.getModifiers()) && Node.class.isAssignableFrom(field.getType());
                if (field.isAnnotationPresent(FXML.class) || publicNode) {
                    // Needed to read private @FXML fields.
                    field.setAccessible(true);
                    if (field.get(controller) == null) {
                        missing.add(field.getName());
                    }
                }
            }
        }
        // Names are collected first, so a single failure lists every unbound field instead of
        // stopping at the first one.
        assertThat(missing).isEmpty();
    }
}
