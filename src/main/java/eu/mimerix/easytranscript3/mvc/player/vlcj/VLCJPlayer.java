package eu.mimerix.easytranscript3.mvc.player.vlcj;

import com.sun.jna.NativeLibrary;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.io.ETFileNotFoundException;
import eu.mimerix.easytranscript3.mvc.player.Player;
import eu.mimerix.easytranscript3.mvc.player.PlayerState;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser.ExtensionFilter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.reactfx.util.FxTimer;

import uk.co.caprica.vlcj.binding.lib.LibC;
import uk.co.caprica.vlcj.binding.lib.LibVlc;
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil;
import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.javafx.videosurface.ImageViewVideoSurface;
import uk.co.caprica.vlcj.media.Media;
import uk.co.caprica.vlcj.media.MediaEventAdapter;
import uk.co.caprica.vlcj.media.MediaParsedStatus;
import uk.co.caprica.vlcj.media.MediaRef;
import uk.co.caprica.vlcj.media.Meta;
import uk.co.caprica.vlcj.media.Picture;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.base.State;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/**
 * The VLCJPlayer is an implementation of @see {@link Player} that uses libVLC and vlcj.
 */
@Slf4j
public class VLCJPlayer implements Player {

    private static final ArrayList<ExtensionFilter> supportedFormats =
            new ArrayList<>();
    private static final Set<String> discoveredPaths = ConcurrentHashMap.newKeySet();

    private final SimpleBooleanProperty interfaceListensToStatusChangesProperty =
            new SimpleBooleanProperty(false);
    private final MessageService messageService;
    private final DialogService dialogService;
    private final MediaPlayerFactory mediaPlayerFactory;
    private final EmbeddedMediaPlayer mediaPlayer;
    private final Pane canvasPane;
    private final ObjectProperty<PlayerState> state =
            new SimpleObjectProperty<>(PlayerState.NOT_INITIALIZED);
    private volatile PlayerState lastKnownState = PlayerState.NOT_INITIALIZED;
    private final ObjectProperty<Path> mediaPath = new SimpleObjectProperty<>();
    private final DoubleProperty volume = new SimpleDoubleProperty(1);
    private final DoubleProperty speed = new SimpleDoubleProperty(1);
    private final IntegerProperty maximumVolume = new SimpleIntegerProperty(200);
    private final LongProperty durationProperty = new SimpleLongProperty(0);
    @Getter
    private final LongProperty timeProperty = new SimpleLongProperty();
    private final ImageView videoImageView;
    private MediaPlayerEventAdapter playerEventListener;
    private MediaEventListener mediaEventListener;

    public VLCJPlayer(MessageService messageService,
                      ConfigurationService configService, DialogService dialogService)
            throws NullPointerException {
        log.info("Initializing VLCJPlayer...");
        // Discovery has to succeed before MediaPlayerFactory is created below, since the factory
        // loads the native libvlc; failure is reported as a NullPointerException, which callers
        // must catch to fall back.
        if (!discover(configService.getConfiguration().getVlcPath()))
            throw new NullPointerException(
                    "VLC was not found, thus VLCJPlayer is not supported.");
        this.messageService = messageService;
        this.dialogService = dialogService;
        initSupportedFormats();
        // This listener is added before the first state change, so lastKnownState tracks every
        // transition from INITIALIZED onward.
        state.addListener((observable, oldValue, newValue) -> {
            lastKnownState = newValue;
            log.debug("Changed to state {}", newValue);
        });
        mediaPlayerFactory = new MediaPlayerFactory();
        mediaPlayer = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer();
        // Init embedded player for video
        videoImageView = new ImageView();
        videoImageView.setPreserveRatio(true);
        ImageViewVideoSurface javaFxVideoSurface = new ImageViewVideoSurface(videoImageView);
        mediaPlayer.videoSurface().set(javaFxVideoSurface);
        // Create a pane containing the viewer
        canvasPane = new StackPane();
        canvasPane.setStyle("-fx-background-color: transparent");
        canvasPane.getChildren().add(videoImageView);
        // Bind the viewer size to the size of the pane
        videoImageView.fitWidthProperty().bind(canvasPane.widthProperty());
        videoImageView.fitHeightProperty().bind(canvasPane.heightProperty());
        // Hide the viewer, when playing fails and reveal when it starts playing
        playerEventListener = new MediaPlayerEventAdapter() {
            @Override
            public void error(MediaPlayer mediaPlayer) {
                showVideo(false);
            }

            @Override
            public void playing(MediaPlayer mediaPlayer) {
                if (isVideo()) showVideo(true);
            }
        };
        mediaPlayer.events().addMediaPlayerEventListener(playerEventListener);
        // listen to changes of speed
        speed.addListener(observable -> setRate(speed.doubleValue()));
        // set state to initialized after constructor completed
        state.setValue(PlayerState.INITIALIZED);
    }

    /**
     * Discover the VLC libraries.
     *
     * @param path user-configured VLC installation path (may be empty for auto-discovery)
     * @return <code>true</code> if VLC could be loaded from the given path
     */
    public static boolean discover(String path) {
        // Paths that loaded once are cached per process, so later players skip native discovery; a
        // failed path is not cached and is retried on every call.
        if (discoveredPaths.contains(path))
            return true;
        boolean found = runDiscovery(path);
        if (found)
            discoveredPaths.add(path);
        return found;
    }

    private static boolean runDiscovery(String path) {
        log.debug("Searching for vlc libraries...");
        log.debug("Path: {}", path);
        try {
            // An empty path means auto-discovery through vlcj; otherwise libraries are looked up
            // in path + "/lib", e.g. "/opt/vlc" gives "/opt/vlc/lib".
            if (path.isEmpty()) {
                new NativeDiscovery().discover();
            } else {
                String libPath = path + "/lib";
                // On macOS the core library is added to the search path and loaded first, and the
                // plugin directory is set both as a Java property and in the native environment
                // (overwrite flag 1), since libvlc reads it from the process environment.
                if (RuntimeUtil.isMac()) {
                    String pluginPath = path + "/plugins/";
                    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName() + "core",
                            libPath);
                    System.setProperty("VLC_PLUGIN_PATH", pluginPath);
                    LibC.INSTANCE.setenv("VLC_PLUGIN_PATH", pluginPath, 1);
                    //noinspection ResultOfMethodCallIgnored
                    NativeLibrary.getInstance(RuntimeUtil.getLibVlcLibraryName() + "core");
                }
                NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(),
                        libPath);
            }
        } catch (Exception | Error e) {
            log.error("Could not discover vlc.", e);
            return false;
        }
        try {
            // fails if vlc has not been loaded
            log.info("found VLC Version: {}", LibVlc.libvlc_get_version());
            return true;
        } catch (Exception | Error e) {
            log.info("vlc was not loaded.");
            log.debug("", e);
            return false;
        }
    }

    public static synchronized List<ExtensionFilter> getSupportedFormats() {
        return Collections.unmodifiableList(supportedFormats);
    }

    /**
     * The format list is static and shared, so it is built once by the first player with that
     * player's locale bundle; later players reuse those labels.
     */
    private synchronized void initSupportedFormats() {
        if (!supportedFormats.isEmpty())
            return;
        ResourceBundle bundle = messageService.getLocaleBundle();
        // Supported formats
        ExtensionFilter audioFilter = new ExtensionFilter(
                bundle.getString("createTranscriptScreen.filePickerAudioFiles"),
                "*.mpg", "*.mpeg", "*.m1v", "*.mp2", "*.mp3", "*.mpa", "*.mpe", "*.aiff",
                "*.aif", "*.wav", "*.m3u", "*.ogg", "*.oga", "*.wma", "*.flac", "*.m4a",
                "*.aac", "*.caf", "*.spx", "*.aa3", "*.oma", "*.at3", "*.at9", "*.wv",
                "*.wvc", "*.mod", "*.ape", "*.ra", "*.ram", "*.amr", "*.3ga", "*.midi",
                "*.pcm", "*.qcp"
        );
        ExtensionFilter videoFilter = new ExtensionFilter(
                bundle.getString("createTranscriptScreen.filePickerVideoFiles"),
                "*.es", "*.ps", "*.ts", "*.pva", "*.flv", "*.f4v", "*.mp4", "*.m4v",
                "*.avi", "*.asf", "*.wmv", "*.mp4", "*.mov", "*.3gp", "*.ogg", "*.ogm",
                "*.mkv"
        );
        // The combined filter is the audio list followed by the video list, with no removal of
        // duplicates: "*.ogg" appears in both lists, and "*.mp4" appears twice in the video list.
        ExtensionFilter mediaFilter = new ExtensionFilter(
                bundle.getString("createTranscriptScreen.filePickerMediaFiles"),
                Stream.of(audioFilter.getExtensions(), videoFilter.getExtensions())
                        .flatMap(Collection::stream).toArray(String[]::new)
        );
        // Order matters for file choosers: the combined media filter comes first so it acts as the
        // default.
        supportedFormats.add(mediaFilter);
        supportedFormats.add(audioFilter);
        supportedFormats.add(videoFilter);
    }

    /**
     * Gets the pane showing the video.
     *
     * @return the player pane
     */
    @Override
    public Pane getPlayerPane() {
        return canvasPane;
    }

    /**
     * Load a media file.
     *
     * @param path the path to the desired media file for playing
     * @throws FileNotFoundException present file was not found
     */
    @Override
    public void loadMedia(Path path) throws FileNotFoundException {
        log.debug("Loading Media {}...", path != null ? path.toString() : "?");
        // A released player has freed its native resources, so loading into it is refused.
        if (stateProperty().get().equals(PlayerState.RELEASED)) {
            throw new IllegalStateException("Player is released.");
        }
        if (path == null || !path.toFile().exists()) {
            throw new ETFileNotFoundException(
                    messageService.getLocaleBundle().getString("problems.mediaFileNotFound"),
                    "Media file does not exist");
        }
        mediaPath.setValue(path);
        // startPaused opens the media without audible playback; the state becomes LOADED right
        // away, while duration comes later through events.
        mediaPlayer.media().startPaused(path.toString());
        // Length is read on the FX thread later, once VLC may know it; a non-positive length
        // leaves the previous duration as it is.
        Platform.runLater(() -> {
            // fallback to obtain duration (not necessary, but safer)
            // _force_ duration if not available
            long length = mediaPlayer.status().length();
            if (length > 0)
                durationProperty.setValue(length);
            timeProperty.setValue(0);
        });
        // update state
        state.setValue(PlayerState.LOADED);
        log.info("Media loaded.");
        // in case this was a reload without constructing a new object:
        if (mediaEventListener != null) {
            mediaPlayer.media().events().removeMediaEventListener(mediaEventListener);
        }
        mediaEventListener = new MediaEventListener();
        mediaPlayer.media().events().addMediaEventListener(mediaEventListener);
        // Test the media after 10 seconds to check whether it can be used.
        FxTimer.runLater(java.time.Duration.of(10, ChronoUnit.SECONDS), () -> Platform
                .runLater(this::testMedia));
    }

    private void testMedia() {
        if (state.get() == PlayerState.RELEASED) {
            return;
        }
        if (mediaPlayer.media().info().duration() <= 0) {
            log.error("Media seems to have odd properties.");
            log.error("Duration: {}", mediaPlayer.media().info().duration());
            dialogService.get(
                            messageService.getLocaleBundle().getString("problems.VLCnotSupported"))
                    .showAndWait();
        }
    }

    /**
     * Logs debug information of a current loaded media in VLC.
     */
    @Override
    public void logMediaDebugInformation() {
        log.debug("Media debug information");
        log.debug("-----------------------");
        if (!mediaPlayer.media().isValid()) {
            log.debug(
                    "Media not loaded, no information available. Is the media path still correct?");
            return;
        }
        log.debug("Current State: {}", mediaPlayer.media().info().state().toString());
        log.debug("Duration: {}", mediaPlayer.media().info().duration());
        log.debug("Audio Tracks count: {}", mediaPlayer.media().info().audioTracks().size());
        log.debug("Video Tracks count: {}", mediaPlayer.media().info().videoTracks().size());
        if (!mediaPlayer.media().info().videoTracks().isEmpty()) {
            log.debug("Video dimension: [{},{}]",
                    mediaPlayer.video().videoDimension().getWidth(),
                    mediaPlayer.video().videoDimension().getHeight());
        }
    }

    /**
     * Start playing the media. Playing starts from the {@code LOADED},
     * {@code PAUSED} or {@code STOPPED} states; other states are ignored.
     * Transitions are:
     * <ul>
     * <li>{@code LOADED -> PLAYING}</li>
     * <li>{@code PAUSED -> PLAYING}</li>
     * <li>{@code STOPPED -> PLAYING}</li>
     * </ul>
     */
    @Override
    public void play() {
        // LOADED and STOPPED need a full start, with STOPPED first preparing the media again from
        // mediaPath, because stop unloads playback; PAUSED only resumes. Any other state is
        // ignored.
        if (state.getValue().equals(PlayerState.LOADED)) {
            if (!mediaPlayer.controls().start()) {
                state.setValue(PlayerState.ERROR);
            } else {
                state.setValue(PlayerState.PLAYING);
            }
        } else if (state.getValue().equals(PlayerState.PAUSED)) {
            mediaPlayer.controls().setPause(false);
            state.setValue(PlayerState.PLAYING);
        } else if (state.getValue().equals(PlayerState.STOPPED)) {
            boolean success = mediaPlayer.media().prepare(mediaPath.getValue().toString());
            if (success) {
                success = mediaPlayer.controls().start();
            }
            // A failed restart from STOPPED only logs and keeps STOPPED, while a failed start from
            // LOADED moves to ERROR.
            if (!success) {
                log.error("Failed to prepare media.");
            } else {
                state.setValue(PlayerState.PLAYING);
            }
        }
    }

    /**
     * Pause the media and set the state to {@code PAUSED}.
     */
    @Override
    public void pause() {
        mediaPlayer.controls().setPause(true);
        state.setValue(PlayerState.PAUSED);
    }

    /**
     * Stop the media. The player is stopped if it is {@code PLAYING},
     * {@code PAUSED} or {@code LOADED}; the state is set to {@code STOPPED} in any case.
     */
    @Override
    public void stop() {
        // The native stop is skipped for other states, but STOPPED is always set, so release() can
        // run from any state.
        if (state.getValue() == PlayerState.PLAYING || state.getValue() == PlayerState.PAUSED
                || state.getValue() == PlayerState.LOADED) {
            mediaPlayer.controls().stop();
        }
        state.setValue(PlayerState.STOPPED);
    }

    /**
     * Release releases the media player and releases all allocated resources.
     * Release can be called on every state value. The released object becomes
     * unusable after a call.
     */
    @Override
    public void release() {
        log.debug("Releasing media player ...");
        // Stopping and setting RELEASED come before the native release, so listeners see RELEASED
        // and late media events exit early.
        stop();
        state.setValue(PlayerState.RELEASED);
        interfaceListensToStatusChangesProperty.set(false);
        if (mediaEventListener != null) {
            mediaPlayer.media().events().removeMediaEventListener(mediaEventListener);
            mediaEventListener = null;
        }
        if (playerEventListener != null) {
            mediaPlayer.events().removeMediaPlayerEventListener(playerEventListener);
            playerEventListener = null;
        }
        mediaPlayer.release();
        mediaPlayerFactory.release();
        log.info("Media Player released.");
    }

    /**
     * Rewind the time in the current media.
     *
     * @param seconds the amount of seconds to rewind
     */
    @Override
    public void rewind(long seconds) {
        fastForward(-seconds);
    }

    /**
     * Fast forward the time in the current media.
     *
     * @param seconds the seconds
     */
    @Override
    public void fastForward(long seconds) {
        // Seconds are turned into milliseconds and added to the current time, e.g. 12000 ms with
        // -5 gives 7000 ms; the result is not clamped to 0 or to the duration.
        mediaPlayer.controls().setTime(mediaPlayer.status().time() + (seconds * 1000));
    }

    @Override
    public boolean isVideo() {
        // The state is checked first so no native media info is read before loading, after stop,
        // or after release.
        return !state.get().equals(PlayerState.STOPPED) && !state.get()
                .equals(PlayerState.NOT_INITIALIZED) && !state.get()
                .equals(PlayerState.RELEASED) && mediaPlayer != null
                && mediaPlayer.media() != null && mediaPlayer.media().info() != null
                && mediaPlayer.media().info().videoTracks() != null && !mediaPlayer.media()
                .info().videoTracks().isEmpty();
    }

    /**
     * Gets video dimension.
     *
     * @return the video dimension
     */
    @Override
    public Dimension getVideoDimension() {
        return mediaPlayer.video().videoDimension();
    }

    /**
     * Gets the current playback time of the media.
     *
     * @return the time in milliseconds since start of media
     */
    @Override
    public long getTime() {
        return mediaPlayer.status().time();
    }

    /**
     * Sets the current playback time of the media.
     *
     * @param ms the currently playing time in ms
     */
    @Override
    public void setTime(long ms) {
        mediaPlayer.controls().setTime(ms);
        log.debug("Set time of media player to {} ms. Actual time now: {}", ms, getTime());
    }

    /**
     * Gets the duration property. The value represents
     * the total length of the loaded media.
     *
     * @return the total length of the loaded media
     */
    @Override
    public long getDuration() {
        return durationProperty.get();
    }

    /**
     * The duration of the loaded media.
     *
     * @return the duration property
     */
    @Override
    public LongProperty durationProperty() {
        return durationProperty;
    }

    @Override
    public long getDurationOf(Path path) {
        Media media = mediaPlayerFactory.media().newMedia(path.toString());
        if (media == null) {
            log.warn("Could not open media to determine duration of {}", path);
            return 0;
        }
        try {
            // Parsing is asynchronous; the latch waits for the first parsed-status change. After
            // the 5-second timeout the duration is still read and may be 0.
            CountDownLatch parsed = new CountDownLatch(1);
            media.events().addMediaEventListener(new MediaEventAdapter() {
                @Override
                public void mediaParsedChanged(Media m, MediaParsedStatus newStatus) {
                    parsed.countDown();
                }
            });
            media.parsing().parse();
            if (!parsed.await(5, TimeUnit.SECONDS)) {
                log.warn("Timed out determining duration of {}", path);
            }
            long duration = media.info().duration();
            // Unknown or negative durations are reported as 0.
            return duration > 0 ? duration : 0;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption.
            Thread.currentThread().interrupt();
            log.warn("Interrupted while determining duration of {}", path);
            return 0;
        } finally {
            // The temporary media is always released, including on timeout or interrupt.
            media.release();
        }
    }

    /**
     * @param value volume, where 1 is 100%; the player is limited to 0 to 1.5
     */
    @Override
    public void setVolume(double value) {
        // The property keeps the requested value unclamped; only VLC gets the clamped one, e.g.
        // 1.8 is stored but sent as 150.
        volume.setValue(value);
        // Limit the volume to between 0% and 150%
        if (value > 1.5) {
            value = 1.5;
        } else if (value < 0) {
            value = 0;
        }
        mediaPlayer.audio().setVolume((int) (value * 100));
    }

    /**
     * Sets playback rate. Sets the initial playback rate for playback.
     *
     * @param value the value
     */
    @Override
    public void setRate(double value) {
        // Setting speed fires the speed listener from the constructor, which calls setRate again;
        // the second call stops because the property value is unchanged. VLC gets a rate clamped
        // to 0.5..2, while the property keeps the raw value.
        speed.setValue(value);
        // Limit the rate to between 0.5 and 2
        if (value > 2) {
            value = 2;
        } else if (value < 0.5) {
            value = 0.5;
        }
        mediaPlayer.controls().setRate((float) value);
    }

    /**
     * Media path property. The path of the by player
     * loaded media
     *
     * @return the media path property
     */
    @Override
    public ObjectProperty<Path> mediaPathProperty() {
        return mediaPath;
    }

    /**
     * Media status property. The status of the media.
     * Playing, pausing, ... etc
     *
     * @return the media status property
     */
    @Override
    public ObjectProperty<PlayerState> stateProperty() {
        return state;
    }

    /**
     * Volume property.
     *
     * @return the volume property
     */
    @Override
    public DoubleProperty volumeProperty() {
        return volume;
    }

    /**
     * Speed (playback rate) property. The speed of the by player loaded media, value 1 being normal speed.
     *
     * @return the speed property
     */
    @Override
    public DoubleProperty rateProperty() {
        return speed;
    }

    /**
     * Gets media player.
     *
     * @return the media player
     */
    @Override
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public boolean isMediaLoaded() {
        return (mediaPlayer.media().isValid());
    }

    @Override
    public boolean doesInterfaceListenToStatusChanges() {
        return interfaceListensToStatusChangesProperty.getValue();
    }

    @Override
    public void setInterfaceListensToStatusChanges(boolean addedTimeListener) {
        interfaceListensToStatusChangesProperty.set(addedTimeListener);
    }

    /**
     * Maximum volume.
     *
     * @return the maximum volume
     */
    @Override
    public IntegerProperty maximumVolumeProperty() {
        return maximumVolume;
    }

    private void showVideo(boolean show) {
        // The pane is changed only on the FX thread, because VLC event callbacks call this method
        // from their own thread.
        Platform.runLater(() -> getPlayerPane().setVisible(show));
    }

    // Listener for media events.
    private class MediaEventListener implements uk.co.caprica.vlcj.media.MediaEventListener {
        @Override
        public void mediaDurationChanged(Media media, long newDuration) {
            Platform.runLater(() -> {
                // Update only if deviates > 2sec.
                if (Math.abs(durationProperty.get() - newDuration) > 2000) {
                    log.info("Media duration changed. New duration: {}", newDuration);
                    durationProperty.setValue(newDuration);
                }
            });
        }

        @Override
        public void mediaParsedChanged(Media media, MediaParsedStatus newStatus) {
            // update duration after parsing is done
            log.debug("Media parsed changed. New status: {}", newStatus);
            if (newStatus == MediaParsedStatus.DONE) {
                long parsedDuration = media.info().duration();
                if (parsedDuration > 0) {
                    // Only positive durations replace the current value; the property is updated
                    // on the FX thread.
                    Platform.runLater(() -> durationProperty.setValue(parsedDuration));
                }
            }
        }

        @Override
        public void mediaMetaChanged(Media paramMedia, Meta paramMeta) {
            log.debug("Media Meta changed: {}", paramMeta);
        }

        @Override
        public void mediaSubItemAdded(Media paramMedia, MediaRef paramMediaRef) {
            log.debug("Media sub item added.");
        }

        @Override
        public void mediaFreed(Media paramMedia, MediaRef paramMediaRef) {
            log.debug("Media was freed.");
        }

        @Override
        public void mediaStateChanged(Media paramMedia, State paramState) {
            log.debug("Media state changed. New state: {}", paramState);
            // Mute the media player when it starts playing while the player is still
            // in the initialized state, unmute otherwise.
            PlayerState current = lastKnownState;
            // Once released, the native player must not be touched, so late events after release()
            // are dropped here.
            if (current == PlayerState.RELEASED) {
                return;
            }
            boolean mute =
                    paramState.equals(State.PLAYING) && current.equals(PlayerState.INITIALIZED);
            // The mute call is handed to mediaPlayer.submit rather than made directly, because it
            // is issued from inside a VLC event callback.
            mediaPlayer.submit(() -> mediaPlayer.audio().setMute(mute));
        }

        @Override
        public void mediaSubItemTreeAdded(Media paramMedia, MediaRef paramMediaRef) {
            log.debug("Media sub item tree added.");
        }

        @Override
        public void mediaThumbnailGenerated(Media paramMedia, Picture paramPicture) {
            log.debug("Media thumbnail generated.");
        }
    }
}
