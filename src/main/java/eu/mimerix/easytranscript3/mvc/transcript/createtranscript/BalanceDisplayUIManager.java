/*
 * Shows the total duration of the added media next to the user's remaining transcription balance,
 * both in minutes, and warns when the balance will not cover the duration. Each change to the
 * added-files box asks the orchestrator to sum the durations into totalDurationProperty. Each
 * change of that property runs updateInsufficientBalanceUI, which classifies balance against
 * duration and then shows a notice, error styling and a buy link that is created on first need.
 * The balance is fetched once from the license service into totalBalanceProperty, where -1 means
 * it is not known yet.
 */
package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.i18n.UiLanguage;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.reactfx.EventStreams;
import org.reactfx.Subscription;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class BalanceDisplayUIManager {

    private static final String BUY_CREDITS_URL_EN = "https://shop.example/en/pricing#automatic-transcription";
    private static final String BUY_CREDITS_URL_DE = "https://shop.example/preise#automatic-transcription";

    /**
     * Overage tolerance in seconds. Runs with a total duration up to this many
     * seconds above the user's remaining balance are still allowed to proceed (shown
     * with an inline notice rather than a blocking error).
     */
    static final long ALLOWED_OVERAGE_SECONDS = 10L;

    /**
     * Classification of the balance state given a balance and a
     * requested duration (all in seconds). Pure (no UI).
     */
    enum BalanceState { UNKNOWN, SUFFICIENT, WITHIN_GRACE, INSUFFICIENT }

    /**
     * Worked cases: balance -1 gives UNKNOWN whatever the request. With balance 100, a request of
     * 100 is SUFFICIENT, 110 is WITHIN_GRACE (100 + 10) and 111 is INSUFFICIENT. With balance 0, a
     * request of 5 is INSUFFICIENT, because the grace applies only to a positive balance.
     */
    static BalanceState classify(long balanceSeconds, long requestedDurationSeconds) {
        if (balanceSeconds == -1) return BalanceState.UNKNOWN;
        if (requestedDurationSeconds <= balanceSeconds) return BalanceState.SUFFICIENT;
        if (balanceSeconds > 0 && requestedDurationSeconds <= balanceSeconds + ALLOWED_OVERAGE_SECONDS)
            return BalanceState.WITHIN_GRACE;
        return BalanceState.INSUFFICIENT;
    }

    private final LicenseService licenseService;
    private final ConfigurationService configurationService;
    private final MessageService messageService;
    private final AutomaticTranscriptCreationOrchestrator orchestrator;

    /**
     * Summed media duration in seconds, starting at 0; its changes drive the warning UI.
     */
    @Getter
    private final SimpleLongProperty totalDurationProperty = new SimpleLongProperty(0);

    /**
     * Remaining balance in seconds. It stays at -1, classified as UNKNOWN, until the fetch
     * succeeds.
     */
    @Getter
    private final SimpleLongProperty totalBalanceProperty = new SimpleLongProperty(-1);

    /**
     * Stays null until the first INSUFFICIENT result, then is reused and only shown or hidden.
     */
    private Hyperlink buyCreditsLink;

    /**
     * Bundles FXML refs and dependencies into a single parameter.
     */
    public record FxmlRefs(
            Text totalDurationText,
            Text totalBalanceText,
            Text insufficientBalanceText,
            VBox addedFilesAutomaticVBox,
            Supplier<AutomaticTranscriptCreationInfo> infoSupplier,
            Consumer<Subscription> subscriptionRegistry
    ) {}

    /**
     * Assigned in initialize; updateInsufficientBalanceUI and createBuyCreditsLink dereference it,
     * so initialize must run first.
     */
    private FxmlRefs refs;

    /**
     * The refs are stored even when no license exists, but then the method returns before anything
     * subscribes, and the placeholder texts stay as they are. Each subscription is passed to
     * subscriptionRegistry so the owner can cancel it later.
     */
    public void initialize(FxmlRefs r) {
        this.refs = r;

        // Check license before binding anything; without a license the
        // FXML placeholders are left as they are
        if (licenseService.getUserLicense() == null) {
            log.debug("No user license found. Disabling duration and balance binding.");
            return;
        }

        r.subscriptionRegistry().accept(EventStreams.changesOf(r.addedFilesAutomaticVBox().getChildren()).subscribe(change -> {
            // Recalculate the total duration whenever the added files change
            AutomaticTranscriptCreationInfo meta = r.infoSupplier().get();

            // Passes false for enforceRecalculation. The orchestrator already divides the task's
            // milliseconds by 1000, so duration arrives in seconds.
            orchestrator.sumPersonDuration(meta, false).subscribe(duration -> {
                totalDurationProperty.set(duration);
                r.totalDurationText().setText(formatMinutes(duration));
            });
        }));

        // A NullPointerException from the balance lookup is logged as a missing license. A failed
        // fetch is only logged. In both cases the balance stays -1.
        try {
            licenseService.getBalanceInSeconds().subscribe(balance -> {
                totalBalanceProperty.set(balance);
                r.totalBalanceText().setText(formatMinutes(balance));
            }, error -> log.warn("Could not fetch STT balance; leaving balance display as unknown.", error));
        } catch (NullPointerException e) {
            log.warn("No user license found. Disabling duration and balance binding.");
        }

        // Track duration - update insufficient balance warning + buy link
        r.subscriptionRegistry().accept(EventStreams.changesOf(totalDurationProperty).subscribe(change -> updateInsufficientBalanceUI(change.getNewValue().longValue())));
    }

    /**
     * Setting 0 fires the duration listener when initialize subscribed it. Zero classifies as
     * SUFFICIENT or UNKNOWN, so any shown warning is hidden again.
     */
    public void reset() {
        totalDurationProperty.set(0);
    }

    /**
     * Every call first removes the error classes and hides the notice and the link. Only the
     * matching case below shows them again, so nothing from an earlier state is left behind.
     */
    void updateInsufficientBalanceUI(long duration) {
        // Reset all error styling
        refs.totalDurationText().getStyleClass().remove("error");
        refs.totalBalanceText().getStyleClass().remove("error");
        refs.insufficientBalanceText().getStyleClass().remove("error");

        refs.insufficientBalanceText().setManaged(false);
        refs.insufficientBalanceText().setVisible(false);
        if (buyCreditsLink != null) {
            buyCreditsLink.setManaged(false);
            buyCreditsLink.setVisible(false);
        }

        switch (classify(totalBalanceProperty.get(), duration)) {
            case WITHIN_GRACE -> {
                // Allowed - show an inline notice only
                long overageSeconds = duration - totalBalanceProperty.get();
                refs.insufficientBalanceText().setText(MessageFormat.format(
                        messageService.getLocaleBundle().getString("createTranscriptScreen.overageGraceHint"),
                        overageSeconds));
                refs.insufficientBalanceText().setManaged(true);
                refs.insufficientBalanceText().setVisible(true);
            }
            case INSUFFICIENT -> {
                refs.totalBalanceText().getStyleClass().add("error");
                refs.insufficientBalanceText().getStyleClass().add("error");
                // Trial licenses get the quota-exhausted text; other licenses get the
                // insufficient-balance text.
                refs.insufficientBalanceText().setText(messageService.getLocaleBundle().getString(isTrial() ? "createTranscriptScreen.trialQuotaExhausted" : "createTranscriptScreen.insufficientBalance"));
                refs.insufficientBalanceText().setManaged(true);
                refs.insufficientBalanceText().setVisible(true);

                if (buyCreditsLink == null) {
                    createBuyCreditsLink();
                }

                if (buyCreditsLink != null) {
                    buyCreditsLink.setManaged(true);
                    buyCreditsLink.setVisible(true);
                }
            }
            case SUFFICIENT, UNKNOWN -> { /* nothing to show */ }
        }
    }

    /**
     * Gives the German page when the normalized language equals "de", ignoring case; any other
     * language gives the English page.
     */
    String resolveBuyCreditsUrl(String programLanguage) {
        return "de".equalsIgnoreCase(UiLanguage.normalize(programLanguage)) ? BUY_CREDITS_URL_DE : BUY_CREDITS_URL_EN;
    }

    private boolean isTrial() {
        return licenseService.getUserLicense() != null && licenseService.getUserLicense().isTrial();
    }

    private void createBuyCreditsLink() {
        buyCreditsLink = new Hyperlink(messageService.getLocaleBundle().getString(isTrial() ? "createTranscriptScreen.buyLicense" : "createTranscriptScreen.buyCredits"));
        buyCreditsLink.setOnAction(e -> openBuyCreditsUrl());

        // Puts the link directly after the notice text in the same Pane. If the parent is not a
        // Pane, the link is still created and kept but never added to the scene.
        if (refs.insufficientBalanceText().getParent() instanceof Pane parent) {
            int index = parent.getChildren().indexOf(refs.insufficientBalanceText());
            parent.getChildren().add(index + 1, buyCreditsLink);
        }
    }

    private void openBuyCreditsUrl() {
        String language = configurationService.getConfiguration().getProgramLanguage();
        String url = resolveBuyCreditsUrl(language);

        Utils.safeBrowse(url);
    }

    /**
     * toMinutes truncates, so 119 seconds shows as 1 followed by the localized word for minutes.
     */
    private String formatMinutes(long seconds) {
        return Duration.of(seconds, ChronoUnit.SECONDS).toMinutes() + " " + messageService.getLocaleBundle().getString("programSettings.minutes");
    }

    /** Package-private accessor for the buy credits link. */
    Hyperlink getBuyCreditsLink() {
        return buyCreditsLink;
    }
}
