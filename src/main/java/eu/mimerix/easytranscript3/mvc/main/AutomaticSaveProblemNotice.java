package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.fx.controls.NoticeBanner;
import eu.mimerix.easytranscript3.commons.fx.controls.NoticeStack;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.AutomaticSaveProblem;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.networking.notice.model.Severity;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Turns {@link AutomaticSaveProblem}s of the current working copy into banner-style notice cards,
 * shown through {@link #node()}. Problems reported while the cards are not attached to a window
 * fall back to dialogs. Each card stays until dismissed or until the working copy it concerns is
 * no longer the current one.
 */
@Component
@Lazy
@RequiredArgsConstructor
@Slf4j
public class AutomaticSaveProblemNotice {
    private final StatusService statusService;
    private final TranscriptService transcriptService;
    private final MessageService messageService;
    private final DialogService dialogService;
    private final ExceptionAlert exceptionAlert;

    private final NoticeStack cards = new NoticeStack();

    @PostConstruct
    void init() {
        // Rendering is driven by this list: every add, remove or replace rebuilds the whole card
        // stack from the current contents.
        statusService.getAutomaticSaveProblems().addListener((ListChangeListener<AutomaticSaveProblem>) change -> {
            while (change.next()) {
                // Only additions fall back to dialogs, and only while the stack has no scene;
                // removals and additions made while attached are handled by render alone.
                if (change.wasAdded() && cards.getScene() == null) {
                    //reported while no window is attached; only #showAsDialog posts modal dialogs
                    change.getAddedSubList().forEach(this::showAsDialog);
                }
            }
            render();
        });
        //a transcript was (un)loaded: drop problems that no longer concern the current transcript
        statusService.transcriptLoadingProperty().addListener((obs, wasLoading, loading) -> {
            // A null working copy (no transcript loaded) keeps only problems whose working copy is
            // also null.
            statusService.retainAutomaticSaveProblemsOf(currentWorkingCopy());
            render();
        });
        render();
    }

    /**
     * The stack of notice cards, to be integrated into the transcript area; hidden while there is
     * nothing to show so it neither participates in hit testing nor in layout.
     */
    public Node node() {
        return cards;
    }

    /**
     * Rebuilds every card on each call, so a dismissed problem disappears as soon as it leaves the
     * status list. Problems for other working copies stay in the list but get no card.
     */
    private void render() {
        String workingCopy = currentWorkingCopy();
        List<NoticeBanner> banners = statusService.getAutomaticSaveProblems().stream()
                .filter(problem -> Objects.equals(problem.workingCopy(), workingCopy))
                .map(this::banner)
                .toList();
        cards.getChildren().setAll(banners);
        cards.setVisible(!banners.isEmpty());
        // Unmanaged as well as invisible, so an empty stack takes no space in the parent's layout.
        cards.setManaged(!banners.isEmpty());
    }

    private NoticeBanner banner(AutomaticSaveProblem problem) {
        ResourceBundle bundle = messageService.getLocaleBundle();
        NoticeBanner banner = new NoticeBanner();
        banner.getStyleClass().add("notice-toast");
        banner.setMaxWidth(360);
        // The report button label is null when the problem offers no error report; the report
        // action is still passed along.
        banner.render(Severity.WARNING, problem.title(), problem.message(),
                bundle.getString("notice.dismiss"), true,
                () -> statusService.dismissAutomaticSaveProblem(problem),
                problem.offersErrorReport() ? bundle.getString("mainScreen.sendErrorReport") : null,
                () -> sendErrorReport(problem));
        return banner;
    }

    private void sendErrorReport(AutomaticSaveProblem problem) {
        // The throwable is the last argument with no matching placeholder, so SLF4J logs it with
        // its stack trace.
        log.error("Error report requested for the failed automatic save to {}:", problem.destination(),
                problem.errorToReport());
        exceptionAlert.showModal();
    }

    private void showAsDialog(AutomaticSaveProblem problem) {
        //never drop a notice silently
        log.warn("The automatic-save notices are not attached to a window; falling back to a dialog.");
        // Problems offering a report go straight to the exception alert, the same one the card's
        // report button opens.
        if (problem.offersErrorReport()) {
            sendErrorReport(problem);
        } else {
            //decoupling the reporting stack from the fx show
            Platform.runLater(() -> dialogService.get(problem.message()).showAndWait());
        }
    }

    private String currentWorkingCopy() {
        Transcript current = transcriptService.getCurrentTranscript();
        // The unzip UUID identifies the working copy; problems are matched against it by equality.
        return current == null ? null : current.getUnzipUuid();
    }
}
