package eu.mimerix.easytranscript3.mvc.player;

/**
 * The lifecycle state of a {@link Player}.
 */
public enum PlayerState {
    /** The player was created but is not set up yet. */
    NOT_INITIALIZED,
    /** The player is set up; no media is loaded. */
    INITIALIZED,
    /** Media is loaded and ready to play. */
    LOADED,
    /**
     * Media is being played.
     */
    PLAYING,
    /**
     * Playback is halted at the current position.
     */
    PAUSED,
    /** Playback stopped, e.g. by the user or at the end of the media. */
    STOPPED,
    /** The media could not be played. */
    ERROR,
    /** The player freed its resources and cannot be used anymore. */
    RELEASED
}
