package eu.mimerix.easytranscript3.mvc.player;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.nio.file.Path;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.layout.Pane;

/**
 * A media player playing the media of a transcript. Times are in milliseconds.
 */
public interface Player {

    /**
     * @return the pane showing the video
     */
    Pane getPlayerPane();

    /**
     * Loads a media file; the state becomes {@link PlayerState#LOADED} once it is ready.
     *
     * @param path the media file
     * @throws FileNotFoundException if the file does not exist
     */
    void loadMedia(Path path) throws FileNotFoundException;

    boolean isVideo();

    /**
     * @return the size of the video
     */
    Dimension getVideoDimension();

    void play();

    void pause();

    void stop();

    /**
     * Frees all resources; the player cannot be used afterwards.
     */
    void release();

    /**
     * Rewind and fast forward take seconds, unlike the millisecond times elsewhere.
     */
    void rewind(long seconds);

    void fastForward(long seconds);

    /**
     * @return the current playback time
     */
    long getTime();

    /**
     * Milliseconds, like getTime.
     */
    void setTime(long ms);

    /**
     * @return the total length of the loaded media
     */
    long getDuration();

    LongProperty durationProperty();

    /**
     * Determines the length of a media file without loading it into this player.
     *
     * @param path the media file
     * @return its length, or 0 if it could not be determined
     */
    long getDurationOf(Path path);

    /**
     * @param value the volume, where 1 is 100%
     */
    void setVolume(double value);

    /**
     * @param value the playback rate, where 1 is normal speed
     */
    void setRate(double value);

    void logMediaDebugInformation();

    ObjectProperty<Path> mediaPathProperty();

    ObjectProperty<PlayerState> stateProperty();

    DoubleProperty volumeProperty();

    DoubleProperty rateProperty();

    /**
     * @return the underlying media player of the implementation
     */
    Object getMediaPlayer();

    boolean isMediaLoaded();

    /**
     * @return {@code true} if the interface has already added its listeners to this player
     */
    boolean doesInterfaceListenToStatusChanges();

    void setInterfaceListensToStatusChanges(boolean addedTimeListener);

    /**
     * @return the maximum volume in percent
     */
    IntegerProperty maximumVolumeProperty();

    /**
     * @return {@code true} if loaded media can be played and its time read
     */
    default boolean isPlayerReady() {
        PlayerState state = stateProperty().get();
        // Any other state, or no state at all, counts as not ready.
        return state == PlayerState.LOADED || state == PlayerState.PLAYING
                || state == PlayerState.PAUSED || state == PlayerState.STOPPED;
    }
}
