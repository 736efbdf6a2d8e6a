package eu.mimerix.easytranscript3.mvc.player;

import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.mvc.player.fx.FXPlayer;
import eu.mimerix.easytranscript3.mvc.player.vlcj.VLCJPlayer;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationEventPublisher;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Each player loads a WAV, reports its duration, plays and seeks. The JavaFX player goes first,
 * before libvlc shares the process's audio output.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class PlayersTest {

    @TempDir
    static Path dir;
    static Path wav;
    static final int SECONDS = 120;
    static MessageService messageService = mock(MessageService.class);

    @BeforeAll
    static void setUp() throws Exception {
        FxThread.start();
        wav = TestMedia.wav(dir, SECONDS);
        // Must run before any player opens audio, so it runs once before all tests.
        TestMedia.useNullAudioWithoutSoundCard(dir);
        when(messageService.getLocaleBundle()).thenReturn(TestMedia.bundle());
    }

    @Test
    void fxPlayerLoadsPlaysAndSeeks() throws Exception {
        FXPlayer player = new FXPlayer(messageService, mock(DialogService.class), mock(ApplicationEventPublisher.class));
        try {
            checkPlayback(player);
        } finally {
            // Read on the FX thread right after release: a late status event of the stopped media may follow it.
            assertThat(FxThread.call(() -> {
                player.release();
                return player.stateProperty().get();
            })).isEqualTo(PlayerState.RELEASED);
        }
    }

    @Test
    void fxPlayerHandsOnThePlayerThatReplacesItAfterAHalt() throws Exception {
        ApplicationEventPublisher eventPublisher = mock(ApplicationEventPublisher.class);
        DialogService dialogService = mock(DialogService.class);
        when(dialogService.get("Cannot play")).thenReturn(mock(ETDialog.class));
        FXPlayer player = new FXPlayer(messageService, dialogService, eventPublisher);
        // Main holds the player so that its replacement can be seen through Main.getPlayer().
        Main.setPlayer(player);
        // Text content under an mp3 name, which the JavaFX player cannot play. The "Cannot play"
        // dialog is mocked so showing it does not block.
        Path notMedia = Files.writeString(dir.resolve("notes.mp3"), "not a media file");

        FxThread.call(() -> {
            player.loadMedia(notMedia);
            return null;
        });

        // The replacement happens asynchronously, so wait until Main points to another player.
        FxThread.await(() -> Main.getPlayer() != player);
        verify(eventPublisher).publishEvent(new PlayerChangedEvent(Main.getPlayer()));
        // Clears Main so the following tests start without a player.
        Main.getPlayer().release();
        Main.setPlayer(null);
    }

    @Test
    void vlcjPlayerLoadsPlaysAndSeeks() throws Exception {
        ConfigurationService configurationService = mock(ConfigurationService.class);
        Configuration configuration = mock(Configuration.class);
        when(configurationService.getConfiguration()).thenReturn(configuration);
        when(configuration.getVlcPath()).thenReturn("");
        VLCJPlayer player = new VLCJPlayer(messageService, configurationService, mock(DialogService.class));
        checkPlayback(player);
        // Not released: the player checks its media 10 s after loading, which needs a live player.
        FxThread.run(player::stop);
        assertThat(player.stateProperty().get()).isEqualTo(PlayerState.STOPPED);
    }

    private void checkPlayback(Player player) throws Exception {
        // The duration is read from the file without loading it: 120 s is 120000 ms, within 100
        // ms.
        assertThat(player.getDurationOf(wav)).isCloseTo(SECONDS * 1000L, within(100L));

        FxThread.call(() -> {
            player.loadMedia(wav);
            return null;
        });
        // Loading is asynchronous; the duration may still be 0 when the state is already LOADED.
        FxThread.await(() -> player.stateProperty().get() == PlayerState.LOADED && player.getDuration() > 0);
        assertThat(player.getDuration()).isCloseTo(SECONDS * 1000L, within(100L));
        assertThat(player.isMediaLoaded()).isTrue();
        assertThat(player.isVideo()).isFalse();

        // The listener may add states on another thread than the one awaiting them.
        List<PlayerState> states = new CopyOnWriteArrayList<>();
        // Paused as soon as it plays: on the null audio device the JavaFX player may reach the end of the media
        // before a pause sent from here.
        player.stateProperty().addListener((observable, oldValue, newValue) -> {
            states.add(newValue);
            if (newValue == PlayerState.PLAYING) {
                player.pause();
            }
        });
        FxThread.run(player::play);
        // The state must have passed PLAYING and now be PAUSED.
        FxThread.await(() -> states, seen -> seen.contains(PlayerState.PLAYING) && player.stateProperty().get() == PlayerState.PAUSED);
        // Asked again until it holds: VLC ignores a seek while the media it has just started is not seekable yet.
        FxThread.await(() -> {
            player.setTime(1200);
            return player.getTime();
        }, time -> Math.abs(time - 1200) < 100);
    }
}
