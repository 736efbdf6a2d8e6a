/*
 * Keeps the recently-opened menu in step with the recent-files list held in the configuration, and
 * opens a chosen entry. initialize stores the menu, listens for list changes and fills the menu
 * once; populate rebuilds every item from scratch. Choosing an item first runs the close dialog.
 * It then opens the file or, if the file no longer exists, removes it from the list and saves the
 * configuration, which in turn triggers a repopulation.
 */
package eu.mimerix.easytranscript3.mvc.main.menubar;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.mvc.main.CloseDialog;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Slf4j
@Component
public class RecentFilesMenuPopulator {

    private final ConfigurationService configurationService;
    private final CloseDialog closeDialog;
    private final LoadTranscriptService loadTranscriptService;
    private final DialogService dialogService;
    private final MessageService messageService;

    private Menu recentlyOpenedMenu;
    /**
     * True while a repopulation is queued on the FX thread; it stops more than one from being
     * queued.
     */
    private final AtomicBoolean populateScheduled = new AtomicBoolean(false);

    public void initialize(Menu recentlyOpenedMenu) {
        this.recentlyOpenedMenu = recentlyOpenedMenu;
        configurationService.getConfiguration().getProgramRecentLoadedObservableList().addListener((ListChangeListener<? super String>) _ -> {
            log.debug("List changed: {}", configurationService.getConfiguration().getProgramRecentLoadedObservableList());
            // Coalesce bursts of list changes into a single repopulation on the FX thread
            if (populateScheduled.compareAndSet(false, true)) {
                // The flag is cleared before populate runs, so a change arriving during or after
                // the rebuild schedules a fresh one instead of being lost. For example, three
                // quick list changes queue a single runLater.
                Platform.runLater(() -> { populateScheduled.set(false); populate(); });
            }
        });
        populate();
    }

    void populate() {
        log.debug("Going to fill recent loaded menu...");
        recentlyOpenedMenu.getItems().clear();
        ObservableList<String> recent = configurationService.getConfiguration().getProgramRecentLoadedObservableList();
        for (int i = 0; i < recent.size(); i++) {
            recentlyOpenedMenu.getItems().add(buildMenuItem(recent, i));
        }
    }

    private MenuItem buildMenuItem(ObservableList<String> recent, int index) {
        MenuItem item = new MenuItem();
        item.setText(stripExtension(Path.of(recent.get(index)).getFileName().toString()));
        // The item captures the list and index rather than the path, so the path is read only when
        // the command runs after the close dialog.
        item.setOnAction(_ -> closeDialog.showAndWait(() -> openOrPruneMissing(recent, index)));
        return item;
    }

    /**
     * Cuts at the last dot: "notes.etr" gives "notes" and "a.b.pdf" gives "a.b"; a name without a
     * dot is returned unchanged.
     */
    static String stripExtension(String filename) {
        if (filename.contains(".")) {
            return filename.substring(0, filename.lastIndexOf("."));
        }
        return filename;
    }

    void openOrPruneMissing(ObservableList<String> recent, int index) {
        String path = recent.get(index);
        if (new File(path).exists()) {
            loadTranscriptService.openTranscript(Path.of(path));
        } else {
            dialogService.get(messageService.getLocaleBundle().getString("problems.transcriptFileNotFound")).showAndWait();
            // Removing the path fires the list listener, which rebuilds the menu without this
            // entry.
            recent.remove(path);
            configurationService.saveAsync();
        }
    }
}
