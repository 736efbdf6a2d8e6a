package eu.mimerix.easytranscript3.mvc.player;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.player.fx.FXPlayer;
import eu.mimerix.easytranscript3.mvc.player.vlcj.VLCJPlayer;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.media.MediaException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Creates the player chosen in the settings, loads the media of the current transcript into it
 * and runs the player commands of the player bar.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class PlayerService {

    /** Formats a playback time given as an instant after the epoch, e.g. 3723000 ms as 01:02:03. */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC);

    private final MessageService messageService;
    private final DialogService dialogService;
    private final ConfigurationService configurationService;
    private final StatusService statusService;
    private final TranscriptService transcriptService;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Media is (re)loaded once a transcript is loaded and its media is marked for reload, e.g.
     * after opening a transcript, changing its media file or changing the player.
     */
    @PostConstruct
    void listenForMediaReload() {
        // Whichever of the two conditions becomes true last triggers the load, since both are
        // checked there.
        statusService.mediaNeedsReloadProperty().addListener((observable, oldValue, newValue) -> reloadMediaIfNeeded());
        statusService.transcriptLoadedProperty().addListener((observable, oldValue, newValue) -> reloadMediaIfNeeded());
    }

    /**
     * Releases the current player, creates the one the settings choose, sets it on {@link Main}
     * and publishes a {@link PlayerChangedEvent}. Falls back to the JavaFX player if VLC is not
     * found.
     */
    public void createPlayer() {
        // The old player cannot be used after release; holders of it must take the new one from
        // the PlayerChangedEvent.
        if (Main.getPlayer() != null) {
            Main.getPlayer().release();
        }
        Player player = null;
        if (configurationService.getConfiguration().isUseVLCPlayer()) {
            // Only a NullPointerException from the VLC player counts as VLC being missing; other
            // exceptions propagate.
            try {
                player = new VLCJPlayer(messageService, configurationService, dialogService);
            } catch (NullPointerException e) {
                log.warn("VLC player is not available, using the JavaFX player.", e);
            }
        }
        if (player == null) {
            player = new FXPlayer(messageService, dialogService, eventPublisher);
        }
        Main.setPlayer(player);
        log.info("Created player {}", player.getClass().getSimpleName());
        eventPublisher.publishEvent(new PlayerChangedEvent(player));
    }

    /**
     * @return the format of playback times shown to the user
     */
    public DateTimeFormatter getTimeFormat() {
        return TIME_FORMAT;
    }

    /**
     * Pauses a playing player, rewinding by the winding interval if auto rewind is on, and plays
     * otherwise.
     */
    public void playPause() {
        Player player = Main.getPlayer();
        Configuration conf = configurationService.getConfiguration();
        // A player must have been created before this is called.
        if (player.stateProperty().get() == PlayerState.PLAYING) {
            player.pause();
            if (conf.isAutoRewindAfterPause()) {
                // The rewind follows the pause, so playback resumes the winding interval in
                // seconds earlier.
                player.rewind(conf.getWindingInterval());
            }
        } else {
            player.play();
        }
    }

    /**
     * Moves the playback time by the winding interval; does nothing while no media is loaded, e.g.
     * after the JavaFX player failed to load it.
     *
     * @param forward {@code true} to fast forward, {@code false} to rewind
     */
    public void changeTime(boolean forward) {
        if (!Main.getPlayer().isMediaLoaded()) {
            return;
        }
        // The interval is in seconds, as rewind and fastForward expect.
        int seconds = configurationService.getConfiguration().getWindingInterval();
        if (forward) {
            Main.getPlayer().fastForward(seconds);
        } else {
            Main.getPlayer().rewind(seconds);
        }
    }

    private void reloadMediaIfNeeded() {
        // The status may change on other threads; the check is repeated on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::reloadMediaIfNeeded);
            return;
        }
        Player player = Main.getPlayer();
        if (player == null || !statusService.isMediaNeedsReload() || !statusService.isTranscriptLoaded()) {
            return;
        }
        // Cleared before loading, so a failed load or a transcript without media is not retried
        // until the media is marked again. Clearing it fires the listener once more, which then
        // returns early.
        statusService.setMediaNeedsReload(false);
        Transcript transcript = transcriptService.getCurrentTranscript();
        if (transcript == null || transcript.getMediaLocation() == null) {
            return;
        }
        Path media = transcript.getMediaLocation();
        // A relative media path is taken relative to the transcript's temporary unzip directory.
        if (!media.isAbsolute()) {
            // E.g. a media path of media.mp3 resolves to media.mp3 inside that directory.
            media = transcriptService.getTemporaryTranscriptLocation(transcript.getUnzipUuid()).resolve(media);
        }
        try {
            player.loadMedia(media);
        } catch (FileNotFoundException e) {
            log.warn("Could not load media {}", media, e);
            dialogService.get(messageService.getLocaleBundle().getString("problems.mediaFileNotFound")).showAndWait();
            // After a failed load there is no jump to the saved time.
            return;
        } catch (MediaException e) {
            // The JavaFX player cannot play every file on every system; the user is told instead.
            log.warn("The JavaFX player cannot play media {}", media, e);
            dialogService.get(messageService.getLocaleBundle().getString("problems.FXnotSupported")).showAndWait();
            return;
        }
        jumpToLastPlayerTime(player, transcript);
    }

    /**
     * Once the media is loaded, moves to the time the transcript was saved at, if the settings ask
     * for it; only once per opened transcript.
     */
    private void jumpToLastPlayerTime(Player player, Transcript transcript) {
        if (!configurationService.getConfiguration().isUseSavedLastPlayerTime()
                || transcript.isAlreadyJumpedToLastPlayerTime()) {
            return;
        }
        Runnable jump = () -> {
            player.setTime(transcript.getLastPlayerTime());
            transcript.setAlreadyJumpedToLastPlayerTime(true);
        };
        // Already loaded: jump now, as the listener would never see a change to LOADED.
        if (player.stateProperty().get() == PlayerState.LOADED) {
            jump.run();
            return;
        }
        player.stateProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends PlayerState> observable, PlayerState oldValue,
                                PlayerState newValue) {
                if (newValue == PlayerState.LOADED) {
                    // Removed on the first LOADED, so later loads into this player do not jump
                    // again; until then it stays registered.
                    observable.removeListener(this);
                    jump.run();
                }
            }
        });
    }
}
