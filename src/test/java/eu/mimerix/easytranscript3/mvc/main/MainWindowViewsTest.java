/*
 * Loads the FXML views of the main window with the English bundle and a controller factory that
 * records each Mockito mock it hands out, so views pulled in by fx:include are checked against
 * their own controllers too. unboundFields walks each recorded controller and reports fields that
 * loading left null: @FXML fields, plus root in ExtendedController. Names in CREATED_IN_CODE are
 * skipped. The second test fires every top-level menu item handler and toolbar button handler of
 * the menu bar view. It then compares the methods called on its controller with the jobs
 * MenuBarController declares.
 */
package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.fx.controls.TimestampFormattingController;
import eu.mimerix.easytranscript3.commons.fx.controls.textformattingcontrol.TextFormattingController;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.main.drawer.DrawerController;
import eu.mimerix.easytranscript3.mvc.main.menubar.AutomaticTranscriptionStatusController;
import eu.mimerix.easytranscript3.mvc.main.menubar.MenuBarController;
import eu.mimerix.easytranscript3.mvc.main.menubar.searchbar.SearchbarController;
import eu.mimerix.easytranscript3.mvc.main.playerbar.PlayerBarController;
import eu.mimerix.easytranscript3.mvc.welcome.WelcomeScreenController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToolBar;

import net.rgielen.fxweaver.core.FxmlView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;

/**
 * Loads the views of the main window and its parts with the real bundle and stand-in controllers: every fx:id the
 * controller binds must be there with a fitting type, every handler must exist and every %key must be in the bundle.
 */
class MainWindowViewsTest {

    /** Fields the controllers fill themselves instead of taking them from the view. */
    private static final Set<String> CREATED_IN_CODE = Set.of("searchTextField", "replaceTextField");

    /**
     * A single English bundle is set on every loader in both tests through setResources.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("bundles.easytranscript_i18n", Locale.ENGLISH);

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    @ParameterizedTest
    @ValueSource(classes = {MainController.class, MenuBarController.class, SearchbarController.class,
            PlayerBarController.class, DrawerController.class, TextFormattingController.class,
            TimestampFormattingController.class, AutomaticTranscriptionStatusController.class,
            WelcomeScreenController.class, ETDialog.class})
    void viewBindsEveryFieldOfItsController(Class<?> controllerClass) throws Exception {
        // The factory appends controllers in the order FXMLLoader requests them, and the root
        // view's controller is requested first; the first() assertion relies on that order.
        List<Object> controllers = new ArrayList<>();
        // Creating the loader, the factory calls and load all happen inside one FxThread.call.
        FxThread.call(() -> {
            FXMLLoader loader = new FXMLLoader(controllerClass.getResource(controllerClass.getAnnotation(FxmlView.class).value()));
            loader.setResources(BUNDLE);
            loader.setControllerFactory(type -> {
                Object controller = mock(type);
                controllers.add(controller);
                return controller;
            });
            return loader.load();
        });

        // Included views bring their own controllers; each of them must be fully bound as well.
        assertThat(controllers).first().isInstanceOf(controllerClass);
        // Every recorded controller is checked, not only the first, so each included view must
        // bind its own controller fully.
        for (Object controller : controllers) {
            assertThat(unboundFields(controller)).as("unbound fields of %s", controller.getClass()).isEmpty();
        }
    }

    @Test
    void menuAndToolBarOfferEveryJobOfTheController() throws Exception {
        // This one instance is returned for MenuBarController so its calls can be read afterwards;
        // included views still receive fresh mocks.
        MenuBarController controller = mock(MenuBarController.class);
        FxThread.call(() -> {
            FXMLLoader loader = new FXMLLoader(MenuBarController.class.getResource("menuBar.fxml"));
            loader.setResources(BUNDLE);
            loader.setControllerFactory(type -> type == MenuBarController.class ? controller : mock(type));
            return loader.load();
        });
        // The menu bar and toolbar are read back from the controller's fields, where FXMLLoader
        // injected them during load.
        MenuBar menuBar = (MenuBar) field(controller, "menuBar");
        ToolBar toolBar = (ToolBar) field(controller, "toolBar");
        // Only the direct items of each menu are collected; items inside nested submenus are not
        // fired.
        List<MenuItem> items = menuBar.getMenus().stream().flatMap(menu -> menu.getItems().stream()).toList();

        // Handlers are called directly, since disabled entries would not fire.
        FxThread.run(() -> {
            // Items without an onAction handler are skipped; each handler receives a new
            // ActionEvent.
            items.stream().filter(item -> item.getOnAction() != null)
                    .forEach(item -> item.getOnAction().handle(new ActionEvent()));
            // Only Button nodes in the toolbar are fired; any other control there is ignored.
            toolBar.getItems().stream().filter(node -> node instanceof Button button && button.getOnAction() != null)
                    .forEach(node -> ((Button) node).getOnAction().handle(new ActionEvent()));
        });

        // Names of every call recorded on the controller, including any made while the view
        // loaded.
        Set<String> called = mockingDetails(controller).getInvocations().stream()
                .map(invocation -> invocation.getMethod().getName()).collect(Collectors.toSet());
        // The expected jobs are the public methods MenuBarController itself declares that take no
        // argument or take an ActionEvent first, minus getters, initializeController and reset.
        // containsAll lets the handlers call more methods than these.
        Set<String> jobs = Arrays.stream(MenuBarController.class.getDeclaredMethods())
                .filter(method -> Modifier.isPublic(method.getModifiers()))
                .filter(method -> method.getParameterCount() == 0
                        || method.getParameterTypes()[0] == ActionEvent.class)
                .map(Method::getName)
                .filter(name -> !name.startsWith("get") && !Set.of("initializeController", "reset").contains(name))
                .collect(Collectors.toSet());
        assertThat(called).containsAll(jobs);
    }

    private static List<String> unboundFields(Object controller) throws IllegalAccessException {
        List<String> unbound = new ArrayList<>();
        for (Class<?> type = controller.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                boolean bound = field.isAnnotationPresent(FXML.class)
                        || (type == ExtendedController.class && field.getName().equals("root"));
                // Names in CREATED_IN_CODE are skipped in every class of the chain, not only in
                // the controller that fills them.
                if (bound && !CREATED_IN_CODE.contains(field.getName())) {
                    field.setAccessible(true);
                    if (field.get(controller) == null) {
                        unbound.add(field.getName());
                    }
                }
            }
        }
        return unbound;
    }

    /**
     * getDeclaredField looks only at the runtime class's own fields, so a name declared in a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object controller, String name) throws Exception {
        Field field = controller.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(controller);
    }
}
