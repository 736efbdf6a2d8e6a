/*
 * Starts the full Spring application context with the JavaFX toolkit kept running, spies on the
 * licence service and mocks licence validation. It then drives one automatic transcription job
 * from start to finish. The first attempt is refused while validation answers false. The second
 * attempt runs once validation returns true, and the test then waits for the download dialog,
 * answers yes and inspects the transcript that opens. The orchestrator's Mono is blocked on the
 * test thread with a 30-second limit, while window lookups and button presses go through FxThread.
 * DirtiesContext discards this context afterwards, so later test classes do not inherit its loaded
 * transcript.
 */
package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.ProgramStartTest;
import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.Person;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.mvc.player.TestMedia;
import eu.mimerix.easytranscript3.networking.StandInClientsTest;
import eu.mimerix.easytranscript3.networking.license.LicenseInvalidException;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/**
 * The first automatic transcription after the program starts, through the program's own beans against the stand-in
 * server (stubs/server, which must be running): the job as the create screen fills it in, the licence check,
 * creation, upload, the progress over STOMP, the download, and the transcript opened by the program's loader when
 * the user answers yes. Only the licence validation is this test's own, so that the job runs behind the check.
 */
@SpringBootTest(classes = {Main.class, FxThread.KeepToolkitRunning.class})
@DirtiesContext
class AutomaticTranscriptionStandInTest {

    // The class-wide temporary folder holds the transcript location and both persons' media files.
    @TempDir
    static Path dir;

    // The spy keeps the real licence logic but lets the test silence the invalid-licence dialog
    // and verify that it was requested.
    @MockitoSpyBean
    LicenseService licenseService;
    // Unstubbed, the mock's isUserLicenseValid returns Mockito's default of false, which is what
    // makes the first run fail.
    @MockitoBean
    LicenseValidationService licenseValidationService;

    @Autowired
    ApplicationContext context;
    @Autowired
    AutomaticTranscriptService automaticTranscriptService;
    @Autowired
    AutomaticTranscriptCreationOrchestrator orchestrator;
    @Autowired
    MessageService messageService;
    @Autowired
    StatusService statusService;
    @Autowired
    TranscriptService transcriptService;
    @Autowired
    TranscriptTextArea transcriptTextArea;

    @BeforeAll
    static void standInAndFx() throws Exception {
        // Loads the service addresses from application.properties and stops the class with a clear
        // assertion if the server does not answer.
        StandInClientsTest.standInRunning();
        FxThread.start();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        // Copies the list first, because hiding a window removes it from the live list returned by
        // Window.getWindows().
        FxThread.run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
    }

    @Test
    void firstJobAfterTheStartOpensAsTranscript() throws Exception {
        // The main window as the program shows it; it creates the player that measures the media.
        ProgramStartTest.showMainWindow(context);

        // What CreateTranscriptController.getAutomaticTranscriptCreationInfo() fills into the current info.
        AutomaticTranscriptCreationInfo info = automaticTranscriptService.getCurrentInfo();
        // This path is compared with the opened transcript's location at the end.
        info.setTranscriptLocation(dir.resolve("interview.ett"));
        info.setLanguage("de-DE");
        // TestMedia.wav always writes tone.wav, so each file is written into its own subfolder and
        // then moved to a distinct name. The first person gets a start offset of 2000 and the
        // second gets 0.
        Person anna = person("Anna", "Berg", Files.move(TestMedia.wav(Files.createDirectory(dir.resolve("a"))), dir.resolve("anna.wav")), 2000);
        // The second person has no last name, and later the speaker names are expected to be the
        // first name alone for this person and the first and last names joined by a space for the
        // other.
        Person bo = person("Bo", null, Files.move(TestMedia.wav(Files.createDirectory(dir.resolve("b"))), dir.resolve("bo.wav")), 0);
        info.getPersons().addAll(List.of(anna, bo));
        info.setPrivacyPolicyAccepted(true);

        // Without a valid licence no job is created (the licence dialog itself is not shown here).
        doNothing().when(licenseService).showLicenseNotValidDialog();
        // While validation answers false, the flow ends with LicenseInvalidException, and block
        // rethrows it on the test thread.
        assertThatThrownBy(() -> orchestrator.executeCreationFlow(info).block(Duration.ofSeconds(30)))
                .isInstanceOf(LicenseInvalidException.class);
        verify(licenseService).showLicenseNotValidDialog();
        // The still-null UUID shows that no job was created for this info.
        assertThat(info.getUuid()).isNull();

        when(licenseValidationService.isUserLicenseValid()).thenReturn(true);
        // The same info object is reused. The flow returns the new job's UUID and also stores it
        // in the info, which the next assertion checks.
        String uuid = orchestrator.executeCreationFlow(info).block(Duration.ofSeconds(30));
        assertThat(uuid).isNotBlank().isEqualTo(info.getUuid());

        // Upload, progress and download follow from the state machine; then the program asks whether to open it.
        String title = messageService.getLocaleBundle().getString("automaticTranscriptionStatus.successfullyDownloadedTitle");
        // Polls until a Stage with the localized success title shows a button whose text matches
        // ButtonType.YES. Once the await has succeeded, orElseThrow always finds a value.
        Button yes = FxThread.await(() -> Window.getWindows().stream()
                .filter(window -> window instanceof Stage dialog && title.equals(dialog.getTitle()))
                .flatMap(window -> window.getScene().getRoot().lookupAll(".button").stream())
                .map(Button.class::cast)
                .filter(button -> ButtonType.YES.getText().equals(button.getText()))
                .findFirst(), Optional::isPresent).orElseThrow();
        // Firing the button on the FX thread is the answer yes that makes the program open the
        // downloaded transcript.
        FxThread.run(yes::fire);

        // Waits for both the loaded flag and the text, because the text area may fill after the
        // status changes.
        FxThread.await(() -> statusService.isTranscriptLoaded() && transcriptTextArea.getText().contains("bo.wav"));
        Transcript transcript = transcriptService.getCurrentTranscript();
        assertThat(transcript.getTranscriptLocation()).isEqualTo(dir.resolve("interview.ett"));
        // The expected order puts the speaker with start offset 0 before the one with 2000, and
        // each speaker's UUID equals its person's UUID.
        assertThat(transcript.getSpeakers()).extracting(Speaker::getName, Speaker::getUuid)
                .containsExactly(tuple("Bo", UUID.fromString(bo.getUuid())), tuple("Anna Berg", UUID.fromString(anna.getUuid())));
        // The text area is read on the FX thread, where its content is updated.
        String text = FxThread.call(transcriptTextArea::getText);
        // The file size is read from disk, so the expected text follows the generated WAV without
        // a fixed byte count.
        assertThat(text).contains("bo.wav, " + Files.size(dir.resolve("bo.wav")) + " bytes", "anna.wav");
    }

    // Each person gets a random UUID, which the speaker assertions later compare against.
    private static Person person(String firstname, String lastname, Path media, long startOffset) {
        Person person = new Person();
        person.setUuid(UUID.randomUUID().toString());
        person.setFirstname(firstname);
        person.setLastname(lastname);
        person.setMediaPath(media);
        person.getProperties().setStartOffset(startOffset);
        return person;
    }
}
