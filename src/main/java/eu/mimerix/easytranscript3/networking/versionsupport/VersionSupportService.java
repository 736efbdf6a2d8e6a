package eu.mimerix.easytranscript3.networking.versionsupport;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.networking.PublicFiles;
import eu.mimerix.easytranscript3.networking.versionsupport.model.VersionSupport;
import eu.mimerix.easytranscript3.networking.versionsupport.model.VersionSupportStatus;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import jakarta.annotation.PostConstruct;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

import tools.jackson.databind.ObjectMapper;

/**
 * Compares the running client's version against the published version-support file and tells the
 * UI which notice — if any — to show. Every check here fails open: a SUPPORTED status is the
 * default whenever the file is missing, unreadable or not applicable.
 */
@Slf4j
@Service
public class VersionSupportService {

    /** The {@code schemaVersion} this build understands; a differing value means ignoring the file. */
    static final int SCHEMA_VERSION = 1;
    private static final String PREF_NODE = "/climbingperch/easytranscript/versionSupport";
    private static final String PREF_LAST_KNOWN_FILE = "lastKnownFile";
    private static final String PREF_DISMISSED_ANNOUNCEMENT = "dismissedAnnouncement";

    private final WebClient.Builder webClientBuilder;
    private final ObjectMapper objectMapper;
    private final ConfigurationService configurationService;
    private final MessageService messageService;

    /** Empty = the feature is off. */
    @Value("${easytranscript.version-support.url:}")
    private String url;

    /** Timeout for fetching the file. */
    @Value("${easytranscript.version-support.timeout-ms:3000}")
    private long timeoutMs;

    private final ReadOnlyObjectWrapper<VersionSupportStatus> status =
            new ReadOnlyObjectWrapper<>(VersionSupportStatus.supported());

    private volatile VersionSupport file;
    // Overrules the file: the running client was rejected by the license server itself
    // (client-outdated), so it is unsupported no matter what the file says.
    private volatile boolean rejectedByServer;
    private Disposable transition;
    private Supplier<Instant> clock = Instant::now;
    private Supplier<Preferences> preferences = () -> Preferences.userRoot().node(PREF_NODE);
    private Function<Duration, Mono<?>> delay = Mono::delay;
    private WebClient webClient;

    public VersionSupportService(WebClient.Builder webClientBuilder, ObjectMapper objectMapper,
                                 ConfigurationService configurationService, MessageService messageService) {
        this.webClientBuilder = webClientBuilder;
        this.objectMapper = objectMapper;
        this.configurationService = configurationService;
        this.messageService = messageService;
    }

    @PostConstruct
    void setup() {
        this.webClient = webClientBuilder.build();
        loadRememberedFile();
    }

    /** Restores the last remembered valid file, so a start without network still has a known state. */
    void loadRememberedFile() {
        if (!isEnabled()) return;
        try {
            String remembered = preferences.get().get(PREF_LAST_KNOWN_FILE, null);
            VersionSupport parsed = parse(remembered);
            if (parsed != null) {
                file = parsed;
            }
        } catch (RuntimeException e) {
            log.debug("Could not read the remembered version support file: {}", e.toString());
        }
        publish();
    }

    private boolean isEnabled() {
        return url != null && !url.isBlank();
    }

    public ReadOnlyObjectProperty<VersionSupportStatus> statusProperty() {
        return status.getReadOnlyProperty();
    }

    public VersionSupportStatus getStatus() {
        return status.get();
    }

    // ---- Refresh --------------------------------------------------------------------------

    /**
     * Fetches the file with the configured timeout and applies whatever comes back. Does nothing
     * when the feature is off.
     */
    public void refresh() {
        if (!isEnabled()) {
            log.debug("Version support URL not configured; skipping check.");
            return;
        }
        if (webClient == null) {
            webClient = webClientBuilder.build();
        }
        PublicFiles.fetchFailOpen(webClient, url, Duration.ofMillis(timeoutMs), log, "Version support file")
                   .subscribe(this::applyBody);
    }

    void applyBody(String body) {
        VersionSupport parsed = parse(body);
        if (parsed != null) {
            file = parsed;
            remember(body.trim());
        } else if (body != null && !body.isBlank()) {
            log.warn("Version support file not understood (keeping the known state).");
        }
        publish();
    }

    // ---- Parsing & evaluation ------------------------------------------------------------

    /**
     * Parses the file body, returning {@code null} — which everything downstream reads as SUPPORTED —
     * when it is empty, structurally broken, or declares another {@code schemaVersion}.
     */
    VersionSupport parse(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            VersionSupport parsed = objectMapper.readValue(body, VersionSupport.class);
            if (parsed == null || parsed.schemaVersion() != SCHEMA_VERSION) return null;
            return parsed;
        } catch (RuntimeException e) {
            log.debug("Version support file unparseable: {}", e.toString());
            return null;
        }
    }

    private void remember(String body) {
        if (body.length() > 8192) {
            log.warn("Version support file too large to remember ({} characters).", body.length());
            return;
        }
        try {
            Preferences prefs = preferences.get();
            prefs.put(PREF_LAST_KNOWN_FILE, body);
            prefs.flush();
        } catch (BackingStoreException | RuntimeException e) {
            log.warn("Could not remember the version support file.", e);
        }
    }

    private void publish() {
        VersionSupportStatus newStatus = currentStatus();
        if (newStatus.level() != VersionSupportStatus.Level.SUPPORTED) {
            log.info("Version support: {} (running {}, minimum {}, effective from {}).",
                    newStatus.level(), configurationService.getVersion(),
                    newStatus.minimumVersion(), newStatus.effectiveFrom());
        }
        if (Platform.isFxApplicationThread()) {
            status.set(newStatus);
        } else {
            Platform.runLater(() -> status.set(newStatus));
        }
        scheduleTransition(newStatus);
    }

    /** Current status based on the file's content and the running version. */
    public VersionSupportStatus currentStatus() {
        VersionSupportStatus fromFile =
                evaluate(file, configurationService.getVersion(), clock.get());
        if (rejectedByServer && fromFile.level() != VersionSupportStatus.Level.UNSUPPORTED) {
            // The server refuses this client (client-outdated): unsupported, unconditionally.
            return VersionSupportStatus.unsupported(null);
        }
        return fromFile;
    }

    /** The live license API's word overrules the file: this client is outdated by definition. */
    public void reportRejectedByServer() {
        if (rejectedByServer) return;
        rejectedByServer = true;
        log.warn("The license server refuses this version (client-outdated): an update is required.");
        publish();
    }

    /** True when the current status is {@link VersionSupportStatus.Level#UNSUPPORTED}. */
    public boolean isUnsupported() {
        return currentStatus().level() == VersionSupportStatus.Level.UNSUPPORTED;
    }

    /**
     * Pure rule evaluation. Unparseable versions in the file are treated as absent rather than as a
     * hard block.
     */
    public static VersionSupportStatus evaluate(VersionSupport file, Version running, Instant now) {
        if (file == null || file.schemaVersion() != SCHEMA_VERSION
                || running == null || now == null) {
            return VersionSupportStatus.supported();
        }
        Version minimum = parseVersion(file.minimumVersion());
        VersionSupport.Upcoming upcoming = file.upcoming();
        Version upcomingMinimum = upcoming == null ? null : parseVersion(upcoming.minimumVersion());
        Instant effectiveFrom = upcoming == null ? null : upcoming.effectiveFrom();
        // A complete announcement: parseable minimum and effective date.
        boolean announced = upcomingMinimum != null && effectiveFrom != null;

        // Effective rule: the higher of minimumVersion and the upcoming minimum counts once effectiveFrom passed.
        if (announced && !now.isBefore(effectiveFrom)
                && (minimum == null || upcomingMinimum.isHigherThan(minimum))) {
            minimum = upcomingMinimum;
        }
        if (minimum != null && running.isLowerThan(minimum)) {
            return VersionSupportStatus.unsupported(minimum);
        }
        if (announced && now.isBefore(effectiveFrom) && running.isLowerThan(upcomingMinimum)) {
            return VersionSupportStatus.announced(upcomingMinimum, effectiveFrom);
        }
        return VersionSupportStatus.supported();
    }

    static Version parseVersion(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return Version.tryParse(text.trim(), false).orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- Announcement lifecycle -----------------------------------------------------------

    /** Dismissal is remembered per announcement: the pair (upcoming minimum, effectiveFrom). */
    public boolean isDismissed(VersionSupportStatus announcement) {
        String id = announcementId(announcement);
        if (id == null) return false;
        try {
            return id.equals(preferences.get().get(PREF_DISMISSED_ANNOUNCEMENT, ""));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void dismiss(VersionSupportStatus announcement) {
        String id = announcementId(announcement);
        if (id == null) return;
        try {
            Preferences prefs = preferences.get();
            prefs.put(PREF_DISMISSED_ANNOUNCEMENT, id);
            prefs.flush();
        } catch (BackingStoreException | RuntimeException e) {
            log.warn("Could not persist the dismissal of the version support announcement.", e);
        }
    }

    static String announcementId(VersionSupportStatus status) {
        if (status == null || status.level() != VersionSupportStatus.Level.ANNOUNCED
                || status.minimumVersion() == null || status.effectiveFrom() == null) {
            return null;
        }
        return status.minimumVersion() + "@" + status.effectiveFrom();
    }

    // ---- Presentation ---------------------------------------------------------------------

    public String title(VersionSupportStatus status) {
        ResourceBundle bundle = messageService.getLocaleBundle();
        return status.level() == VersionSupportStatus.Level.ANNOUNCED
                ? bundle.getString("versionSupport.announced.title")
                : bundle.getString("versionSupport.unsupported.title");
    }

    /** Localized body text with {@code {0}}/{@code {1}} already filled ({@link MessageFormat}). */
    public String body(VersionSupportStatus status) {
        return body(status, messageService.getLocaleBundle(), messageService.getLocale(),
                String.valueOf(configurationService.getVersion()));
    }

    static String body(VersionSupportStatus status, ResourceBundle bundle, Locale locale, String running) {
        if (status.level() == VersionSupportStatus.Level.ANNOUNCED) {
            return MessageFormat.format(bundle.getString("versionSupport.announced.body"),
                    running, localDate(status.effectiveFrom(), locale));
        }
        return MessageFormat.format(bundle.getString("versionSupport.unsupported.body"), running);
    }

    /** The effective date in the user's locale and the system time zone. */
    static String localDate(Instant instant, Locale locale) {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                .withLocale(locale)
                .withZone(ZoneId.systemDefault())
                .format(instant);
    }

    // ---- Scheduling -----------------------------------------------------------------------

    /** Schedules a re-evaluation at the upcoming {@code effectiveFrom}, so a long-running session
     *  flips ANNOUNCED → UNSUPPORTED by itself. */
    private synchronized void scheduleTransition(VersionSupportStatus published) {
        if (transition != null) {
            transition.dispose();
            transition = null;
        }
        if (published.level() != VersionSupportStatus.Level.ANNOUNCED || published.effectiveFrom() == null) {
            return;
        }
        Duration wait = Duration.between(clock.get(), published.effectiveFrom());
        if (wait.isNegative()) {
            return; // already effective — nothing pending
        }
        transition = delay.apply(wait).subscribe(tick -> publish());
    }

    // ---- Testing seams ---------------------------------------------------------------------

    @Generated
    public void setClock(Supplier<Instant> clock) { this.clock = clock; }

    @Generated
    void setPreferences(Supplier<Preferences> preferences) { this.preferences = preferences; }

    @Generated
    void setDelay(Function<Duration, Mono<?>> delay) { this.delay = delay; }
}
