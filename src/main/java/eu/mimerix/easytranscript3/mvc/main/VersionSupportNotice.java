/*
 * Shows a dismissible banner about the support status of the running version. init styles and
 * hides the banner, re-renders on every status change, and renders the current status once,
 * directly on the FX thread or queued onto it. render hides the banner for a null, SUPPORTED or
 * dismissed status; otherwise an ANNOUNCED status shows as INFO and any other level as WARNING,
 * with a dismiss button and an update button. Dismissing remembers the status for the session and,
 * for ANNOUNCED only, also records it in the version support service.
 */
package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.commons.fx.controls.NoticeBanner;
import eu.mimerix.easytranscript3.mvc.updater.UpdaterService;
import eu.mimerix.easytranscript3.networking.notice.model.Severity;
import eu.mimerix.easytranscript3.networking.versionsupport.VersionSupportService;
import eu.mimerix.easytranscript3.networking.versionsupport.model.VersionSupportStatus;
import eu.mimerix.easytranscript3.service.MessageService;

import jakarta.annotation.PostConstruct;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Lazy
@RequiredArgsConstructor
public class VersionSupportNotice {

    private final VersionSupportService versionSupportService;
    private final MessageService messageService;
    /**
     * Resolved through a provider, so the updater is looked up only when the update button is
     * pressed.
     */
    private final ObjectProvider<UpdaterService> updaterService;

    private final NoticeBanner banner = new NoticeBanner();

    /**
     * The status the user dismissed during this session. Compared by value, so a changed status is shown again.
     */
    private VersionSupportStatus dismissedThisSession;

    @PostConstruct
    void init() {
        banner.getStyleClass().add("notice-toast");
        banner.setMaxWidth(360);
        // Hidden before the first render so an empty banner never appears.
        setShown(false);
        versionSupportService.statusProperty().addListener((o, old, status) -> render(status));
        // render changes JavaFX nodes, so it must run on the FX thread.
        if (Platform.isFxApplicationThread()) {
            render(versionSupportService.getStatus());
        } else {
            Platform.runLater(() -> render(versionSupportService.getStatus()));
        }
    }

    public Node node() {
        return banner;
    }

    void render(VersionSupportStatus status) {
        if (status == null || status.level() == VersionSupportStatus.Level.SUPPORTED || isDismissed(status)) {
            setShown(false);
            return;
        }
        ResourceBundle b = messageService.getLocaleBundle();
        boolean announced = status.level() == VersionSupportStatus.Level.ANNOUNCED;
        banner.render(announced ? Severity.INFO : Severity.WARNING,
                versionSupportService.title(status),
                versionSupportService.body(status),
                b.getString("notice.dismiss"), true, () -> dismiss(status),
                b.getString("versionSupport.update"),
                () -> updaterService.getObject().startUpdateCheck(true));
        setShown(true);
    }

    private boolean isDismissed(VersionSupportStatus status) {
        // && binds tighter than ||, so a dismissal stored in the service counts only for
        // ANNOUNCED; other levels are hidden only while equal to the session's dismissed status.
        return Objects.equals(status, dismissedThisSession)
                || status.level() == VersionSupportStatus.Level.ANNOUNCED && versionSupportService.isDismissed(status);
    }

    private void dismiss(VersionSupportStatus status) {
        // Stored before hiding so a later render of an equal status stays hidden.
        dismissedThisSession = status;
        // Only an announcement is dismissed for good; other notices are hidden for this session only.
        if (status.level() == VersionSupportStatus.Level.ANNOUNCED) {
            versionSupportService.dismiss(status);
        }
        setShown(false);
    }

    private void setShown(boolean shown) {
        // Clearing managed as well as visible removes the banner from layout, so it takes no space
        // while hidden.
        banner.setVisible(shown);
        banner.setManaged(shown);
    }
}
