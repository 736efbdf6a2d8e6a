/*
 * Tests how PlayerService swaps, drives and loads media into the player that Main holds
 * statically. Each test gets a mocked Player installed in setUp and removed in tearDown, and a
 * real StatusService. Once listenForMediaReload has registered, the transcript-loaded and
 * media-needs-reload flags of that StatusService start media loading. Configuration is mocked with
 * a winding interval of 4 and an empty VLC path. Loads are triggered by setting status flags on
 * the JavaFX thread, and results are read from the player's recorded calls and from the dialogs
 * DialogService returns by title.
 */
package eu.mimerix.easytranscript3.mvc.player;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.player.fx.FXPlayer;
import eu.mimerix.easytranscript3.mvc.player.vlcj.VLCJPlayer;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.FileNotFoundException;
import java.nio.file.Path;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.media.MediaException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEventPublisher;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class PlayerServiceTest {

    MessageService messageService = mock(MessageService.class);
    DialogService dialogService = mock(DialogService.class);
    ConfigurationService configurationService = mock(ConfigurationService.class);
    Configuration configuration = mock(Configuration.class);
    /**
     * A real StatusService is used because the tests drive loading through its flags.
     */
    StatusService statusService = new StatusService();
    TranscriptService transcriptService = mock(TranscriptService.class);
    ApplicationEventPublisher eventPublisher = mock(ApplicationEventPublisher.class);
    PlayerService service = new PlayerService(messageService, dialogService, configurationService, statusService,
            transcriptService, eventPublisher);
    /**
     * Installed as Main's player before each test.
     */
    Player player = mock(Player.class);

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    @BeforeEach
    void setUp() {
        when(messageService.getLocaleBundle()).thenReturn(TestMedia.bundle());
        when(configurationService.getConfiguration()).thenReturn(configuration);
        when(configuration.getVlcPath()).thenReturn("");
        when(configuration.getWindingInterval()).thenReturn(4);
        // thenReturn holds one property instance starting at LOADED, so every stateProperty() call
        // sees it, and a test's set(...) changes the state the service reads.
        when(player.stateProperty()).thenReturn(new SimpleObjectProperty<>(PlayerState.LOADED));
        // Order per test: prepare the status service, register the reload listener, then install
        // the player.
        statusService.setup();
        service.listenForMediaReload();
        Main.setPlayer(player);
    }

    @AfterEach
    void tearDown() {
        // Main keeps the player statically, so resetting it keeps one test's player from reaching
        // the next.
        Main.setPlayer(null);
    }

    @Test
    void createsTheChosenPlayerInPlaceOfTheOldOne() {
        // The first switch creates a VLCJPlayer; it must release the player it replaces and
        // publish a PlayerChangedEvent, matched by equals, carrying the new player.
        when(configuration.isUseVLCPlayer()).thenReturn(true);
        service.createPlayer();
        Player vlc = Main.getPlayer();

        assertThat(vlc).isInstanceOf(VLCJPlayer.class);
        verify(player).release();
        verify(eventPublisher).publishEvent(new PlayerChangedEvent(vlc));

        when(configuration.isUseVLCPlayer()).thenReturn(false);
        service.createPlayer();

        assertThat(Main.getPlayer()).isInstanceOf(FXPlayer.class);
        // Switching back must release the VLC player, seen as its state becoming RELEASED; the new
        // FX player is released at the end of the test.
        assertThat(vlc.stateProperty().get()).isEqualTo(PlayerState.RELEASED);
        Main.getPlayer().release();
    }

    @Test
    void pausingRewindsByTheWindingInterval() {
        // With auto rewind on, playPause while PLAYING pauses and then rewinds by the interval of
        // 4 from setUp, without playing.
        when(configuration.isAutoRewindAfterPause()).thenReturn(true);
        player.stateProperty().set(PlayerState.PLAYING);

        service.playPause();

        verify(player).pause();
        verify(player).rewind(4);
        verify(player, never()).play();
    }

    @Test
    void playsWhenNotPlaying() {
        // PAUSED is not PLAYING, so playPause plays; auto rewind is unstubbed and so false, hence
        // no rewind.
        player.stateProperty().set(PlayerState.PAUSED);

        service.playPause();

        verify(player).play();
        verify(player, never()).rewind(anyLong());
    }

    @Test
    void loadsTheUnzippedMediaOfALoadedTranscriptAndJumpsToTheSavedTime() throws Exception {
        Transcript transcript = transcriptWithMedia();
        when(configuration.isUseSavedLastPlayerTime()).thenReturn(true);
        when(transcript.getLastPlayerTime()).thenReturn(1234L);

        // Setting both flags on the FX thread fires the reload listener.
        FxThread.run(() -> {
            statusService.setMediaNeedsReload(true);
            statusService.setTranscriptLoaded(true);
        });

        // The media path is the temporary location /tmp/unzipped resolved with media.wav, both
        // from transcriptWithMedia.
        verify(player).loadMedia(Path.of("/tmp/unzipped/media.wav"));
        verify(player).setTime(1234L);
        verify(transcript).setAlreadyJumpedToLastPlayerTime(true);
        // A successful load clears the reload flag.
        assertThat(statusService.isMediaNeedsReload()).isFalse();
    }

    @Test
    void windsOnlyWithLoadedMedia() {
        // isMediaLoaded is unstubbed and so false, so nothing winds. Once it returns true,
        // changeTime(false) rewinds by 4.
        service.changeTime(true);
        verify(player, never()).fastForward(anyLong());

        when(player.isMediaLoaded()).thenReturn(true);
        service.changeTime(false);
        verify(player).rewind(4);
    }

    @Test
    void showsWhyTheMediaCannotBeLoaded() throws Exception {
        transcriptWithMedia();
        ETDialog missing = mock(ETDialog.class);
        when(dialogService.get("Media file not found")).thenReturn(missing);
        ETDialog cannotPlay = mock(ETDialog.class);
        when(dialogService.get("Cannot play")).thenReturn(cannotPlay);
        // MediaException has no public constructor for this, so reflection builds one of type
        // UNKNOWN.
        var constructor = MediaException.class.getDeclaredConstructor(MediaException.Type.class, String.class);
        constructor.setAccessible(true);
        // The first loadMedia call throws FileNotFoundException and the second throws the
        // MediaException, one for each reload trigger below.
        doThrow(new FileNotFoundException())
                .doThrow(constructor.newInstance(MediaException.Type.UNKNOWN, "Could not create player!"))
                .when(player).loadMedia(any());

        // The first trigger fails with the missing file and must show the "Media file not found"
        // dialog.
        FxThread.run(() -> {
            statusService.setTranscriptLoaded(true);
            statusService.setMediaNeedsReload(true);
        });
        verify(missing).showAndWait();
        // The JavaFX player cannot play every file.
        FxThread.run(() -> {
            // Setting the flag to false and then true changes it again, so a second load runs,
            // hits the MediaException and must show the "Cannot play" dialog.
            statusService.setMediaNeedsReload(false);
            statusService.setMediaNeedsReload(true);
        });
        verify(cannotPlay).showAndWait();
        // Neither failed load jumps to a saved player time.
        verify(player, never()).setTime(anyLong());
    }

    /**
     * The mocked transcript is returned so a test can stub more on it; its media lives under the
     * temporary location for unzip id u1.
     */
    private Transcript transcriptWithMedia() {
        Transcript transcript = mock(Transcript.class);
        when(transcriptService.getCurrentTranscript()).thenReturn(transcript);
        when(transcript.getMediaLocation()).thenReturn(Path.of("media.wav"));
        when(transcript.getUnzipUuid()).thenReturn("u1");
        when(transcriptService.getTemporaryTranscriptLocation("u1")).thenReturn(Path.of("/tmp/unzipped"));
        return transcript;
    }
}
