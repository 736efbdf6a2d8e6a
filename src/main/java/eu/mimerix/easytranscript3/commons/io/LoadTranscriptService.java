package eu.mimerix.easytranscript3.commons.io;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.AutoCompletionService;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.io.importers.ETPMigrator;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.migrations.MigrationService;
import eu.mimerix.easytranscript3.migrations.TranscriptOpenCancelledException;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.CloseDialog;
import eu.mimerix.easytranscript3.mvc.main.TranscriptLifecycleService;
import eu.mimerix.easytranscript3.mvc.main.WindowTitleService;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextAreaService;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.AutoTimestampPlacementService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import javax.xml.parsers.ParserConfigurationException;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.reactfx.EventStreams;
import org.reactfx.Subscription;
import org.reactfx.util.FxTimer;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * Runs a transcript load on a JavaFX Service worker thread. UI changes are posted with
 * Platform.runLater, and only one load runs at a time (see loadInProgress). A load that cannot be
 * read falls back to backup snapshots before it gives up.
 */
@Slf4j
@RequiredArgsConstructor
@Component
public class LoadTranscriptService extends Service<Void> {

	private final StatusService statusService;

	private final MigrationService migrationService;

	private final AutoTimestampPlacementService autoTimestampPlacementService;

	private final ZipService zipService;

	private final AutoCompletionService autoCompletionService;

	private final WindowTitleService windowTitleService;

	private final TranscriptLifecycleService transcriptLifecycleService;

	private final TextAreaService textAreaService;

	private final CloseDialog closeDialog;

	private final ETPMigrator etpMigrator;

	private final TranscriptTextArea transcriptTextArea;

	private final ConfigurationService configurationService;

	private final LicenseValidationService licenseValidationService;

	private final MessageService messageService;

	private final DialogService dialogService;

	private final TranscriptService transcriptService;

	private final DocumentDeserializer documentDeserializer;

	private final ExceptionAlert exceptionAlert;

	private final GuiStateService guiStateService;

	private final SaveTranscriptService saveTranscriptService;

	private final BackupService backupService;

	@Getter
	@Setter
	private Path pathToLoadFrom;

	/**
	 * Set when {@link #open} loaded a backup snapshot instead of the transcript itself, so the success handler skips
	 * the autorecover offer and keeps the transcript marked unsaved.
	 */
	private volatile boolean recoveredFromBackupThisLoad = false;

	/**
	 * When non-{@code null}, a backup snapshot is being restored: the loaded content is bound to this location (instead
	 * of the snapshot file's own), so the recovered transcript saves back where it actually lived.
	 */
	private volatile Path restoreAsLocation;

	/**
	 * Content language declared for this load, applied to the loaded transcript only if it carries no language of its
	 * own; consumed once per load.
	 */
	private volatile String pendingContentLanguage;

	/**
	 * Guards open() against a second load overlapping the first; a load started while one is
	 * running is dropped with a warning, not queued.
	 */
	private final AtomicBoolean loadInProgress = new AtomicBoolean(false);

	@PostConstruct
	public void setup() {
		this.setOnFailed(event -> log.error("LoadTranscriptService has failed.", this.getException()));
		// Only fires when the task completes normally, which includes early returns after a
		// cancelled or failed load, so the autorecover check can run against whatever transcript
		// is current.
		this.setOnSucceeded(event -> {
			boolean isSaved = true;
			// Checked first so a backup load never stacks an autorecover offer on top of recovered
			// content.
			if (recoveredFromBackupThisLoad) {
				// A backup snapshot was loaded; offer no autorecover on top and keep the title marked dirty.
				recoveredFromBackupThisLoad = false;
				isSaved = false;
			} else if (this.configurationService.getConfiguration().isAutoRecoverActive() && this.licenseValidationService.isSavingAllowed()) {
				// Runs on the FX thread, so its blocking Yes/No prompt is shown directly rather
				// than via runLater.
				this.suggestLoadingOfAutoRecover();
				if (this.statusService.isRecovered()) {
					isSaved = false;
				}
			}
			// Applied last so the recovered flag set by suggestLoadingOfAutoRecover is already
			// visible here.
			this.statusService.setSaved(isSaved);
		});
	}

	public void openTranscriptWithFileChooser() {
		this.closeDialog.showAndWait(() -> {
			FileChooser fileChooser = new FileChooser();
			if (Main.getRecentOpenedFileChooserPath() != null) {
				fileChooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
			}
			fileChooser.getExtensionFilters().addAll(this.transcriptService.getTranscriptExtensionFilters());
			File file = fileChooser.showOpenDialog(this.guiStateService.getMainStage());
			if (file != null) {
				this.openTranscript(file.toPath());
			}
		});
	}

	/**
	 * Loads a backup snapshot and binds the recovered content to {@code originalLocation}, so the restored transcript
	 * saves back to where it actually lived (the snapshot file itself keeps its own name).
	 */
	public void openBackup(Path snapshot, Path originalLocation) {
		this.closeDialog.showAndWait(() -> {
			// Set before openTranscript so openInternal can pick it up and clear it at the start
			// of this load.
			this.restoreAsLocation = originalLocation;
			this.openTranscript(snapshot);
		});
	}

	public void openTranscriptWithCloseGuard(Path transcript) {
		this.closeDialog.showAndWait(() -> this.openTranscript(transcript));
	}

	public void openTranscript(Path transcript) {
		if (!isTranscriptFile(transcript)) {
			log.info("Refusing to open non-transcript file: {}", transcript);
			this.dialogService.get(this.messageService.getLocaleBundle().getString("problems.notATranscript")).showAndWait();
			return;
		}
		// The task reads this field when it starts, so it must be set before restart().
		this.pathToLoadFrom = transcript;
		this.restart();
	}

	/**
	 * Like {@link #openTranscript(Path)} but stamps the given {@code contentLanguage} onto the loaded transcript (only
	 * when it carries no language of its own).
	 */
	public void openTranscript(Path transcript, String contentLanguage) {
		// The language is stored only for paths openTranscript will accept, so a refused path
		// leaves nothing pending to leak into the next load.
		if (isTranscriptFile(transcript)) {
			this.pendingContentLanguage = contentLanguage;
		}
		this.openTranscript(transcript);
	}

	/**
	 * Whether {@code path} is an openable transcript file: the native {@code .ett} format or the legacy {@code .etp}
	 * format. Anything else yields {@code false}, so it never reaches {@link #open}.
	 */
	public static boolean isTranscriptFile(Path path) {
		if (path == null) {
			return false;
		}
		// A path with no file name, such as a root, gives "" and is rejected. The match ignores
		// case, so "X.ETT" is accepted.
		String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
		return name.endsWith(".ett") || name.endsWith(".etp");
	}

	/**
	 * Sets the loaded transcript's content language from {@code contentLanguage} <em>only</em> when the transcript
	 * carries no language of its own: an existing language always wins and is never overwritten.
	 */
	static void stampContentLanguageIfAbsent(Transcript transcript, String contentLanguage) {
		// A null or blank language is a no-op rather than clearing the existing one.
		if (contentLanguage == null || contentLanguage.isBlank()) {
			return;
		}
		String existing = transcript.getLanguage();
		if (existing == null || existing.isBlank()) {
			transcript.setLanguage(contentLanguage);
		}
	}

	private void open(Path transcript) {
		log.debug("Going to load Transcript...");
		// Taken and cleared before the in-progress check, so a dropped duplicate load still
		// consumes it and it cannot apply to a later load.
		String contentLanguage = this.pendingContentLanguage;
		this.pendingContentLanguage = null;
		if (!this.loadInProgress.compareAndSet(false, true)) {
			log.warn("Transcript already loading.");
			return;
		}
		try {
			this.openInternal(transcript, contentLanguage);
		} finally {
			// Released even when openInternal throws, otherwise every later open would be refused.
			this.loadInProgress.set(false);
		}
	}

	private void openInternal(Path transcript, String contentLanguage) {
		Platform.runLater(() -> {
			this.statusService.setLoadingProgress(0);
			this.statusService.setTranscriptLoading(true);
		});
		// Reset at the start so a flag left by an earlier aborted load cannot mark this one as
		// recovered.
		this.recoveredFromBackupThisLoad = false;
		Path restoreAs = this.restoreAsLocation;
		// Consumed once; later loads bind to the file's own location again.
		this.restoreAsLocation = null;
		// Unsubscribes the previous transcript's listeners before it is replaced, so they stop
		// updating the title or key bindings.
		this.transcriptService.getCurrentTranscript().getSubscriptions().forEach(Subscription::unsubscribe);
		Platform.runLater(this.transcriptTextArea::clear);
		this.statusService.setLoadingProgress(5);
		boolean recoveredFromBackup = false;
		try {
			this.transcriptService.setCurrentTranscript(this.loadTranscriptAndMigrate(transcript));
			this.transcriptService.updateSpeakerTextStyle(this.transcriptService.getCurrentTranscript());
		} catch (TranscriptOpenCancelledException ex) {
			log.info("Transcript open cancelled by user: {}", ex.getMessage());
			Platform.runLater(() -> {
				this.statusService.setTranscriptLoading(false);
				this.statusService.setTranscriptLoaded(false);
				this.transcriptLifecycleService.closeCurrentTranscript();
			});
			return;
		} catch (IOException | RuntimeException ex) {
			Optional<Transcript> recovered = this.recoverFromBackup(transcript, ex);
			if (recovered.isEmpty()) {
				// recoverFromBackup has already reset the UI state and shown any dialog, so the
				// load just ends.
				return;
			}
			this.transcriptService.setCurrentTranscript(recovered.get());
			this.transcriptService.updateSpeakerTextStyle(recovered.get());
			recoveredFromBackup = true;
		}
		if (restoreAs != null) {
			// Restoring a backup: save back to the transcript's own location, not the snapshot file's name.
			this.transcriptService.getCurrentTranscript().setTranscriptLocation(restoreAs);
			// Treated like a recovery so the restored content stays marked unsaved.
			recoveredFromBackup = true;
		}
		// Tag the content language unless the transcript already declared one.
		stampContentLanguageIfAbsent(this.transcriptService.getCurrentTranscript(), contentLanguage);
		// Captured in a local because the runLater body runs later, after the current transcript
		// may have changed.
		Transcript loadedForRecent = this.transcriptService.getCurrentTranscript();
		Platform.runLater(() -> {
			this.configurationService.getConfiguration().addToRecentLoaded(loadedForRecent);
			this.configurationService.saveAsync();
		});
		log.debug("Media needs to be reloaded. Is: {}", this.statusService.isMediaNeedsReload());
		// A newly loaded transcript always needs its media reloaded, whatever the previous value
		// was.
		this.statusService.setMediaNeedsReload(true);
		this.statusService.setLoadingProgress(70);
		boolean failed = false;
		try {
			// Runs on the worker thread; only the finished document is handed to the FX thread.
			ReadOnlyStyledDocument<ParStyle, AbstractSegment<?>, TextStyle> doc = this.documentDeserializer.deserialize(this.transcriptService.getCurrentTranscript().getDocument());
			Platform.runLater(() -> {
				this.transcriptTextArea.replace(doc);
				// Clears undo history so undo cannot step back into the previous transcript's
				// text.
				this.transcriptTextArea.getUndoManager().forgetHistory();
				this.transcriptTextArea.moveTo(0);
				// The 100 ms delay lets the text area lay out the new content before it scrolls.
				FxTimer.runLater(Duration.of(100, ChronoUnit.MILLIS), () -> this.transcriptTextArea.getVsPane().scrollYBy(-200));
			});
		} catch (IOException | ParserConfigurationException | SAXException | RuntimeException ex) {
			Platform.runLater(() -> this.handleFailedToLoad(transcript, ex));
			failed = true;
		}
		if (failed) {
			return;
		}
		// Set only after deserialization succeeded, so a failed load never leaves the flag for the
		// success handler.
		if (recoveredFromBackup) {
			// Tell the success handler the content came from a backup, so it stays marked unsaved.
			this.recoveredFromBackupThisLoad = true;
			Platform.runLater(() -> this.statusService.setRecovered(true));
		}
		this.statusService.setLoadingProgress(90);
		this.doPostLoadingSteps();
		this.statusService.setLoadingProgress(100);
		Platform.runLater(() -> {
			this.statusService.setTranscriptLoading(false);
			this.statusService.setTranscriptLoaded(true);
		});
		log.info("Opened Transcript {}", this.transcriptService.getCurrentTranscript().getUuid());

	}

	private void handleFailedToLoad(Path transcript, Exception ex) {
		log.error("", ex);
		this.statusService.setTranscriptLoading(false);
		this.statusService.setTranscriptLoaded(false);
		this.exceptionAlert.showModal();
		log.error(ex.getLocalizedMessage(), ex);
		// Drops the broken file from the recent list so it is not offered again.
		this.configurationService.getConfiguration().getProgramRecentLoadedObservableList().remove(transcript.toString());
		this.configurationService.saveAsync();
		Platform.runLater(this.transcriptLifecycleService::closeCurrentTranscript);
	}

	public Transcript loadTranscriptAndMigrate(Path transcriptPath) throws IOException {
		return this.loadTranscriptAndMigrate(transcriptPath, true);
	}

	/**
	 * Loads and migrates a transcript.
	 *
	 * @param persistMigration when {@code true}, a migrated transcript is written back to disk immediately. The
	 *        recovery paths pass {@code false} so that merely <em>inspecting</em> a snapshot can never overwrite the
	 *        real transcript file — see {@link #suggestLoadingOfAutoRecover()}.
	 */
	public Transcript loadTranscriptAndMigrate(Path transcriptPath, boolean persistMigration) throws IOException {
		log.debug("Loading transcript from path {}", transcriptPath);
		boolean etpMigratedToEtt = false;
		Transcript transcript;

		// A fresh UUID names a separate temporary unzip folder for each load.
		UUID unzipUUID = UUID.randomUUID();
		if (this.zipService.isZipFile(transcriptPath)) {
			this.zipService.unzipFile(transcriptPath, this.transcriptService.getTemporaryTranscriptLocation(unzipUUID.toString()));
			this.statusService.setLoadingProgress(25);
			transcript = this.transcriptService.loadProperties(unzipUUID.toString(), transcriptPath);
			this.statusService.setLoadingProgress(30);

			String document = this.transcriptService.loadDocument(transcript);

			if (document != null) {
				transcript.setDocument(document);
			}
		} else {
			// The extension check here is case-sensitive, unlike isTranscriptFile.
			if (transcriptPath.toString().endsWith(".etp")) {
				transcript = this.etpMigrator.migrate(transcriptPath);
				etpMigratedToEtt = true;
			} else {
				transcript = this.transcriptService.loadProperties(transcriptPath, unzipUUID.toString(), transcriptPath);
				// Non-zipped transcripts are treated as an early version so that the migrations run.
				transcript.setUsedETVersion(Version.parse("3.0.0-BETA.16"));
			}
			log.warn("This transcript is not a zip file.");
		}
		this.statusService.setLoadingProgress(35);

		boolean migrationsApplied = this.migrationService.applyTranscriptMigrations(transcript);
		// An .etp import counts as migrated even when no later migration applied.
		this.statusService.setTranscriptWasMigrated(migrationsApplied || etpMigratedToEtt);

		// Fill in missing timestamps where needed; reports whether anything was changed.
		boolean timestampsPlaced = this.autoTimestampPlacementService.normalizeIfNeeded(transcript);

		// With persistMigration false, migrations stay in memory only, so inspecting a snapshot
		// never writes to disk.
		if ((migrationsApplied || timestampsPlaced) && persistMigration) {
			// Write the migrated transcript back to disk right away instead of waiting for the next save.
			this.transcriptService.setCurrentTranscript(transcript);
			this.saveTranscriptService.saveBlocking(new SaveRequest(transcript, transcript.getDocument(), SaveKind.FULL, true));
		}
		this.statusService.setLoadingProgress(55);
		return transcript;
	}

	private void doPostLoadingSteps() {
		this.transcriptService.getCurrentTranscript().getSubscriptions().add(
				EventStreams.changesOf(this.statusService.savedProperty()).subscribe(event -> Platform.runLater(this.windowTitleService::setTitle))
		);
		this.transcriptService.getCurrentTranscript().getSubscriptions().add(
				EventStreams.changesOf(this.statusService.recoveredProperty()).subscribe(event -> Platform.runLater(this.windowTitleService::setTitle))
		);
		this.transcriptService.getCurrentTranscript().getSubscriptions().add(
				EventStreams.changesOf(this.statusService.keyCombinationNeedReloadProperty()).subscribe(event -> {
					if (Boolean.TRUE.equals(event.getNewValue())) {
						this.textAreaService.registerTranscriptKeyCombinationSubstitution();
					}
					log.debug("Transcript keycombinations have changed.");
					this.statusService.setKeyCombinationNeedReload(false);
				})
		);
		// The stored hash of the loaded document serves as the baseline for later change checks.
		this.transcriptService.getCurrentTranscript().setHash(DigestUtils.sha256Hex(this.transcriptService.getCurrentTranscript().getDocument()));
		this.statusService.setLoadingProgress(95);
		Platform.runLater(this.autoCompletionService::restart);
		this.textAreaService.registerTranscriptKeyCombinationSubstitution();
		// Assumes the location has a parent; a bare file name would throw here.
		Main.setRecentOpenedFileChooserPath(this.transcriptService.getCurrentTranscript().getTranscriptLocation().getParent().toFile());
		Platform.runLater(this.windowTitleService::setTitle);
	}

	private void suggestLoadingOfAutoRecover() {
		Transcript current = this.transcriptService.getCurrentTranscript();
		Path transcriptPath = current.getTranscriptLocation();
		// Move a backup from the legacy location first, so the lookup below finds it.
		this.backupService.migrateLegacyBackup(current.getUuid(), transcriptPath);
		Optional<Path> newest = this.backupService.findNewest(transcriptPath);
		if (newest.isEmpty()) {
			return;
		}
		Path snapshot = newest.get();
		try {
			Instant snapshotTime = this.backupService.snapshotTimestamp(snapshot).orElseGet(() -> this.toInstantQuietly(snapshot));
			Instant fileTime = Files.getLastModifiedTime(transcriptPath).toInstant();
			// A snapshot with the same time as the file is not offered; only a strictly newer one
			// is.
			if (!snapshotTime.isAfter(fileTime)) {
				return;
			}
			log.debug("Found newer autorecover snapshot.");
			if (this.askYesNoBlocking(this.messageService.getLocaleBundle().getString("problems.newerAutoRecover"))) {
				log.info("Replacing transcript by autorecover snapshot.");
				// Keep the original transcript's unzip UUID and location.
				String unzipUuid = current.getUnzipUuid();
				this.transcriptService.setCurrentTranscript(this.loadTranscriptAndMigrate(snapshot, false));
				this.transcriptService.getCurrentTranscript().setUnzipUuid(unzipUuid);
				this.transcriptService.getCurrentTranscript().setTranscriptLocation(transcriptPath);
				this.statusService.setRecovered(true);
			}
		} catch (IOException e) {
			log.error("could not load Autorecover.", e);
			this.statusService.setTranscriptLoading(false);
			this.statusService.setTranscriptLoaded(false);
			this.exceptionAlert.showModal();
		}
	}

	/**
	 * The main file {@code original} could not be loaded: try to recover the latest snapshot that is fully loadable.
	 * Returns the recovered transcript (bound back to {@code original}) or empty if the user declined or no backup could
	 * be loaded (a dialog has already been shown in the latter case).
	 */
	private Optional<Transcript> recoverFromBackup(Path original, Exception cause) {
		log.warn("Could not load transcript {}. Looking for a usable backup.", original, cause);
		List<Path> candidates = this.backupService.verifiableSnapshots(original);
		if (candidates.isEmpty()) {
			this.handleCorruptNoBackup(cause);
			return Optional.empty();
		}
		// The prompt names only the first candidate, though an older one may be loaded if it
		// fails.
		String when = this.formatBackupTimestamp(candidates.get(0));
		if (!this.askYesNoBlocking(MessageFormat.format(this.messageService.getLocaleBundle().getString("problems.transcriptCorruptedOfferBackup"), when))) {
			this.finishFailedLoadQuietly();
			return Optional.empty();
		}
		// Try the snapshots in order; if one fails to load, fall back to the next older one.
		for (Path snapshot : candidates) {
			try {
				Transcript recovered = this.loadTranscriptAndMigrate(snapshot, false);
				// Bind the recovered content back to the original file so it saves to the right place.
				recovered.setTranscriptLocation(original);
				log.info("Recovered corrupt transcript {} from backup {}.", original, snapshot.getFileName());
				return Optional.of(recovered);
			} catch (IOException | RuntimeException e) {
				log.warn("Backup snapshot {} could not be loaded; trying an older generation.", snapshot.getFileName(), e);
			}
		}
		this.handleCorruptBackupUnusable(cause);
		return Optional.empty();
	}

	private void handleCorruptNoBackup(Exception cause) {
		log.error("Transcript is corrupt and no backup exists.", cause);
		this.showCorruptLoadFailure("problems.transcriptCorruptedNoBackup");
	}

	private void handleCorruptBackupUnusable(Exception cause) {
		log.error("Transcript is corrupt and none of the existing backups could be restored.", cause);
		this.showCorruptLoadFailure("problems.transcriptCorruptedBackupUnusable");
	}

	private void showCorruptLoadFailure(String messageKey) {
		Platform.runLater(() -> {
			this.statusService.setTranscriptLoading(false);
			this.statusService.setTranscriptLoaded(false);
			this.dialogService.get(this.messageService.getLocaleBundle().getString(messageKey)).showAndWait();
			this.transcriptLifecycleService.closeCurrentTranscript();
		});
	}

	private void finishFailedLoadQuietly() {
		Platform.runLater(() -> {
			this.statusService.setTranscriptLoading(false);
			this.statusService.setTranscriptLoaded(false);
			this.transcriptLifecycleService.closeCurrentTranscript();
		});
	}

	/**
	 * Shows a modal Yes/No dialog and blocks until the user answered (returns {@code false} on error or interruption).
	 * Safe to call from any thread: the dialog itself is shown on the FX application thread and this method waits for
	 * the result.
	 */
	private boolean askYesNoBlocking(String message) {
		// Called directly on the FX thread, because waiting on runLater there would deadlock.
		if (Platform.isFxApplicationThread()) {
			return this.showYesNo(message);
		}
		CompletableFuture<Boolean> answer = new CompletableFuture<>();
		Platform.runLater(() -> answer.complete(this.showYesNo(message)));
		try {
			// Blocks the worker until the FX thread has completed the future.
			return answer.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see it.
			Thread.currentThread().interrupt();
			return false;
		} catch (ExecutionException e) {
			log.error("Recovery dialog failed.", e);
			return false;
		}
	}

	private boolean showYesNo(String message) {
		ETButtonType yes = new ETButtonType(ButtonType.YES, true, false);
		ETButtonType no = new ETButtonType(ButtonType.NO, false, true);
		ETDialog dialog = this.dialogService.createDialog("", message, Modality.WINDOW_MODAL, List.of(yes, no));
		return dialog.showAndWait() == ButtonType.YES;
	}

	/**
	 * Formats a backup's date/time for the recovery prompt. Falls back to the snapshot file's mtime if the snapshot
	 * carries no timestamp of its own.
	 */
	private String formatBackupTimestamp(Path snapshot) {
		Instant instant = this.backupService.snapshotTimestamp(snapshot).orElseGet(() -> this.toInstantQuietly(snapshot));
		return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(this.messageService.getLocale())
								.withZone(ZoneId.systemDefault()).format(instant);
	}

	private Instant toInstantQuietly(Path path) {
		try {
			return Files.getLastModifiedTime(path).toInstant();
		} catch (IOException e) {
			// An unreadable mtime gives EPOCH; in suggestLoadingOfAutoRecover that makes the
			// snapshot look older than the file, so nothing is offered.
			return Instant.EPOCH;
		}
	}

	@Override
	protected Task<Void> createTask() {
		return new Task<>() {
			@Override
			protected Void call() {
				LoadTranscriptService.this.open(LoadTranscriptService.this.pathToLoadFrom);
				return null;
			}
		};
	}
}
