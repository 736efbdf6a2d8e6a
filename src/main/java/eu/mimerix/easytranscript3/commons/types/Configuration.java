/*
 * Holds the application's user settings as JavaFX properties so views can bind to them, while
 * Jackson reads and writes the same values as plain JSON. Every property field is hidden from
 * Jackson; each has a getter and setter pair tagged with its JSON key that unwraps the property
 * value. The recent-files list, the seen-tutorials set, the log level and the queued logs are
 * written as they are. copyFrom pushes another instance's values into this one through those
 * setters, so the property objects and whatever is bound to them stay in place. The recent-files
 * list gets an observable twin on first use, which writes every change back into the plain list
 * that is serialized.
 */
package eu.mimerix.easytranscript3.commons.types;

import ch.qos.logback.classic.Level;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.input.KeyCombination;
import javafx.scene.text.TextAlignment;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.SystemUtils;

/**
 * Lombok generates a toString over the instance fields. Unknown JSON keys, such as keys for
 * settings this class does not declare, are skipped when reading instead of making the read fail.
 */
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {
	/**
	 * Built once when the class loads, from the user's home directory as Commons Lang reports it,
	 * joined with a forward slash whatever the platform.
	 */
	public static final String ET_HOME = SystemUtils.USER_HOME + "/easytranscript3";

	/**
	 * Fallback for the theme field's initial value and for getTheme when the stored text matches
	 * no Theme constant.
	 */
	@JsonIgnore
	private static final Theme DEFAULT_THEME = Theme.SYNC_WITH_OS;
	@JsonIgnore
	public static final String DEFAULT_TIMESTAMP_FORMAT = "#HH:mm:ss-SSS#";
	/**
	 * Each JavaFX property field below is hidden from Jackson. Its value travels through the
	 * annotated accessor pair instead, and the matching xxxProperty method hands out the property
	 * itself for binding. The constructor argument is the value a new instance starts with, and it
	 * stays in place when a JSON file has no key for that setting.
	 */
	@JsonIgnore
	private final StringProperty timestampsFormat = new SimpleStringProperty(DEFAULT_TIMESTAMP_FORMAT);
	@JsonIgnore
	private final ObjectProperty<Channel> channel = new SimpleObjectProperty<>(Channel.STABLE);
	@JsonIgnore
	private final BooleanProperty timestampsOnBeginning = new SimpleBooleanProperty(false);
	@JsonIgnore
	private final BooleanProperty timestampsOnEnd = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final BooleanProperty drawerExpanded = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final BooleanProperty hideFloatingActionButton = new SimpleBooleanProperty(false);
	@JsonIgnore
	private final StringProperty formattingFont = new SimpleStringProperty("Monospaced");
	@JsonIgnore
	private final IntegerProperty formattingSize = new SimpleIntegerProperty(12);
	@JsonIgnore
	private final BooleanProperty formattingBold = new SimpleBooleanProperty(false);
	@JsonIgnore
	private final BooleanProperty formattingItalic = new SimpleBooleanProperty(false);
	@JsonIgnore
	private final BooleanProperty formattingUnderlined = new SimpleBooleanProperty(false);
	@JsonIgnore
	private final ObjectProperty<TextAlignment> formattingParagraphAlignment = new SimpleObjectProperty<>(TextAlignment.LEFT);
	@JsonIgnore
	private final BooleanProperty autocompletionActive = new SimpleBooleanProperty(false);
	@JsonIgnore
	private final IntegerProperty autocompletionThreshold = new SimpleIntegerProperty(3);
	@JsonIgnore
	private final BooleanProperty autoCorrectionActive = new SimpleBooleanProperty(false);
	@JsonIgnore
	private final BooleanProperty autoRecoverActive = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final IntegerProperty autoRecoverTimer = new SimpleIntegerProperty(5);
	@JsonIgnore
	private final IntegerProperty backupGenerations = new SimpleIntegerProperty(5);
	@JsonIgnore
	private final BooleanProperty autosaveActive = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final IntegerProperty autosaveInterval = new SimpleIntegerProperty(5);
	@JsonIgnore
	private final IntegerProperty windingInterval = new SimpleIntegerProperty(4);
	@JsonIgnore
	private final BooleanProperty autoRewindAfterPause = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final BooleanProperty additionalLineAfterEnter = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final BooleanProperty highlightCurrentWordDuringPlayback = new SimpleBooleanProperty(false);
	/**
	 * Key bindings are parsed from JavaFX's text form each time an instance is built, so every
	 * default here must be text that KeyCombination.valueOf accepts.
	 */
	@JsonIgnore
	private final ObjectProperty<KeyCombination> playerRewind = new SimpleObjectProperty<>(KeyCombination.valueOf("F3"));
	@JsonIgnore
	private final ObjectProperty<KeyCombination> playerPlayPause = new SimpleObjectProperty<>(KeyCombination.valueOf("F4"));
	@JsonIgnore
	private final ObjectProperty<KeyCombination> playerFastForward = new SimpleObjectProperty<>(KeyCombination.valueOf("F5"));
	/**
	 * Shortcut is JavaFX's platform modifier: Ctrl on Windows and Linux, Cmd on macOS.
	 */
	@JsonIgnore
	private final ObjectProperty<KeyCombination> playerQuieter = new SimpleObjectProperty<>(KeyCombination.valueOf("Shortcut+Shift+Down"));
	@JsonIgnore
	private final ObjectProperty<KeyCombination> playerLouder = new SimpleObjectProperty<>(KeyCombination.valueOf("Shortcut+Shift+Up"));
	@JsonIgnore
	private final ObjectProperty<KeyCombination> playerSlower = new SimpleObjectProperty<>(KeyCombination.valueOf("Shortcut+Shift+Left"));
	@JsonIgnore
	private final ObjectProperty<KeyCombination> playerFaster = new SimpleObjectProperty<>(KeyCombination.valueOf("Shortcut+Shift+Right"));
	@JsonIgnore
	private final BooleanProperty useVLCPlayer = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final BooleanProperty enableWaveform = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final StringProperty vlcPath = new SimpleStringProperty("");
	@JsonIgnore
	private final StringProperty ffmpegPath = new SimpleStringProperty("");
	/**
	 * Starts as the language code of the JVM's default locale at the moment the instance is built,
	 * for example de under a German locale. It does not follow later locale changes.
	 */
	@JsonIgnore
	private final StringProperty programLanguage = new SimpleStringProperty(Locale.getDefault().getLanguage());
	@JsonIgnore
	private final BooleanProperty programAutomaticUpdateSearch = new SimpleBooleanProperty(true);
	/**
	 * Kept as a plain list so Jackson can write it directly. The UI edits it through the
	 * observable list built in getProgramRecentLoadedObservableList, whose listener refills this
	 * one.
	 */
	@JsonProperty("programRecentLoaded")
	private final ArrayList<String> programRecentLoaded = new ArrayList<>();
	@JsonIgnore
	private final StringProperty author = new SimpleStringProperty();
	@JsonIgnore
	private final BooleanProperty integrateVideoplayer = new SimpleBooleanProperty(true);
	@JsonIgnore
	private final BooleanProperty useSavedLastPlayerTime = new SimpleBooleanProperty(false);
	/**
	 * Holds the theme as text, not as the enum, so themeProperty is a StringProperty. getTheme
	 * converts it back and repairs text that matches no constant.
	 */
	@JsonIgnore
	private final StringProperty theme = new SimpleStringProperty(DEFAULT_THEME.toString());
	@JsonIgnore
	private final DoubleProperty widthOfTextAreaInCm = new SimpleDoubleProperty(-1);
	@JsonIgnore
	private final BooleanProperty showParagraphNumbers = new SimpleBooleanProperty(false);
	@JsonIgnore
	private final LongProperty timestampOffset = new SimpleLongProperty(0);
	/**
	 * Serialized straight from the field. The generated getter hands out this live set, so callers
	 * add to it directly, and a name added twice is stored once.
	 */
	@Getter
	@JsonProperty("seenTutorials")
	private final HashSet<String> seenTutorials = new HashSet<>();

	/**
	 * Null until first requested; getProgramRecentLoadedObservableList creates it.
	 */
	@JsonIgnore
	private ObservableList<String> programRecentLoadedObservableList;
	/**
	 * Stored as the logback level name, which is INFO by default. Jackson reaches this field and
	 * queuedLogs through the Lombok accessors, since they carry no annotation of their own.
	 */
	@Getter
	@Setter
	private String logLevel= Level.INFO.toString();
	@Getter
	@Setter
	private List<String> queuedLogs=new ArrayList<>();

	/**
	 * Overwrites this instance with other's values through the setters rather than swapping
	 * property objects. Every binding and listener attached to this instance therefore stays live
	 * and sees the new values. A setting added to the class needs its own line here, or copyFrom
	 * will leave it at this instance's current value.
	 */
	public void copyFrom(Configuration other) {
		setTimestampsFormat(other.getTimestampsFormat());
		setChannel(other.getChannel());
		setTimestampsOnBeginning(other.isTimestampsOnBeginning());
		setTimestampsOnEnd(other.isTimestampsOnEnd());
		setDrawerExpanded(other.isDrawerExpanded());
		setHideFloatingActionButton(other.isHideFloatingActionButton());
		setFormattingFont(other.getFormattingFont());
		setFormattingSize(other.getFormattingSize());
		setFormattingBold(other.isFormattingBold());
		setFormattingItalic(other.isFormattingItalic());
		setFormattingUnderlined(other.isFormattingUnderlined());
		setFormattingParagraphAlignment(other.getFormattingParagraphAlignment());
		setAutocompletionActive(other.isAutocompletionActive());
		setAutocompletionThreshold(other.getAutocompletionThreshold());
		setAutoCorrectionActive(other.isAutoCorrectionActive());
		setAutoRecoverActive(other.isAutoRecoverActive());
		setAutoRecoverTimer(other.getAutoRecoverTimer());
		setBackupGenerations(other.getBackupGenerations());
		setAutosaveActive(other.isAutosaveActive());
		setAutosaveInterval(other.getAutosaveInterval());
		setWindingInterval(other.getWindingInterval());
		setAutoRewindAfterPause(other.isAutoRewindAfterPause());
		setAdditionalLineAfterEnter(other.isAdditionalLineAfterEnter());
		setHighlightCurrentWordDuringPlayback(other.isHighlightCurrentWordDuringPlayback());
		setPlayerRewind(other.getPlayerRewind());
		setPlayerPlayPause(other.getPlayerPlayPause());
		setPlayerFastForward(other.getPlayerFastForward());
		setPlayerQuieter(other.getPlayerQuieter());
		setPlayerLouder(other.getPlayerLouder());
		setPlayerSlower(other.getPlayerSlower());
		setPlayerFaster(other.getPlayerFaster());
		setUseVLCPlayer(other.isUseVLCPlayer());
		setEnableWaveform(other.isEnableWaveform());
		setVlcPath(other.getVlcPath());
		setFfmpegPath(other.getFfmpegPath());
		setProgramLanguage(other.getProgramLanguage());
		setProgramAutomaticUpdateSearch(other.isProgramAutomaticUpdateSearch());
		setAuthor(other.getAuthor());
		setIntegrateVideoplayer(other.isIntegrateVideoplayer());
		setUseSavedLastPlayerTime(other.isUseSavedLastPlayerTime());
		setTheme(other.getTheme());
		setWidthOfTextAreaInCm(other.getWidthOfTextAreaInCm());
		setShowParagraphNumbers(other.getShowParagraphNumbers());
		setTimestampOffset(other.getTimestampOffset());
		setLogLevel(other.getLogLevel());
		// Unlike the two collections below, queuedLogs is handed over through its setter rather
		// than refilled in place.
		setQueuedLogs(other.getQueuedLogs());
		// Cleared first so that other's entries replace the current ones instead of extending
		// them; their order is kept.
		programRecentLoaded.clear();
		programRecentLoaded.addAll(other.getProgramRecentLoaded());
		// seenTutorials is a HashSet, so its iteration order after copying is not defined.
		seenTutorials.clear();
		seenTutorials.addAll(other.getSeenTutorials());
	}

	@JsonProperty("timestampsFormat")
	public String getTimestampsFormat() {
		return timestampsFormat.getValue();
	}

	@JsonProperty("timestampsFormat")
	public void setTimestampsFormat(String timestampsFormat) {
		this.timestampsFormat.setValue(timestampsFormat);
	}

	/**
	 * Returning the property itself lets a view bind both ways. A bound control then writes
	 * straight into this setting, and the next serialization picks the value up through the
	 * getter.
	 */
	public StringProperty timestampsFormatProperty() {
		return timestampsFormat;
	}

	@JsonProperty("channel")
	public Channel getChannel() {
		return channel.getValue();
	}

	@JsonProperty("channel")
	public void setChannel(Channel channel) {
		this.channel.setValue(channel);
	}

	public ObjectProperty<Channel> channelProperty() {
		return channel;
	}

	@JsonProperty("timestampsOnBeginning")
	public boolean isTimestampsOnBeginning() {
		return timestampsOnBeginning.getValue();
	}

	@JsonProperty("timestampsOnBeginning")
	public void setTimestampsOnBeginning(boolean timestampsOnBeginning) {
		this.timestampsOnBeginning.setValue(timestampsOnBeginning);
	}

	@JsonProperty("timestampsOnEnd")
	public boolean isTimestampsOnEnd() {
		return timestampsOnEnd.getValue();
	}

	@JsonProperty("timestampsOnEnd")
	public void setTimestampsOnEnd(boolean timestampsOnEnd) {
		this.timestampsOnEnd.setValue(timestampsOnEnd);
	}

	public BooleanProperty timestampsOnEndProperty() {
		return timestampsOnEnd;
	}

	@JsonProperty("drawerExpanded")
	public boolean isDrawerExpanded() {
		return drawerExpanded.get();
	}

	@JsonProperty("drawerExpanded")
	public void setDrawerExpanded(boolean drawerExpanded) {
		this.drawerExpanded.set(drawerExpanded);
	}

	public BooleanProperty drawerExpandedProperty() {
		return drawerExpanded;
	}

	@JsonProperty("formattingFont")
	public String getFormattingFont() {
		return formattingFont.getValue();
	}

	@JsonProperty("formattingFont")
	public void setFormattingFont(String formattingFont) {
		this.formattingFont.setValue(formattingFont);
	}

	public StringProperty formattingFontProperty() {
		return formattingFont;
	}

	@JsonProperty("formattingSize")
	public int getFormattingSize() {
		return formattingSize.getValue();
	}

	@JsonProperty("formattingSize")
	public void setFormattingSize(int formattingSize) {
		this.formattingSize.setValue(formattingSize);
	}

	public IntegerProperty formattingSizeProperty() {
		return formattingSize;
	}

	@JsonProperty("formattingBold")
	public boolean isFormattingBold() {
		return formattingBold.getValue();
	}

	@JsonProperty("formattingBold")
	public void setFormattingBold(boolean formattingBold) {
		this.formattingBold.setValue(formattingBold);
	}

	public BooleanProperty formattingBoldProperty() {
		return formattingBold;
	}

	@JsonProperty("formattingItalic")
	public boolean isFormattingItalic() {
		return formattingItalic.getValue();
	}

	@JsonProperty("formattingItalic")
	public void setFormattingItalic(boolean formattingItalic) {
		this.formattingItalic.setValue(formattingItalic);
	}

	public BooleanProperty formattingItalicProperty() {
		return formattingItalic;
	}

	@JsonProperty("formattingUnderlined")
	public boolean isFormattingUnderlined() {
		return formattingUnderlined.getValue();
	}

	@JsonProperty("formattingUnderlined")
	public void setFormattingUnderlined(boolean formattingUnderlined) {
		this.formattingUnderlined.setValue(formattingUnderlined);
	}

	public BooleanProperty formattingUnderlinedProperty() {
		return formattingUnderlined;
	}

	@JsonProperty("formattingParagraphAlignment")
	public TextAlignment getFormattingParagraphAlignment() {
		return formattingParagraphAlignment.get();
	}

	@JsonProperty("formattingParagraphAlignment")
	public void setFormattingParagraphAlignment(TextAlignment formattingParagraphAlignment) {
		this.formattingParagraphAlignment.set(formattingParagraphAlignment);
	}

	public ObjectProperty<TextAlignment> formattingParagraphAlignmentProperty() {
		return formattingParagraphAlignment;
	}

	@JsonProperty("autocompletionActive")
	public boolean isAutocompletionActive() {
		return autocompletionActive.getValue();
	}

	@JsonProperty("autocompletionActive")
	public void setAutocompletionActive(boolean autocompletionActive) {
		this.autocompletionActive.setValue(autocompletionActive);
	}

	public BooleanProperty autocompletionActiveProperty() {
		return autocompletionActive;
	}

	@JsonProperty("autocompletionThreshold")
	public int getAutocompletionThreshold() {
		return autocompletionThreshold.getValue();
	}

	@JsonProperty("autocompletionThreshold")
	public void setAutocompletionThreshold(int autocompletionThreshold) {
		this.autocompletionThreshold.setValue(autocompletionThreshold);
	}

	public IntegerProperty autocompletionThresholdProperty() {
		return autocompletionThreshold;
	}

	@JsonProperty("autoCorrectionActive")
	public boolean isAutoCorrectionActive() {
		return autoCorrectionActive.get();
	}

	@JsonProperty("autoCorrectionActive")
	public void setAutoCorrectionActive(boolean autoCorrectionActive) {
		this.autoCorrectionActive.set(autoCorrectionActive);
	}

	public BooleanProperty autoCorrectionActiveProperty() {
		return autoCorrectionActive;
	}

	@JsonProperty("autoRecoverActive")
	public boolean isAutoRecoverActive() {
		return autoRecoverActive.get();
	}

	@JsonProperty("autoRecoverActive")
	public void setAutoRecoverActive(boolean autoRecoverActive) {
		this.autoRecoverActive.set(autoRecoverActive);
	}

	public BooleanProperty autoRecoverActiveProperty() {
		return autoRecoverActive;
	}

	@JsonProperty("autoRecoverTimer")
	public int getAutoRecoverTimer() {
		return autoRecoverTimer.get();
	}

	@JsonProperty("autoRecoverTimer")
	public void setAutoRecoverTimer(int autoRecoverTimer) {
		this.autoRecoverTimer.set(autoRecoverTimer);
	}

	public IntegerProperty autoRecoverTimerProperty() {
		return autoRecoverTimer;
	}

	@JsonProperty("backupGenerations")
	public int getBackupGenerations() {
		return backupGenerations.get();
	}

	@JsonProperty("backupGenerations")
	public void setBackupGenerations(int backupGenerations) {
		this.backupGenerations.set(backupGenerations);
	}

	public IntegerProperty backupGenerationsProperty() {
		return backupGenerations;
	}

	@JsonProperty("autosaveActive")
	public boolean isAutosaveActive() {
		return autosaveActive.getValue();
	}

	@JsonProperty("autosaveActive")
	public void setAutosaveActive(boolean autosaveActive) {
		this.autosaveActive.setValue(autosaveActive);
	}

	public BooleanProperty autosaveActiveProperty() {
		return autosaveActive;
	}

	@JsonProperty("hideFloatingActionButton")
	public boolean isHideFloatingActionButton() {
		return hideFloatingActionButton.get();
	}

	@JsonProperty("hideFloatingActionButton")
	public void setHideFloatingActionButton(boolean hideFloatingActionButton) {
		this.hideFloatingActionButton.set(hideFloatingActionButton);
	}

	public BooleanProperty hideFloatingActionButtonProperty() {
		return this.hideFloatingActionButton;
	}

	@JsonProperty("autosaveInterval")
	public int getAutosaveInterval() {
		return autosaveInterval.getValue();
	}

	@JsonProperty("autosaveInterval")
	public void setAutosaveInterval(int autosaveInterval) {
		this.autosaveInterval.setValue(autosaveInterval);
	}

	public IntegerProperty autosaveIntervalProperty() {
		return autosaveInterval;
	}

	@JsonProperty("windingInterval")
	public int getWindingInterval() {
		return windingInterval.getValue();
	}

	@JsonProperty("windingInterval")
	public void setWindingInterval(int windingInterval) {
		this.windingInterval.setValue(windingInterval);
	}

	public IntegerProperty windingIntervalProperty() {
		return windingInterval;
	}

	@JsonProperty("autoRewindAfterPause")
	public boolean isAutoRewindAfterPause() {
		return autoRewindAfterPause.getValue();
	}

	@JsonProperty("autoRewindAfterPause")
	public void setAutoRewindAfterPause(boolean autoRewindAfterPause) {
		this.autoRewindAfterPause.setValue(autoRewindAfterPause);
	}

	public BooleanProperty autoRewindAfterPauseProperty() {
		return autoRewindAfterPause;
	}

	@JsonProperty("additionalLineAfterEnter")
	public boolean isAdditionalLineAfterEnter() {
		return additionalLineAfterEnter.getValue();
	}

	@JsonProperty("additionalLineAfterEnter")
	public void setAdditionalLineAfterEnter(boolean additionalLineAfterEnter) {
		this.additionalLineAfterEnter.setValue(additionalLineAfterEnter);
	}

	public BooleanProperty additionalLineAfterEnterProperty() {
		return additionalLineAfterEnter;
	}

	@JsonProperty("highlightCurrentWordDuringPlayback")
	public boolean isHighlightCurrentWordDuringPlayback() {
		return highlightCurrentWordDuringPlayback.getValue();
	}

	@JsonProperty("highlightCurrentWordDuringPlayback")
	public void setHighlightCurrentWordDuringPlayback(boolean highlightCurrentWordDuringPlayback) {
		this.highlightCurrentWordDuringPlayback.setValue(highlightCurrentWordDuringPlayback);
	}

	public BooleanProperty highlightCurrentWordDuringPlaybackProperty() {
		return highlightCurrentWordDuringPlayback;
	}

	@JsonProperty("playerRewind")
	public KeyCombination getPlayerRewind() {
		return playerRewind.getValue();
	}

	@JsonProperty("playerRewind")
	public void setPlayerRewind(KeyCombination playerRewind) {
		this.playerRewind.setValue(playerRewind);
	}

	public ObjectProperty<KeyCombination> playerRewindProperty() {
		return playerRewind;
	}

	@JsonProperty("playerPlayPause")
	public KeyCombination getPlayerPlayPause() {
		return playerPlayPause.getValue();
	}

	@JsonProperty("playerPlayPause")
	public void setPlayerPlayPause(KeyCombination playerPlayPause) {
		this.playerPlayPause.setValue(playerPlayPause);
	}

	public ObjectProperty<KeyCombination> playerPlayPauseProperty() {
		return playerPlayPause;
	}

	@JsonProperty("playerFastForward")
	public KeyCombination getPlayerFastForward() {
		return playerFastForward.getValue();
	}

	@JsonProperty("playerFastForward")
	public void setPlayerFastForward(KeyCombination playerFastForward) {
		this.playerFastForward.setValue(playerFastForward);
	}

	public ObjectProperty<KeyCombination> playerFastForwardProperty() {
		return playerFastForward;
	}

	@JsonProperty("playerQuieter")
	public KeyCombination getPlayerQuieter() {
		return playerQuieter.getValue();
	}

	@JsonProperty("playerQuieter")
	public void setPlayerQuieter(KeyCombination playerQuieter) {
		this.playerQuieter.setValue(playerQuieter);
	}

	public ObjectProperty<KeyCombination> playerQuieterProperty() {
		return playerQuieter;
	}

	@JsonProperty("playerLouder")
	public KeyCombination getPlayerLouder() {
		return playerLouder.getValue();
	}

	@JsonProperty("playerLouder")
	public void setPlayerLouder(KeyCombination playerLouder) {
		this.playerLouder.setValue(playerLouder);
	}

	public ObjectProperty<KeyCombination> playerLouderProperty() {
		return playerLouder;
	}

	@JsonProperty("playerSlower")
	public KeyCombination getPlayerSlower() {
		return playerSlower.getValue();
	}

	@JsonProperty("playerSlower")
	public void setPlayerSlower(KeyCombination playerSlower) {
		this.playerSlower.setValue(playerSlower);
	}

	public ObjectProperty<KeyCombination> playerSlowerProperty() {
		return playerSlower;
	}

	@JsonProperty("playerFaster")
	public KeyCombination getPlayerFaster() {
		return playerFaster.getValue();
	}

	@JsonProperty("playerFaster")
	public void setPlayerFaster(KeyCombination playerFaster) {
		this.playerFaster.setValue(playerFaster);
	}

	public ObjectProperty<KeyCombination> playerFasterProperty() {
		return playerFaster;
	}

	@JsonProperty("useVLCPlayer")
	public boolean isUseVLCPlayer() {
		return useVLCPlayer.get();
	}

	@JsonProperty("useVLCPlayer")
	public void setUseVLCPlayer(boolean useVLCPlayer) {
		this.useVLCPlayer.set(useVLCPlayer);
	}

	public BooleanProperty useVLCPlayerProperty() {
		return useVLCPlayer;
	}

	@JsonProperty("enableWaveform")
	public boolean isEnableWaveform() {
		return enableWaveform.get();
	}

	@JsonProperty("enableWaveform")
	public void setEnableWaveform(boolean enableWaveform) {
		this.enableWaveform.set(enableWaveform);
	}

	public BooleanProperty enableWaveformProperty() {
		return enableWaveform;
	}

	@JsonProperty("vlcPath")
	public String getVlcPath() {
		return vlcPath.get();
	}

	@JsonProperty("vlcPath")
	public void setVlcPath(String vlcPath) {
		this.vlcPath.set(vlcPath);
	}

	public StringProperty vlcPathProperty() {
		return vlcPath;
	}

	@JsonProperty("ffmpegPath")
	public String getFfmpegPath() {
		return this.ffmpegPath.get();
	}

	@JsonProperty("ffmpegPath")
	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath.set(ffmpegPath);
	}

	public StringProperty ffmpegPathProperty() {
		return ffmpegPath;
	}

	@JsonProperty("programLanguage")
	public String getProgramLanguage() {
		return programLanguage.getValue();
	}

	@JsonProperty("programLanguage")
	public void setProgramLanguage(String programLanguage) {
		this.programLanguage.setValue(programLanguage);
	}

	public StringProperty programLanguageProperty() {
		return programLanguage;
	}

	@JsonProperty("programAutomaticUpdateSearch")
	public boolean isProgramAutomaticUpdateSearch() {
		return programAutomaticUpdateSearch.getValue();
	}

	@JsonProperty("programAutomaticUpdateSearch")
	public void setProgramAutomaticUpdateSearch(boolean programAutomaticUpdateSearch) {
		this.programAutomaticUpdateSearch.setValue(programAutomaticUpdateSearch);
	}

	public BooleanProperty programAutomaticUpdateSearchProperty() {
		return programAutomaticUpdateSearch;
	}

	@JsonProperty("author")
	public String getAuthor() {
		// getValueSafe yields an empty string while the property holds null, which is its starting
		// state, so neither callers nor the JSON output see null here.
		return author.getValueSafe();
	}

	@JsonProperty("author")
	public void setAuthor(String author) {
		this.author.setValue(author);
	}

	public StringProperty authorProperty() {
		return author;
	}

	@JsonProperty("integrateVideoplayer")
	public boolean isIntegrateVideoplayer() {
		return this.integrateVideoplayer.get();
	}

	@JsonProperty("integrateVideoplayer")
	public void setIntegrateVideoplayer(boolean integrateVideoplayer) {
		this.integrateVideoplayer.set(integrateVideoplayer);
	}

	public BooleanProperty integrateVideoplayerProperty() {
		return this.integrateVideoplayer;
	}

	@JsonProperty("useSavedLastPlayerTime")
	public boolean isUseSavedLastPlayerTime() {
		return useSavedLastPlayerTime.get();
	}

	@JsonProperty("useSavedLastPlayerTime")
	public void setUseSavedLastPlayerTime(boolean useSavedLastPlayerTime) {
		this.useSavedLastPlayerTime.set(useSavedLastPlayerTime);
	}

	public BooleanProperty useSavedLastPlayerTimeProperty() {
		return useSavedLastPlayerTime;
	}

	@JsonProperty("theme")
	public Theme getTheme() {
		// Converts the stored text back to a Theme by exact constant name. This round trip relies
		// on setTheme's toString text equalling the constant's name. Example: if themeProperty is
		// given text that matches no constant, valueOf throws IllegalArgumentException, the text
		// is reset to the default's name and the default is returned, so the next call succeeds
		// without the catch.
		try {
			return Theme.valueOf(theme.get());
		} catch (IllegalArgumentException e) {
			// The repair is written back into the property, so listeners on themeProperty see a
			// change even though this is a getter.
			theme.set(DEFAULT_THEME.toString());
			return DEFAULT_THEME;
		}
	}

	@JsonProperty("theme")
	public void setTheme(Theme theme) {
		// Stores the constant's toString text, which a later getTheme parses again with valueOf.
		this.theme.set(theme.toString());
	}

	public StringProperty themeProperty() {
		return this.theme;
	}

	@JsonProperty("widthOfTextAreaInCm")
	public double getWidthOfTextAreaInCm() {
		return this.widthOfTextAreaInCm.get();
	}

	@JsonProperty("widthOfTextAreaInCm")
	public void setWidthOfTextAreaInCm(double widthOfTextAreaInCm) {
		this.widthOfTextAreaInCm.set(widthOfTextAreaInCm);
	}

	public DoubleProperty widthOfTextAreaInCmProperty() {
		return this.widthOfTextAreaInCm;
	}

	@JsonProperty("showParagraphNumbers")
	public boolean getShowParagraphNumbers() {
		return showParagraphNumbers.get();
	}

	@JsonProperty("showParagraphNumbers")
	public void setShowParagraphNumbers(boolean showParagraphNumbers) {
		this.showParagraphNumbers.set(showParagraphNumbers);
	}

	public BooleanProperty showParagraphNumbersProperty() {
		return this.showParagraphNumbers;
	}

	@JsonProperty("timestampOffset")
	public long getTimestampOffset() {
		return this.timestampOffset.get();
	}

	@JsonProperty("timestampOffset")
	public void setTimestampOffset(long offset) {
		this.timestampOffset.set(offset);
	}

	public LongProperty timestampOffsetProperty() {
		return this.timestampOffset;
	}

	/**
	 * Built lazily from a snapshot of programRecentLoaded taken on the first call; every later
	 * call returns the same instance. The listener makes data flow one way only: edits to this
	 * observable list reach the serialized list, but edits made straight to programRecentLoaded
	 * after this point are not mirrored back.
	 */
	public ObservableList<String> getProgramRecentLoadedObservableList() {
		if (programRecentLoadedObservableList == null) {
			programRecentLoadedObservableList = FXCollections.observableArrayList(programRecentLoaded);
			// keep the serialized list in sync with the observable one
			programRecentLoadedObservableList.addListener((ListChangeListener<String>) change -> {
				// Clearing and refilling rewrites the list wholesale. This covers adds, removals
				// and reorderings alike without inspecting the change, at the cost of a full copy
				// per edit.
				programRecentLoaded.clear();
				programRecentLoaded.addAll(programRecentLoadedObservableList);
			});
		}
		return programRecentLoadedObservableList;
	}

	/**
	 * Moves the transcript's location to the front of the recent list and caps its length; a
	 * transcript without a location is ignored. The loop drops entries from the end until at most
	 * 18 remain. Any earlier copy of the path is then removed and the path is inserted at index 0,
	 * so the list holds at most 19 entries. Example: with 19 entries and the path at index 4, the
	 * loop trims to 18, the removal leaves 17 and the insert gives 18. Every step goes through the
	 * observable list, so its listener keeps the serialized list current.
	 */
	public void addToRecentLoaded(Transcript transcript) {
		if (transcript.getTranscriptLocation() == null) {
			return;
		}
		// Trimming runs before the duplicate removal. If the path sits in the last slot, it is
		// dropped here and then re-added at the front, with the same end result.
		while (this.getProgramRecentLoadedObservableList().size() >= 20 - 1) {
			// The int argument selects removal by index, not by value.
			this.getProgramRecentLoadedObservableList().remove(this.getProgramRecentLoadedObservableList().size() - 1);
		}
		// Removal with a String argument drops the first equal entry; if none matches, the list is
		// unchanged.
		this.getProgramRecentLoadedObservableList().remove(transcript.getTranscriptLocation().toString());
		this.getProgramRecentLoadedObservableList().add(0, transcript.getTranscriptLocation().toString());
	}

	/**
	 * Returns the live backing list that Jackson writes, not a copy. Edits that bound views should
	 * see must go through the observable list instead.
	 */
	public List<String> getProgramRecentLoaded() {
		return programRecentLoaded;
	}
}
