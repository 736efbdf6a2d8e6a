package eu.mimerix.easytranscript3.networking.notice;

import eu.mimerix.easytranscript3.networking.notice.model.MaintenancePhase;
import eu.mimerix.easytranscript3.networking.notice.model.Notice;
import eu.mimerix.easytranscript3.networking.notice.model.NoticeStatus;
import eu.mimerix.easytranscript3.networking.notice.model.Severity;
import eu.mimerix.easytranscript3.service.MessageService;

import jakarta.annotation.PostConstruct;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.scheduler.Schedulers;

import tools.jackson.databind.ObjectMapper;

/**
 * Fetches the server notice file and exposes whether a maintenance banner should be displayed.
 *
 * Fail-open: if the URL is blank/unset, unreachable, times out, returns garbage, or
 * the notice is disabled/expired, we simply hide the banner and never block the app.
 */
@Slf4j
@Service
public class NoticeService {

	private static final String PREF_NODE = "/climbingperch/easytranscript/notice";
	private static final String PREF_DISMISSED_ID = "dismissedNoticeId";

	private final WebClient.Builder webClientBuilder;
	private final ObjectMapper objectMapper;
	private final MessageService messageService;

	@Value("${easytranscript.notice.url:}")
	private String noticeUrl;

	@Value("${easytranscript.notice.timeout-ms:3000}")
	private long timeoutMs;

	private final ReadOnlyObjectWrapper<NoticeStatus> status = new ReadOnlyObjectWrapper<>(NoticeStatus.HIDDEN);

	/** Clock indirection so fail-open / date logic is unit-testable without sleeping. */
	@Setter
	private Supplier<Instant> clock = Instant::now;

	public NoticeService(WebClient.Builder webClientBuilder, ObjectMapper objectMapper,
						 MessageService messageService) {
		this.webClientBuilder = webClientBuilder;
		this.objectMapper = objectMapper;
		this.messageService = messageService;
	}

	@PostConstruct
	void setup() {
		webClient = webClientBuilder.build();
	}

	public ReadOnlyObjectProperty<NoticeStatus> statusProperty() {
		return status.getReadOnlyProperty();
	}

	public NoticeStatus getStatus() {
		return status.get();
	}

	/**
	 * Starts an asynchronous fetch. Never throws; on any failure the status stays hidden.
	 * The UI-thread hop happens via {@link Platform#runLater} so the property is only
	 * mutated on the JavaFX application thread.
	 */
	public void refresh() {
		if (noticeUrl == null || noticeUrl.isBlank()) {
			log.debug("Notice URL not configured; skipping check.");
			return;
		}
		if (webClient == null) {
			webClient = webClientBuilder.build();
		}

		// Fetch the raw body and parse the JSON ourselves rather than using bodyToMono(Notice.class),
		// so the decoder is not chosen from the response Content-Type (e.g. an HTML page).
		// ObjectMapper then throws on non-JSON (fail-open downstream, no banner). Any transport
		// error (timeout, DNS, connection refused, 4xx/5xx) is absorbed into "" -> hidden.
		webClient.get()
				.uri(noticeUrl)
				.retrieve()
				.bodyToMono(String.class)
				.timeout(Duration.ofMillis(timeoutMs))
				.defaultIfEmpty("")
				.doOnError(e -> log.debug("Notice unreachable (fail-open, no banner): {}", e.toString()))
				.onErrorReturn("")
				.publishOn(Schedulers.boundedElastic())
				.subscribe(this::applyBody);
	}

	/**
	 * Built in setup, with refresh rebuilding it lazily if refresh runs before setup.
	 */
	private WebClient webClient;

	/**
	 * Runs on a boundedElastic thread, not the FX thread; setStatus performs the hop.
	 */
	private void applyBody(String body) {
		NoticeStatus newStatus = NoticeStatus.HIDDEN;
		if (body != null && !body.isBlank()) {
			try {
				// An HTML body fails to parse -> throws -> caught below -> hidden (fail-open).
				Notice notice = objectMapper.readValue(body, Notice.class);
				newStatus = evaluate(notice, clock.get());
			} catch (Exception e) {
				log.debug("Notice unparseable (fail-open, no banner): {}", e.toString());
			}
		}
		setStatus(newStatus);
	}

	private void setStatus(NoticeStatus newStatus) {
		// Setting directly on the FX thread avoids a deferred update when the caller is already
		// there.
		if (Platform.isFxApplicationThread()) {
			status.set(newStatus);
		} else {
			Platform.runLater(() -> status.set(newStatus));
		}
	}

	/**
	 * Pure evaluation of a fetched notice at {@code now}. Computes the visibility window
	 * and the {@link MaintenancePhase}.
	 *
	 * UPCOMING: the maintenance window has not started yet.
	 * ONGOING: the window has started but its end has not passed; severity is
	 * force-escalated to WARNING.
	 */
	public static NoticeStatus evaluate(Notice notice, Instant now) {
		// Only schema version 1 is understood; any other version, or an inactive notice, hides the
		// banner rather than guessing at fields.
		if (notice == null || notice.schemaVersion() != 1 || !notice.active()) {
			return NoticeStatus.HIDDEN;
		}
		Notice.MaintenanceWindow window = notice.maintenanceWindow();
		// An explicit until wins over the window end; with neither, the notice has no expiry and
		// is hidden instead of showing forever.
		Instant until = (notice.until() != null) ? notice.until()
				: (window != null ? window.end() : null);
		if (until == null) {
			return NoticeStatus.HIDDEN;
		}
		Instant showFrom = (notice.showFrom() != null) ? notice.showFrom()
				: (window != null ? window.start() : null);
		if (showFrom != null && now.isBefore(showFrom)) {
			return NoticeStatus.HIDDEN;
		}
		// The end instant itself still counts as visible: isAfter is false when now equals until.
		if (now.isAfter(until)) {
			return NoticeStatus.HIDDEN;
		}
		MaintenancePhase phase = MaintenancePhase.NONE;
		// A phase needs both window bounds; a notice shown only via showFrom/until stays NONE and
		// keeps its own severity.
		if (window != null && window.start() != null && window.end() != null) {
			if (now.isBefore(window.start())) {
				phase = MaintenancePhase.UPCOMING;   // maintenance not started yet
			} else if (!now.isAfter(window.end())) {
				phase = MaintenancePhase.ONGOING;    // maintenance in progress
			}
		}
		Severity severity = (phase == MaintenancePhase.ONGOING)
				? Severity.WARNING
				: Severity.fromString(notice.severity());
		// A missing dismissible flag means dismissible; only an explicit false pins the banner.
		boolean dismissible = notice.dismissible() == null || notice.dismissible();
		return new NoticeStatus(true, severity, phase, dismissible, notice);
	}

	// ---- Dismissal (same notice id across restarts) ----------------------------

	public boolean isDismissed(Notice notice) {
		String id = noticeId(notice);
		if (id == null) {
			return false;
		}
		// Only one dismissed id is stored, so dismissing a new notice forgets the previous one.
		return id.equals(Preferences.userRoot().node(PREF_NODE).get(PREF_DISMISSED_ID, ""));
	}

	public void dismiss(Notice notice) {
		String id = noticeId(notice);
		if (id == null) {
			return;
		}
		Preferences prefs = Preferences.userRoot().node(PREF_NODE);
		prefs.put(PREF_DISMISSED_ID, id);
		try {
			// Flushing forces the write so the dismissal survives a restart; a failure is only
			// logged and the dismissal still holds in memory for this session.
			prefs.flush();
		} catch (BackingStoreException e) {
			log.warn("Could not persist notice dismissal.", e);
		}
	}

	private static String noticeId(Notice notice) {
		if (notice == null) {
			return null;
		}
		Notice.MaintenanceWindow window = notice.maintenanceWindow();
		// The dismissal key is the window start, else showFrom, else until, as ISO text. A
		// republished notice with the same start stays dismissed; moving the start makes it show
		// again.
		Instant key = (window != null && window.start() != null) ? window.start()
				: (notice.showFrom() != null ? notice.showFrom() : notice.until());
		return (key != null) ? key.toString() : null;
	}

	// ---- Text resolution -------------------------------------------------------

	/**
	 * Title from the resolved server {@code message} entry, or the bundle's default
	 * title when the server provides none.
	 */
	public String title(Notice notice, String languageTag) {
		Notice.LocalizedMessage localized = resolveMessage(notice, languageTag);
		if (localized != null && localized.title() != null && !localized.title().isBlank()) {
			return localized.title().trim();
		}
		return messageService.getLocaleBundle().getString("notice.defaultTitle");
	}

	public String body(NoticeStatus noticeStatus, String languageTag) {
		Notice notice = noticeStatus.notice();
		if (notice == null) {
			return "";
		}
		Notice.LocalizedMessage localized = resolveMessage(notice, languageTag);
		StringBuilder sb = new StringBuilder();
		// The server's info text is shown in both phases.
		if (localized != null && localized.body() != null && !localized.body().isBlank()) {
			sb.append(localized.body().trim());
		}
		if (noticeStatus.phase() == MaintenancePhase.UPCOMING) {
			appendLine(sb, formatAffected(notice));
		} else if (noticeStatus.phase() == MaintenancePhase.ONGOING
				&& notice.maintenanceWindow() != null
				&& notice.maintenanceWindow().end() != null) {
			// While ongoing, tell the user when the services are back.
			appendLine(sb, formatBackAt(notice.maintenanceWindow().end(), languageTag));
		}
		return sb.toString();
	}

	private static void appendLine(StringBuilder sb, String line) {
		if (line == null || line.isBlank()) {
			return;
		}
		if (!sb.isEmpty()) {
			sb.append('\n');
		}
		sb.append(line);
	}

	private String formatBackAt(Instant end, String languageTag) {
		ResourceBundle bundle = messageService.getLocaleBundle();
		// The back-at time is rendered in the system default zone, with the banner's language tag
		// used only for the format.
		return MessageFormat.format(bundle.getString("notice.maintenance.ongoing"),
				localTime(end, Locale.forLanguageTag(languageTag)));
	}

	/**
	 * SHORT time style drops the date, so a window ending on a later day shows only the clock
	 * time.
	 */
	private static String localTime(Instant instant, Locale locale) {
		return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
				.withLocale(locale)
				.withZone(ZoneId.systemDefault())
				.format(instant);
	}

	/**
	 * The maintenance window relevant for {@code service} at the current moment: present
	 * when the service is listed in {@code affected} and now is within the window or
	 * within {@code imminentLeadTime} before its start. {@code empty} when the service is
	 * unaffected, the window is over, or the notice is not active.
	 */
	public Optional<MaintenanceInfo> relevantMaintenance(String service, Duration imminentLeadTime) {
		// Reads the last fetched notice, so the answer is only as fresh as the latest refresh.
		NoticeStatus current = status.get();
		return relevantMaintenance(current == null ? null : current.notice(),
				clock.get(), service, imminentLeadTime);
	}

	/**
	 * Pure form of {@link #relevantMaintenance(String, Duration)} (test seam, no FX state).
	 * ONGOING once {@code now} has reached the window start; UPCOMING once it enters the
	 * lead time; otherwise empty.
	 */
	static Optional<MaintenanceInfo> relevantMaintenance(Notice notice, Instant now, String service,
			Duration imminentLeadTime) {
		if (notice == null || notice.schemaVersion() != 1 || !notice.active()) {
			return Optional.empty();
		}
		Notice.MaintenanceWindow window = notice.maintenanceWindow();
		if (window == null || window.start() == null || window.end() == null) {
			return Optional.empty();
		}
		// Matching is exact string equality against the backend service keys, e.g.
		// "transcription".
		if (notice.affected() == null || !notice.affected().contains(service)) {
			return Optional.empty();
		}
		Instant start = window.start();
		Instant end = window.end();
		// Same inclusive end as evaluate: at exactly end the service is still reported ONGOING.
		if (now.isAfter(end)) {
			return Optional.empty();
		}
		if (!now.isBefore(start)) {
			return Optional.of(new MaintenanceInfo(MaintenancePhase.ONGOING, start, end));
		}
		// With a lead time of one hour and start at 14:00, UPCOMING begins at 13:00 inclusive;
		// Duration.ZERO disables UPCOMING entirely.
		if (!now.isBefore(start.minus(imminentLeadTime))) {
			return Optional.of(new MaintenanceInfo(MaintenancePhase.UPCOMING, start, end));
		}
		return Optional.empty();
	}

	/** Pre-flight text for a new transcription, or {@code null} when none applies. */
	public String transcriptionPreflightMessage(Duration imminentLeadTime) {
		return relevantMaintenance("transcription", imminentLeadTime)
				.map(info -> preflightBody(info, messageService.getLocaleBundle(), messageService.getLocale()))
				.orElse(null);
	}

	/** Pre-flight text: until-when for {@code ONGOING}, from-when for {@code UPCOMING}; localised for the given locale. */
	static String preflightBody(MaintenanceInfo info, ResourceBundle bundle, java.util.Locale locale) {
		return info.phase() == MaintenancePhase.ONGOING
				? MessageFormat.format(bundle.getString("notice.preflight.ongoing"), localTime(info.end(), locale))
				: MessageFormat.format(bundle.getString("notice.preflight.upcoming"), localTime(info.start(), locale));
	}

	/**
	 * Maintenance text for a connection failure against {@code service}, or {@code null} when
	 * no maintenance of that service is ongoing, in which case the caller keeps
	 * the generic connection error message.
	 */
	public String maintenanceConnectionMessage(String service) {
		// Zero lead time means only an ongoing window explains a connection failure; an upcoming
		// one does not.
		return relevantMaintenance(service, Duration.ZERO)
				.map(info -> MessageFormat.format(
						messageService.getLocaleBundle().getString("notice.maintenance.connection"),
						localTime(info.end(), messageService.getLocale())))
				.orElse(null);
	}

	/**
	 * Line for which services are affected. The backend keys are translated through the
	 * resource-bundle labels of the current UI language.
	 */
	private String formatAffected(Notice notice) {
		if (notice == null || notice.affected() == null || notice.affected().isEmpty()) {
			return null;
		}
		ResourceBundle bundle = messageService.getLocaleBundle();
		List<String> names = notice.affected().stream()
				.map(key -> localizedAffected(bundle, key))
				.toList();
		return MessageFormat.format(bundle.getString("notice.maintenance.affectedPrefix"),
				String.join(", ", names));
	}

	/** Localised service label with a safe fallback to the raw key for unknown backend keys. */
	private static String localizedAffected(ResourceBundle bundle, String key) {
		try {
			return bundle.getString("notice.maintenance.affected." + key);
		} catch (MissingResourceException e) {
			return key; // unknown key: fall back to the raw value rather than failing
		}
	}

	/**
	 * Server {@code message} map: exact language, then the primary subtag (e.g. "en"
	 * for "en-US"), then en/de, then any present entry — so a banner always has text
	 * when the server provides any.
	 */
	Notice.LocalizedMessage resolveMessage(Notice notice, String languageTag) {
		if (notice == null || notice.message() == null || notice.message().isEmpty()) {
			return null;
		}
		Map<String, Notice.LocalizedMessage> message = notice.message();
		Notice.LocalizedMessage match = message.get(languageTag);
		// For "en-US" the primary subtag "en" is tried; a tag without a hyphen skips this step.
		if (match == null && languageTag != null && languageTag.contains("-")) {
			match = message.get(languageTag.substring(0, languageTag.indexOf('-')));
		}
		if (match == null) {
			match = message.get("en");
		}
		if (match == null) {
			match = message.get("de");
		}
		if (match == null) {
			// The map is non-empty here, so next() always has an element; which entry it picks
			// depends on the map's iteration order.
			match = message.values().iterator().next();
		}
		return match;
	}

	/**
	 * Maintenance window of a relevant notice.
	 * @param phase UPCOMING (not started) or ONGOING (in progress)
	 * @param start maintenance window start
	 * @param end maintenance window end
	 */
	public record MaintenanceInfo(MaintenancePhase phase, Instant start, Instant end) {}
}
