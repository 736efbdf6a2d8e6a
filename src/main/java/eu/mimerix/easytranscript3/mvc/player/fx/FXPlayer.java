/*
 * Wraps a JavaFX MediaPlayer behind the Player interface and places its MediaView in a transparent
 * StackPane that is sized to the view. loadMedia builds a Media and MediaPlayer for a path and
 * attaches a status listener. That listener turns JavaFX statuses into PlayerState values through
 * setETPlayerStatus, which records the duration on READY and installs a new global player on
 * HALTED. The playback position flows into timeProperty, and a rate requested while paused waits
 * in pendingRate until play. Several control methods use mediaPlayer without a null check, so
 * loadMedia must run before them. The file-chooser filters are static and shared by all instances.
 */
package eu.mimerix.easytranscript3.mvc.player.fx;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.io.ETFileNotFoundException;
import eu.mimerix.easytranscript3.mvc.player.Player;
import eu.mimerix.easytranscript3.mvc.player.PlayerChangedEvent;
import eu.mimerix.easytranscript3.mvc.player.PlayerState;
import eu.mimerix.easytranscript3.service.MessageService;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.media.AudioTrack;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.media.VideoTrack;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.ApplicationEventPublisher;

import static eu.mimerix.easytranscript3.mvc.player.PlayerState.*;

/**
 * Implementation of {@link Player} using JavaFX.
 *
 * @implSpec Make sure to call {@link FXPlayer#release()} if this represents a new
 * instance.
 */
@Slf4j
public class FXPlayer implements Player {
    
    /**
     * Shared by all instances and filled at most once by initSupportedFormats, in the order
     * combined media filter, audio filter, then video filter.
     */
    private static final ArrayList<FileChooser.ExtensionFilter> supportedFormats = new ArrayList<>();
    /**
     * Reset to false by release; otherwise only changed through
     * setInterfaceListensToStatusChanges.
     */
    private final SimpleBooleanProperty interfaceListensToStatusChangesProperty = new SimpleBooleanProperty();
    private final MessageService messageService;
    private final DialogService dialogService;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * The one pane returned by getPlayerPane; each loadMedia swaps the MediaView inside it, so
     * callers keep a stable node across reloads.
     */
    private final StackPane mediaPlayerHolder = new StackPane();
    
    /**
     * Starts at 100 and is only exposed through maximumVolumeProperty.
     */
    private final IntegerProperty maximumVolume = new SimpleIntegerProperty(100);
    private final ObjectProperty<Path> mediaPath = new SimpleObjectProperty<>();
    /**
     * Starts as NOT_INITIALIZED; safelySetPlayerState refuses to move from that value straight to
     * STOPPED, PLAYING or PAUSED.
     */
    private final ObjectProperty<PlayerState> state = new SimpleObjectProperty<>(PlayerState.NOT_INITIALIZED);
    /**
     * Milliseconds; set from the player's total duration when its status reaches READY and 0
     * before that.
     */
    private final LongProperty durationProperty = new SimpleLongProperty(0);
    /**
     * Current position in milliseconds, kept up to date by the currentTime listener added in
     * loadMedia.
     */
    @Getter
    private final LongProperty timeProperty = new SimpleLongProperty();
    /**
     * Null until the first loadMedia; each later load releases the previous player before
     * replacing it.
     */
    private MediaPlayer mediaPlayer;
    private MediaView mediaView;
    private Media media;
    /**
     * Rate to apply on the next play call; it starts at normal speed 1.0, and any value not above
     * 0 means nothing is pending.
     */
    private double pendingRate = 1.0;
    
    /**
     * See {@link FXPlayer} for details this constructor requires.
     */
    public FXPlayer(MessageService messageService, DialogService dialogService, ApplicationEventPublisher eventPublisher) {
        log.debug("Initializing FXPlayer...");
        this.messageService = messageService;
        this.dialogService = dialogService;
        this.eventPublisher = eventPublisher;
        // Fills the shared filter list only if it is still empty, using this instance's
        // MessageService for the localized labels.
        initSupportedFormats();
        mediaPlayerHolder.setStyle("-fx-background-color: transparent");
        
        state.addListener((observable, oldValue, newValue) -> {
            log.debug("Changed to state {}", newValue);
        });
        
        /*
        update fit width and height every time the parent changes
         */
        mediaPlayerHolder.widthProperty().addListener((observable, oldValue, newValue) -> {
            // The view only exists after loadMedia, so resizes before that are ignored; loadMedia
            // sets the fit width itself when it builds a view.
            if(mediaView != null) {
                mediaView.setFitWidth(newValue.doubleValue());
            }
        });
        mediaPlayerHolder.heightProperty().addListener((observable, oldValue, newValue) -> {
            if(mediaView != null) {
                mediaView.setFitHeight(newValue.doubleValue());
            }
        });
    }
    
    /**
     * Make sure to call {@link FXPlayer#initSupportedFormats()}
     * before calling this using {@link MessageService}.
     *
     * @return a UnmodifiableList containing all file extensions formatted the way
     * FileChooser prefers it.
     */
    public static synchronized List<FileChooser.ExtensionFilter> getSupportedFormats() {
        // Returns a read-only view over the shared list, so it stays empty until some instance has
        // run initSupportedFormats.
        return Collections.unmodifiableList(supportedFormats);
    }
    
    /**
     * Safely initialize the supportedFormats static property list.
     */
    public synchronized void initSupportedFormats() {
        // The list is static, so this guard keeps a second player from adding the three filters
        // again.
        if(!supportedFormats.isEmpty()) {
            return;
        }
        
        FileChooser.ExtensionFilter audioFilter =
                new FileChooser.ExtensionFilter(messageService.getLocaleBundle().getString("createTranscriptScreen" +
                        ".filePickerAudioFiles"), "*.mp3", "*.aiff", "*.aif", "*.wav", "*.aac", "*.3gp", "*.mp4",
                        "*.m4a", "*.mpg", "*.mpeg");
        
        FileChooser.ExtensionFilter videoFilter =
                new FileChooser.ExtensionFilter(messageService.getLocaleBundle()
                        .getString("createTranscriptScreen.filePickerVideoFiles"),
                        "*.flv", "*.f4v", "*.mp4", "*.m4v");
        
        // Concatenates the audio extensions and then the video extensions; *.mp4 is in both lists
        // and therefore appears twice in the combined filter.
        FileChooser.ExtensionFilter mediaFilter =
                new FileChooser.ExtensionFilter(messageService.getLocaleBundle()
                        .getString("createTranscriptScreen.filePickerMediaFiles"),
                        Stream.of(audioFilter.getExtensions(), videoFilter.getExtensions())
                                .flatMap(Collection::stream).toArray(String[]::new)
                );
        
        supportedFormats.add(mediaFilter);
        supportedFormats.add(audioFilter);
        supportedFormats.add(videoFilter);
    }
    
    @Override
    public Pane getPlayerPane() {
        return mediaPlayerHolder;
    }
    
    @Override
    public void loadMedia(Path path) throws FileNotFoundException, MediaException {
        log.debug("Loading media: {}", path);
        // Checks existence first, so a missing file is reported with a localized message before
        // any old player is released or a new one is built.
        if(!path.toFile().exists()) {
            throw new ETFileNotFoundException(messageService.getLocaleBundle().getString("problems.mediaFileNotFound"), "Media file does not exist");
        }
        // A previous player is stopped and disposed first, which sets state to RELEASED before the
        // new player's status arrives.
        if(media != null) {
            release();
        }
        log.debug("Creating new media player.");
        
        // The path is published before the Media is created, so listeners see the new path even if
        // Media creation then throws.
        mediaPath.setValue(path);
        
        media = new Media(path.toUri().toString());
        mediaPlayer = new MediaPlayer(media);
        log.debug("Adding state listeners.");
        // Every later JavaFX status change of this player is passed to setETPlayerStatus.
        mediaPlayer.statusProperty()
                .addListener((observable, oldValue, newValue) -> setETPlayerStatus(newValue));
        // Player errors and media errors both log and show the same localized not-supported
        // dialog.
        mediaPlayer.setOnError(() -> {
            // show error dialog
            log.error("There was a media Player error.", mediaPlayer.getError());
            dialogService.get(messageService.getLocaleBundle().getString("problems.FXnotSupported"))
                    .showAndWait();
        });
        media.setOnError(() -> {
            // show error dialog
            log.error("There was a media error.", media.getError());
            dialogService.get(messageService.getLocaleBundle().getString("problems.FXnotSupported"))
                    .showAndWait();
        });
        
        // Clean up old view and add new one
        mediaPlayerHolder.getChildren().remove(mediaView);
        // A fresh view for the new player; removing the old one first keeps a single view in the
        // pane.
        mediaView = new MediaView(mediaPlayer);
        mediaPlayerHolder.getChildren().add(mediaView);
        StackPane.setAlignment(mediaView, Pos.CENTER);
        // resize the video
        mediaView.setFitWidth(mediaPlayerHolder.getWidth());
        // listen to time changes
        MediaPlayer livePlayer = mediaPlayer;
        // The listeners capture the local livePlayer, so they keep acting on the player they were
        // attached to even after a later load reassigns mediaPlayer.
        livePlayer.currentTimeProperty().addListener((observable, oldValue, newValue) ->
            timeProperty.set((long) newValue.toMillis())
        );
        // when media is finished, change the player state to stopped
        livePlayer.setOnEndOfMedia(() -> {
            // Stops so a later play starts from the beginning, and sets STOPPED directly rather
            // than through safelySetPlayerState.
            livePlayer.stop();
            state.setValue(PlayerState.STOPPED);
        });
        
        // manually call the status changed function, as it needs to be called when the state is ready already
        setETPlayerStatus(mediaPlayer.getStatus());
        log.info("Media loaded.");
        
    }
    
    /**
     * Maps a JavaFX status to a PlayerState; it is called by the status listener and once directly
     * at the end of loadMedia. A null status sets NOT_INITIALIZED directly, without the guard.
     */
    private void setETPlayerStatus(MediaPlayer.Status status) {
        if(status == null) {
            state.setValue(NOT_INITIALIZED);
            return;
        }
        switch(status) {
            case STOPPED:
                safelySetPlayerState(STOPPED);
                break;
            case PAUSED:
                safelySetPlayerState(PAUSED);
                break;
            case PLAYING:
                safelySetPlayerState(PLAYING);
                break;
            case READY:
                // READY becomes LOADED, and the duration is read here because the total duration
                // is known once the player is ready; for example a 90.5 s file stores 90500.
                safelySetPlayerState(LOADED);
                durationProperty.setValue((long) mediaPlayer.getTotalDuration().toMillis());
                // check the mediaPlayer
                testMedia();
                break;
            case HALTED:
                // replace the halted player with a fresh one
                release();
                // A halted JavaFX player cannot be recovered, so this instance is disposed and a
                // new FXPlayer is installed globally and handed on like a player PlayerService
                // creates; the ERROR state is then set on this old instance, not the replacement.
                Main.setPlayer(new FXPlayer(messageService, dialogService, eventPublisher));
                // Listeners of PlayerChangedEvent receive the replacement, which is read back from
                // Main after it has been installed.
                eventPublisher.publishEvent(new PlayerChangedEvent(Main.getPlayer()));
                safelySetPlayerState(ERROR);
                break;
            case UNKNOWN:
                // A newly created MediaPlayer starts in UNKNOWN, so that status counts as
                // INITIALIZED.
                safelySetPlayerState(INITIALIZED);
                break;
            
            case DISPOSED:
                safelySetPlayerState(RELEASED);
                break;
            default:
                // STALLED is the only JavaFX status left for this branch, and it becomes
                // NOT_INITIALIZED.
                safelySetPlayerState(NOT_INITIALIZED);
                break;
        }
    }
    
    /**
     * Executes basic checks to see, if media has not fully loaded,
     * it has odd media settings that could be potentially not supported.
     * If it detects something thats not supported, a dialog gets shown.
     */
    private void testMedia() {
        // Accepts only a finite, known, non-zero duration; a duration of INDEFINITE, UNKNOWN or 0
        // ms shows the dialog instead.
        if(!media.getDuration().isIndefinite()
                && !media.getDuration().equals(Duration.ZERO)
                && !media.getDuration().isUnknown()) {
            log.info("Media seems to be playable and fully supported.");
        } else {
            // Deferred with runLater, so the dialog opens after the current status handling has
            // finished rather than inside it.
            Platform.runLater(() -> {
                log.error("Media seems to have odd properties.");
                log.error("Duration: {}", media.getDuration());
                dialogService.get(
                        messageService.getLocaleBundle().getString("problems.FXnotSupported")
                ).showAndWait();
            });
        }
    }
    
    /**
     * Blocks STOPPED, PLAYING and PAUSED while the state is NOT_INITIALIZED and applies every
     * other target, including LOADED. For example NOT_INITIALIZED to PLAYING is only logged, while
     * RELEASED to PLAYING is applied.
     */
    private void safelySetPlayerState(PlayerState playerState) {
        if(state.get() == NOT_INITIALIZED
                && (playerState == STOPPED
                || playerState == PLAYING
                || playerState == PAUSED)
        ) {
            log.debug("Cannot go from {} to {}", NOT_INITIALIZED, playerState);
        } else {
            state.set(playerState);
        }
    }
    
    @Override
    public boolean isVideo() {
        if(Main.getPlayer() == null) {
            log.warn("Could not check if media is video, because the player is null");
            return false;
        }
        // Media without video reports a height of 0, so a positive height is taken to mean video.
        return mediaPlayer.getMedia().getHeight() > 0;
    }
    
    @Override
    public Dimension getVideoDimension() {
        // Returns null for audio-only media, so callers must handle a missing size.
        if(isVideo()) {
            return new Dimension(media.getWidth(), media.getHeight());
        } else {
            return null;
        }
    }
    
    @Override
    public void play() {
        if(mediaPlayer != null) {
            mediaPlayer.play();
            // start workaround for Mac OS
            if(SystemUtils.IS_OS_MAC && Main.getPlayer() instanceof FXPlayer) {
                log.debug("System is Mac OS and player is FXPlayer. Setting rate...");
                // On this path a pending rate is applied through the global player's rateProperty,
                // not directly to this instance's mediaPlayer.
                if(pendingRate > 0) {
                    Main.getPlayer().rateProperty().set(pendingRate);
                    pendingRate = -1;
                }
                log.debug("Rate: {}", Main.getPlayer().rateProperty().get());
                log.debug("Rate: {}", mediaPlayer.getRate());
                mediaPlayer.setRate(Main.getPlayer().rateProperty().get() - 0.1);
                mediaPlayer.setRate(Main.getPlayer().rateProperty().get() + 0.1);
            } else if(pendingRate > 0) {
                mediaPlayer.setRate(pendingRate);
                pendingRate = -1;
            }
            // end of workaround
        }
    }
    
    @Override
    public void pause() {
        if(mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }
    
    @Override
    public void stop() {
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch(NullPointerException e) {
                log.warn("Could not stop media player.", e);
            }
            
            
        }
    }
    
    @Override
    public void release() {
        // Stops the player before disposing it, then marks the state RELEASED and resets the
        // listener flag.
        stop();
        if(mediaPlayer != null) {
            mediaPlayer.dispose();
        }
        state.set(PlayerState.RELEASED);
        interfaceListensToStatusChangesProperty.set(false);
    }
    
    @Override
    public void rewind(long seconds) {
        // Rewinding is a negative fast-forward; for example rewind(5) seeks to the current time
        // minus 5 seconds.
        fastForward(-seconds);
    }
    
    @Override
    public void fastForward(long seconds) {
        // Seeks relative to the current time, and JavaFX clamps the target into the media's
        // playable range.
        mediaPlayer.seek(mediaPlayer.currentTimeProperty()
                .get().add(Duration.seconds(seconds)));
    }
    
    @Override
    public long getTime() {
        // The cast truncates to whole milliseconds; for example 1234.9 ms becomes 1234.
        Duration currentTime = mediaPlayer.getCurrentTime();
        return (long) currentTime.toMillis();
    }
    
    @Override
    public void setTime(long ms) {
        // Absolute seek in milliseconds, the counterpart of getTime.
        mediaPlayer.seek(Duration.millis(ms));
    }
    
    @Override
    public long getDuration() {
        return durationProperty.get();
    }
    
    @Override
    public LongProperty durationProperty() {
        return durationProperty;
    }
    
    @SneakyThrows(InterruptedException.class)
    @Override
    public long getDurationOf(Path path) {
        // The latch is released by whichever comes first: ready, a media error, a halt or a player
        // error. Only the ready path records a length.
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the ready callback write its result from inside the lambda.
        long[] mediaLength = new long[] {0};
        
        Media tmpMedia = new Media(path.toUri().toString());
        MediaPlayer tmpMediaPlayer = new MediaPlayer(tmpMedia);
        
        tmpMediaPlayer.setOnReady(() -> {
            Duration duration = tmpMediaPlayer.getTotalDuration();
            mediaLength[0] = (long) duration.toMillis();
            latch.countDown();
        });
        
        tmpMedia.setOnError(latch::countDown);
        
        tmpMediaPlayer.setOnHalted(latch::countDown);
        
        tmpMediaPlayer.setOnError(latch::countDown);
        // the file is played so that it gets loaded
        tmpMediaPlayer.play();
        
        // Waits at most 4 seconds; on a timeout or an error the length stays 0, is logged, and 0
        // is returned.
        boolean wasCountDown = latch.await(4, TimeUnit.SECONDS);
        
        if(!wasCountDown || mediaLength[0] <= 0) {
            log.error("Could not determine length in time");
        }
        // otherwise mediaPlayer could play forever
        tmpMediaPlayer.stop();
        tmpMediaPlayer.dispose();
        
        return mediaLength[0];
    }
    
    
    @Override
    public void setVolume(double value) {
        // volumes between from 0.0 to 1.0 currently
        mediaPlayer.setVolume(value);
    }
    
    @Override
    public void setRate(double value) {
        // While paused the rate is only remembered in pendingRate and applied by the next play call;
        // -1 marks that no rate is pending.
        boolean paused = mediaPlayer.getStatus().equals(MediaPlayer.Status.PAUSED);
        if(!paused) {
            mediaPlayer.setRate(value);
            pendingRate = -1;
        } else {
            pendingRate = value;
        }
    }
    
    @Override
    public void logMediaDebugInformation() {
        log.debug("Media debug information");
        log.debug("-----------------------");
        // Returns early when nothing was loaded, because every line below reads from the player
        // and its media.
        if(media == null) {
            log.debug("Media not loaded, no information available. Is the media path still correct?");
            return;
        }
        
        log.debug("Duration: {}", mediaPlayer.getTotalDuration());
        // Tracks are counted by class, so a file with one audio track and one video track logs 1
        // for each count.
        log.debug("Audio Tracks count: {}",
                mediaPlayer.getMedia().getTracks().stream().filter(AudioTrack.class::isInstance).count());
        log.debug("Video Tracks count: {}",
                mediaPlayer.getMedia().getTracks().stream().filter(VideoTrack.class::isInstance).count());
        log.debug("Video dimension: [{},{}]", mediaPlayer.getMedia().getWidth(),
                mediaPlayer.getMedia().getHeight());
    }
    
    @Override
    public ObjectProperty<Path> mediaPathProperty() {
        return mediaPath;
    }
    
    @Override
    public ObjectProperty<PlayerState> stateProperty() {
        return state;
    }
    
    @Override
    public DoubleProperty volumeProperty() {
        // Both properties come from the current JavaFX player, so bindings made before a reload
        // stay attached to the old player.
        return mediaPlayer.volumeProperty();
    }
    
    @Override
    public DoubleProperty rateProperty() {
        return mediaPlayer.rateProperty();
    }
    
    @Override
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
    
    @Override
    public boolean isMediaLoaded() {
        // True once a player with media exists; the player state is not checked.
        return mediaPlayer != null && mediaPlayer.getMedia() != null;
    }
    
    @Override
    public boolean doesInterfaceListenToStatusChanges() {
        return interfaceListensToStatusChangesProperty.getValue();
    }
    
    @Override
    public void setInterfaceListensToStatusChanges(boolean addedTimeListener) {
        // Sets the flag returned by doesInterfaceListenToStatusChanges, which keeps that value
        // until release resets it to false.
        interfaceListensToStatusChangesProperty.set(addedTimeListener);
    }
    
    @Override
    public IntegerProperty maximumVolumeProperty() {
        return maximumVolume;
    }
}
