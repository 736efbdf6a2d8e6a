/*
 * Connects the player bar's sliders, labels, play button and waveform progress bar to the current
 * player from Main.getPlayer(), and maps the configured key combinations to player actions on the
 * main scene. initializeController runs once: it binds labels, watches the shortcut and waveform
 * settings, and registers the accelerators. initializePlayerBar runs for each player that is set
 * up: it detaches and re-attaches its listeners, so repeated calls leave one copy of each. It then
 * calls addPlayerListeners, which binds the duration and starts waveform extraction once the media
 * is ready. The waveformTask field marks the newest extraction so that results from older ones are
 * dropped.
 */
package eu.mimerix.easytranscript3.mvc.main.playerbar;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.player.PlayerService;
import eu.mimerix.easytranscript3.mvc.player.PlayerState;
import eu.mimerix.easytranscript3.mvc.player.fx.FXPlayer;
import eu.mimerix.easytranscript3.mvc.player.vlcj.VLCJPlayer;
import eu.mimerix.easytranscript3.mvc.player.waveform.WaveformController;
import eu.mimerix.easytranscript3.mvc.player.waveform.WaveformData;
import eu.mimerix.easytranscript3.mvc.player.waveform.WaveformService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.CurrentWordHighlightService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;

@Component
@FxmlView("playerBar.fxml")
@Lazy
@RequiredArgsConstructor
@Slf4j
public class PlayerBarController extends ExtendedController {

    private final PlayerService playerService;
    private final StatusService statusService;

    /**
     * Turns the slider's percent into the player's volume fraction, rounded to two places: 75
     * gives 0.75 and 137 gives 1.37.
     */
    private final ChangeListener<Number> volumeSliderListener =
            (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) ->
                    Main.getPlayer().setVolume(Utils.round2Places(newValue.doubleValue() / 100.0D));

    private final ConfigurationService configurationService;
    private final DialogService dialogService;
    private final TranscriptService transcriptService;
    private final CurrentWordHighlightService currentWordHighlightService;
    private final WaveformService waveformService;
    /**
     * Waveform extraction runs on one background daemon thread, so tasks run one at a time in
     * submission order and never keep the JVM alive on exit.
     */
    private final ExecutorService waveformExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "waveform-extraction");
        thread.setDaemon(true);
        return thread;
    });

    @FXML
    @Getter
    private GridPane playerBarVolumeGridPane;

    @FXML
    @Getter
    private GridPane playerBarSpeedGridPane;

    @FXML
    @Getter
    private VBox playerBarControlsVBox;

    @FXML
    private Slider windingIntervalSlider;

    @FXML
    private Slider speedSlider;

    @FXML
    private Label currentTimeLabel;

    @FXML
    private Label totalTimeLabel;

    @FXML
    private Slider volumeSlider;

    /**
     * The reverse of volumeSliderListener: a player volume of 0.5 moves the slider to 50. The
     * lambda reads volumeSlider when it fires, after FXML injection has filled it.
     */
    private final ChangeListener<Number> volumePropertyListener =
            (ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) ->
                    volumeSlider.setValue(newValue.doubleValue() * 100.0D);

    @FXML
    private Label currentVolumeLabel;

    @FXML
    private Label windingIntervalLabel;

    @FXML
    private Label speedIntervalLabel;

    @FXML
    private SVGPath playButtonSVGPath;

    /**
     * LOADED, PAUSED and STOPPED show the play icon and PLAYING shows the pause icon. Any other
     * state, ERROR for example, leaves the icon as it is.
     */
    private final ChangeListener<PlayerState> playerStateButtonListener = (observableValue, oldValue, newValue) -> {
        if (newValue.equals(PlayerState.LOADED) || newValue.equals(PlayerState.PAUSED) || newValue.equals(PlayerState.STOPPED)) {
            setPlayButtonIcon();
        } else if (newValue.equals(PlayerState.PLAYING)) {
            setPauseButtonIcon();
        }
    };

    @FXML
    private WaveformController playerProgressBarController;

    /**
     * Seeks only when a drag ends (changing goes from true to false), so dragging the bar does not
     * seek on every step. The bar's value is in milliseconds and is passed to setTime as an int.
     */
    private final ChangeListener<Boolean> valueChangingProgressSliderChangeListener =
            (observable, oldValue, newValue) -> {
                if (oldValue && !newValue) { // not changing anymore
                    Main.getPlayer().setTime((int) Duration.millis(playerProgressBarController.getValue()).toMillis());
                }
            };

    /**
     * Assigned in initializeController, so that method must run before initializePlayerBar
     * attaches this listener.
     */
    private ChangeListener<Number> progressSliderValueListener;

    /**
     * The extraction submitted most recently; loadWaveform's success handler applies a result only
     * when it comes from this task.
     */
    private Task<WaveformData> waveformTask;

    @Override
    public void reset() {
        // empty
    }

    @Override
    public void initializeController() {
        // Shows the progress bar's millisecond value through the player service's time format,
        // treating it as an epoch instant. The label update is posted to the FX application
        // thread.
        progressSliderValueListener = (observable, oldValue, newValue) ->
                Platform.runLater(() -> currentTimeLabel.setText(playerService.getTimeFormat()
                        .format(Instant.ofEpochMilli((long) playerProgressBarController.getValue()))));

        // All bindings and the shortcut registration are deferred to the FX application thread,
        // and they need the main stage's scene to exist by then.
        Platform.runLater(() -> {
            volumeSlider.valueProperty().addListener(this::sliderValueChanged);
            // The volume label shows no decimals (57.6 shows as "58") and the speed label shows
            // one (0.9 shows as "0.9").
            currentVolumeLabel.textProperty().bind(volumeSlider.valueProperty().asString("%.0f"));
            windingIntervalLabel.textProperty().bind(windingIntervalSlider.valueProperty().asString("%.0f"));
            speedIntervalLabel.textProperty().bind(speedSlider.valueProperty().asString("%.1f"));
            // Each of the seven shortcut properties re-registers with its previous value, so the
            // old key combination is removed before the new set is put in.
            configurationService.getConfiguration().playerRewindProperty()
                    .addListener((observable, oldValue, newValue) -> reRegisterPlayerShortcuts(oldValue));
            configurationService.getConfiguration().playerPlayPauseProperty()
                    .addListener((observable, oldValue, newValue) -> reRegisterPlayerShortcuts(oldValue));
            configurationService.getConfiguration().playerFastForwardProperty()
                    .addListener((observable, oldValue, newValue) -> reRegisterPlayerShortcuts(oldValue));
            configurationService.getConfiguration().playerFasterProperty()
                    .addListener((observable, oldValue, newValue) -> reRegisterPlayerShortcuts(oldValue));
            configurationService.getConfiguration().playerSlowerProperty()
                    .addListener((observable, oldValue, newValue) -> reRegisterPlayerShortcuts(oldValue));
            configurationService.getConfiguration().playerQuieterProperty()
                    .addListener((observable, oldValue, newValue) -> reRegisterPlayerShortcuts(oldValue));
            configurationService.getConfiguration().playerLouderProperty()
                    .addListener((observable, oldValue, newValue) -> reRegisterPlayerShortcuts(oldValue));
            registerPlayerShortcuts();
            playerProgressBarController
                    .setTimeFormatter(millis -> playerService.getTimeFormat().format(Instant.ofEpochMilli(millis)));
            // Switching the waveform setting either way reruns loadWaveform, which clears the bar
            // and then extracts again only when the setting is on.
            configurationService.getConfiguration().enableWaveformProperty()
                    .addListener((observable, oldValue, newValue) -> loadWaveform());
            // The whole bar is disabled for as long as no transcript is loaded.
            root.disableProperty().bind(statusService.transcriptLoadedProperty().not());
        });
    }

    /**
     * Adds the style class when the volume rises from 0 and removes it when it drops back to 0.
     * intValue truncates, so 0.6 counts as 0.
     */
    private void sliderValueChanged(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
        if (oldValue.intValue() == 0 && newValue.intValue() > 0) {
            volumeSlider.getStyleClass().add("active-slider");
        } else if (oldValue.intValue() > 0 && newValue.intValue() == 0) {
            volumeSlider.getStyleClass().remove("active-slider");
        }
    }

    /**
     * Does nothing when there is no player or the current transcript has no media location. rewind
     * and fastForward use the same guard.
     */
    public void playPause() {
        if (Main.getPlayer() != null && transcriptService.getCurrentTranscript().getMediaLocation() != null) {
            playerService.playPause();
        }
    }

    /**
     * Unbinding first drops the max binding to a previous player before binding to the current
     * one. Setting volume 100 sets the player to 1.0 through volumeSliderListener.
     */
    public void resetSliders() {
        volumeSlider.maxProperty().unbind();
        volumeSlider.maxProperty().bind(Main.getPlayer().maximumVolumeProperty());
        volumeSlider.setValue(100.0D);
        speedSlider.setValue(1.0D);
        playerProgressBarController.setValue(0.0D);
    }

    /**
     * The remove-then-add pairs keep each listener attached once, even when this runs more than
     * once. The removals on player properties reach only the player that is current now.
     */
    public void initializePlayerBar() {
        addPlayerListeners();

        playerProgressBarController.valueProperty().removeListener(progressSliderValueListener);
        playerProgressBarController.valueProperty().addListener(progressSliderValueListener);

        playerProgressBarController.valueChangingProperty()
                .removeListener(valueChangingProgressSliderChangeListener);
        playerProgressBarController.valueChangingProperty()
                .addListener(valueChangingProgressSliderChangeListener);

        volumeSlider.valueProperty().removeListener(volumeSliderListener);
        volumeSlider.valueProperty().addListener(volumeSliderListener);
        Main.getPlayer().volumeProperty().removeListener(volumePropertyListener);
        Main.getPlayer().volumeProperty().addListener(volumePropertyListener);
        Main.getPlayer().stateProperty().removeListener(playerStateButtonListener);
        Main.getPlayer().stateProperty().addListener(playerStateButtonListener);
        // Both bindings are bidirectional: moving the winding slider writes the configuration, and
        // rate changes on the player move the speed slider.
        windingIntervalSlider.valueProperty().bindBidirectional(configurationService.getConfiguration().windingIntervalProperty());
        speedSlider.valueProperty().bindBidirectional(Main.getPlayer().rateProperty());
    }

    public void rewind() {
        if (Main.getPlayer() != null && transcriptService.getCurrentTranscript().getMediaLocation() != null) {
            playerService.changeTime(false);
        }
    }

    public void fastForward() {
        if (Main.getPlayer() != null && transcriptService.getCurrentTranscript().getMediaLocation() != null) {
            playerService.changeTime(true);
        }
    }

    /**
     * Raises the rate by 0.1, capped at 2: 1.95 becomes 2.0.
     */
    public void faster() {
        Main.getPlayer().setRate(Math.min(2, Main.getPlayer().rateProperty().getValue().doubleValue() + 0.1));
    }

    /**
     * Lowers the rate by 0.1, with a floor of 0.5: 0.55 becomes 0.5.
     */
    public void slower() {
        Main.getPlayer().setRate(Math.max(0.5, Main.getPlayer().rateProperty().getValue().doubleValue() - 0.1));
    }

    /**
     * The maximum volume is in percent, so it is divided by 100 to compare with the fraction. With
     * a maximum of 150 and a volume of 1.45, min(1.5, 1.55) gives 1.5.
     */
    public void louder() {
        Main.getPlayer().setVolume(Math.min(Main.getPlayer().maximumVolumeProperty().get() / 100F,
                Main.getPlayer().volumeProperty().getValue().doubleValue() + 0.1));
    }

    /**
     * Lowers the volume by 0.1 with a floor of 0: 0.05 becomes 0.
     */
    public void quieter() {
        Main.getPlayer().setVolume(Math.max(0, Main.getPlayer().volumeProperty().getValue().doubleValue() - 0.1));
    }

    private void addPlayerListeners() {
        log.debug("Adding time related Listeners ...");

        // Runs once the media can report its duration. It binds the progress bar's maximum and the
        // total-time label to the duration, resets the volume to 100 and starts waveform
        // extraction.
        Runnable onCompleted = () -> {
            log.debug("Determining Duration: {}", Main.getPlayer().getDuration());

            playerProgressBarController.getProgressSlider().maxProperty().unbind();
            playerProgressBarController.getProgressSlider().maxProperty().bind(Main.getPlayer().durationProperty());
            totalTimeLabel.textProperty().bind(Main.getPlayer().durationProperty()
                    .map(d -> playerService.getTimeFormat().format(Instant.ofEpochMilli(d.longValue()))));
            volumeSlider.setValue(100);

            Main.getPlayer().logMediaDebugInformation();
            loadWaveform();
        };

        // Listeners are added only once in specific implementations
        log.debug("Time listeners already added: {}", Main.getPlayer().doesInterfaceListenToStatusChanges());
        // The listener flag is read here and again below, and it is set to true only at the end.
        // Both the player-specific and the generic listeners are therefore added only on the first
        // pass for a player instance.
        if (Main.getPlayer() instanceof FXPlayer) {
            if (!Main.getPlayer().doesInterfaceListenToStatusChanges()) {
                addListenersForFXPlayer();
            }

            log.debug("Player state: {}", Main.getPlayer().stateProperty().get());
            // A player that is still INITIALIZED or NOT_INITIALIZED cannot report a duration yet,
            // so onCompleted waits for the media player's ready callback. Any other state runs it
            // at once.
            if ((Main.getPlayer().stateProperty().getValue() == PlayerState.INITIALIZED)
                    || (Main.getPlayer().stateProperty().getValue() == PlayerState.NOT_INITIALIZED)) {
                log.debug("Player not yet ready, waiting.");
                ((FXPlayer) Main.getPlayer()).getMediaPlayer().setOnReady(onCompleted);
            } else {
                log.debug("Player already ready.");
                onCompleted.run();
            }
        } else {
            if (!Main.getPlayer().doesInterfaceListenToStatusChanges()) {
                addListenersForVLCJPlayer();
            }
            // Other players get onCompleted posted to the FX application thread, with no wait for
            // a ready state.
            Platform.runLater(onCompleted);
        }

        if (!Main.getPlayer().doesInterfaceListenToStatusChanges()) {
            addGenericPlayerListenersForInterface();
        }

        Main.getPlayer().setInterfaceListensToStatusChanges(true);
        log.debug("Player listeners added.");
    }

    /**
     * Cancels and clears any earlier waveform first, so a disabled setting, a missing decoder or a
     * transcript without media leaves the bar empty.
     */
    private void loadWaveform() {
        if (waveformTask != null) {
            waveformTask.cancel();
        }
        playerProgressBarController.clearWaveform();
        if (!configurationService.getConfiguration().isEnableWaveform()) {
            return;
        }
        if (!waveformService.isDecoderAvailable()) {
            return;
        }

        Transcript transcript = transcriptService.getCurrentTranscript();
        if (transcript == null || transcript.getMediaLocation() == null) {
            return;
        }

        Path media = transcript.getMediaLocation();
        // A relative media path is resolved against the transcript's temporary unzip directory.
        if (!media.isAbsolute()) {
            media = transcriptService.getTemporaryTranscriptLocation(transcript.getUnzipUuid()).resolve(media);
        }
        // media is reassigned above, so this copy gives the task and its handlers an effectively
        // final value to capture.
        Path resolvedMedia = media;

        Task<WaveformData> task = new Task<>() {
            @Override
            protected WaveformData call() throws Exception {
                return waveformService.extract(resolvedMedia);
            }
        };
        task.setOnSucceeded(event -> {
            // A task that finishes after a newer one replaced it is not the same object as
            // waveformTask, so its data is discarded.
            if (task == waveformTask) {
                playerProgressBarController.setWaveform(task.getValue());
            }
        });
        // A failed extraction is only logged and the bar stays cleared.
        task.setOnFailed(event -> {
            log.warn("Could not extract waveform for {}", resolvedMedia, task.getException());
        });
        waveformTask = task;
        waveformExecutor.submit(task);
    }

    /**
     * Added once per player instance, guarded by the listener flag in addPlayerListeners.
     */
    private void addGenericPlayerListenersForInterface() {
        Main.getPlayer().volumeProperty().addListener((obs, oldVal, newVal) -> {
            // Volumes up to 1.0 are mirrored onto the slider in percent: 0.5 moves it to 50.0.
            if (newVal.doubleValue() <= 1.0D) {
                volumeSlider.setValue(Utils.round2Places(newVal.doubleValue() * 100.0D));
            } else {
                Main.getPlayer().setVolume(newVal.doubleValue());
            }
        });
        Main.getPlayer().rateProperty().addListener((obs, oldVal, newVal) -> speedSlider.setValue(newVal.doubleValue()));

        Main.getPlayer().stateProperty().addListener((obs, oldVal, newVal) -> {
            // Stopping returns the progress bar to the start.
            if (newVal.equals(PlayerState.STOPPED)) {
                playerProgressBarController.setValue(0.0D);
            }
        });

        // Forwards every state change to the word highlighting service.
        Main.getPlayer().stateProperty().addListener((obs, oldVal, newVal) ->
                currentWordHighlightService.onPlayerState(newVal));

        Main.getPlayer().stateProperty().addListener((obs, oldVal, newVal) -> {
            // The warning dialog is shown on the FX application thread, and showAndWait blocks
            // until the user closes it.
            if (newVal.equals(PlayerState.ERROR)) {
                Platform.runLater(() -> {
                    log.warn("PlayerState changed to ERROR.");
                    dialogService
                            .get(getMessageService().getLocaleBundle().getString("problems.mediaFileNotFound"), Alert.AlertType.WARNING)
                            .showAndWait();
                });
            }
        });

    }

    /**
     * vlcj delivers its events off the FX application thread, so each state or time update is
     * posted with Platform.runLater before it touches JavaFX properties.
     */
    private void addListenersForVLCJPlayer() {
        log.debug("Adding listeners for vlcj player...");
        VLCJPlayer vlcjPlayer = (VLCJPlayer) Main.getPlayer();

        vlcjPlayer.getMediaPlayer().events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override
            public void mediaPlayerReady(MediaPlayer mediaPlayer) {
            }

            @Override
            public void finished(MediaPlayer mediaPlayer) {
                // The end of the media is reported as STOPPED, and the generic listener then
                // resets the progress bar to zero.
                Platform.runLater(() -> Main.getPlayer().stateProperty().setValue(PlayerState.STOPPED));
            }

            @Override
            public void timeChanged(MediaPlayer mediaPlayer, long newTime) {
                // Negative times are clamped to 0 before they reach the time property.
                Platform.runLater(() -> vlcjPlayer.getTimeProperty().setValue(newTime < 0L ? 0L : newTime));
            }

            @Override
            public void lengthChanged(MediaPlayer mediaPlayer, long newLength) {
            }

            @Override
            public void error(MediaPlayer mediaPlayer) {
                log.error("VLCPlayer error occurred.");
                Platform.runLater(() -> Main.getPlayer().stateProperty().setValue(PlayerState.ERROR));
            }
        });

        // The progress bar follows playback only while the user is not dragging it. The highlight
        // service gets every tick either way.
        vlcjPlayer.getTimeProperty().addListener((observable, oldValue, newValue) -> {
            if (!playerProgressBarController.isValueChanging()) {
                Platform.runLater(() -> playerProgressBarController.setValue(newValue.intValue()));
            }
            currentWordHighlightService.onTick(newValue.longValue());
        });
    }

    /**
     * Same time handling as the vlcj path, but the value is applied directly without posting it.
     */
    private void addListenersForFXPlayer() {
        log.debug("Adding FX player time listener.");
        if (Main.getPlayer() instanceof FXPlayer) {
            FXPlayer fxPlayer = (FXPlayer) Main.getPlayer();
            fxPlayer.getTimeProperty().addListener((observable, oldValue, newValue) -> {
                if (!playerProgressBarController.isValueChanging()) {
                    playerProgressBarController.setValue(newValue.doubleValue());
                }
                currentWordHighlightService.onTick(newValue.longValue());
            });
        }
    }

    /**
     * Replaces the button's path content. playerStateButtonListener calls it for the LOADED,
     * PAUSED and STOPPED states.
     */
    public void setPlayButtonIcon() {
        playButtonSVGPath.setContent(
                "M4.60330263,0.564681692 L32.936636,21.0048625 C34.3544547,22.0277027 34.3544547,23.9722973 32.936636,24.9951375 L4.60330263,45.4353183 C2.74813982,46.7736664 0,45.5825832 0,43.4401808 L0,2.55981915 C0,0.417416835 2.74813982,-0.773666425 4.60330263,0.564681692 ZM4.60330263,0.564681692 L32.936636,21.0048625 C34.3544547,22.0277027 34.3544547,23.9722973 32.936636,24.9951375 L4.60330263,45.4353183 C2.74813982,46.7736664 0,45.5825832 0,43.4401808 L0,2.55981915 C0,0.417416835 2.74813982,-0.773666425 4.60330263,0.564681692 Z");
    }

    /**
     * Replaces the button's path content. playerStateButtonListener calls it when the state
     * becomes PLAYING.
     */
    public void setPauseButtonIcon() {
        playButtonSVGPath.setContent(
                "M 0 2.5 l 0 46 a 2.5 2 0 0 0 8 0 l 0 -46 a 2.5 2 0 0 0 -8 0 M 16 2.5 l 0 46 a 2.5 2 0 0 0 8 0 l 0 -46 a 2.5 2 0 0 0 -8 0");
    }

    /**
     * Puts all seven combinations into the main scene's accelerator map. A put replaces any action
     * already mapped to the same combination, so if two settings share one, the later put in this
     * order wins.
     */
    private void registerPlayerShortcuts() {
        log.debug("Going to register Player shortcuts.");
        Configuration conf = configurationService.getConfiguration();

        KeyCombination rewind = conf.getPlayerRewind();
        KeyCombination playpause = conf.getPlayerPlayPause();
        KeyCombination fastForward = conf.getPlayerFastForward();
        KeyCombination faster = conf.getPlayerFaster();
        KeyCombination slower = conf.getPlayerSlower();
        KeyCombination quieter = conf.getPlayerQuieter();
        KeyCombination louder = conf.getPlayerLouder();

        getGuiStateService().getMainStage().getScene().getAccelerators().put(rewind, this::rewind);
        getGuiStateService().getMainStage().getScene().getAccelerators().put(playpause, this::playPause);
        getGuiStateService().getMainStage().getScene().getAccelerators().put(fastForward, this::fastForward);
        getGuiStateService().getMainStage().getScene().getAccelerators().put(slower, this::slower);
        getGuiStateService().getMainStage().getScene().getAccelerators().put(faster, this::faster);
        getGuiStateService().getMainStage().getScene().getAccelerators().put(quieter, this::quieter);
        getGuiStateService().getMainStage().getScene().getAccelerators().put(louder, this::louder);
        log.debug("Registered Player shortcuts.");
    }

    /**
     * Removing a combination that another action also uses is harmless, because the full
     * re-registration that follows puts that action back.
     */
    private void reRegisterPlayerShortcuts(KeyCombination oldShortcut) {
        // The previous key combination is removed so it no longer triggers a player action.
        getGuiStateService().getMainStage().getScene().getAccelerators().remove(oldShortcut);
        registerPlayerShortcuts();
    }

}
