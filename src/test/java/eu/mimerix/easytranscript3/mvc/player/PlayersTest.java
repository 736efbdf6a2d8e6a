package eu.mimerix.easytranscript3.mvc.player;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.mvc.player.fx.FXPlayer;
import eu.mimerix.easytranscript3.mvc.player.vlcj.VLCJPlayer;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static eu.mimerix.easytranscript3.mvc.player.TestMedia.await;
import static eu.mimerix.easytranscript3.mvc.player.TestMedia.onFx;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Each player loads a 2 s WAV, reports its duration, plays and seeks. The JavaFX player goes first,
 * before libvlc shares the process's audio output.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class PlayersTest {

    @TempDir
    static Path dir;
    static Path wav;
    static MessageService messageService = mock(MessageService.class);

    @BeforeAll
    static void setUp() throws Exception {
        TestMedia.startFx();
        wav = TestMedia.wav(dir);
        TestMedia.useNullAudioWithoutSoundCard(dir);
        when(messageService.getLocaleBundle()).thenReturn(TestMedia.bundle());
    }

    @Test
    void fxPlayerLoadsPlaysAndSeeks() throws Exception {
        FXPlayer player = new FXPlayer(messageService, mock(DialogService.class));
        try {
            checkPlayback(player);
        } finally {
            // Read on the FX thread right after release: a late status event of the stopped media may follow it.
            assertThat(onFx(() -> {
                player.release();
                return player.stateProperty().get();
            })).isEqualTo(PlayerState.RELEASED);
        }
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
        onFx(() -> {
            player.stop();
            return null;
        });
        assertThat(player.stateProperty().get()).isEqualTo(PlayerState.STOPPED);
    }

    private void checkPlayback(Player player) throws Exception {
        assertThat(player.getDurationOf(wav)).isCloseTo(2000L, within(100L));

        onFx(() -> {
            player.loadMedia(wav);
            return null;
        });
        assertThat(await(() -> player.stateProperty().get() == PlayerState.LOADED && player.getDuration() > 0)).isTrue();
        assertThat(player.getDuration()).isCloseTo(2000L, within(100L));
        assertThat(player.isMediaLoaded()).isTrue();
        assertThat(player.isVideo()).isFalse();

        List<PlayerState> states = new CopyOnWriteArrayList<>();
        player.stateProperty().addListener((observable, oldValue, newValue) -> states.add(newValue));
        onFx(() -> {
            player.play();
            return null;
        });
        assertThat(await(() -> states.contains(PlayerState.PLAYING))).isTrue();

        onFx(() -> {
            player.pause();
            return null;
        });
        assertThat(await(() -> player.stateProperty().get() == PlayerState.PAUSED)).isTrue();
        onFx(() -> {
            player.setTime(1200);
            return null;
        });
        assertThat(await(() -> Math.abs(player.getTime() - 1200) < 100)).isTrue();
    }
}
