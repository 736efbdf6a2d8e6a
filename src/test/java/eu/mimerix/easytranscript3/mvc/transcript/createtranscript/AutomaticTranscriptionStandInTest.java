package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.Person;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.networking.StandInClientsTest;
import eu.mimerix.easytranscript3.networking.automatictranscription.config.HttpClientConfig;
import eu.mimerix.easytranscript3.networking.automatictranscription.config.STTStateMachineConfig;
import eu.mimerix.easytranscript3.networking.automatictranscription.listener.STTStateListener;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTEvent;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDeletionService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDialogService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTDownloadService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTStatusService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTUploadService;
import eu.mimerix.easytranscript3.networking.automatictranscription.service.STTWebSocketService;
import eu.mimerix.easytranscript3.networking.license.LicenseInvalidException;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.networking.notice.NoticeService;
import eu.mimerix.easytranscript3.service.AlertService;
import eu.mimerix.easytranscript3.service.AutomaticTranscriptService;
import eu.mimerix.easytranscript3.service.EncryptionService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.zip.ZipFile;

import javafx.scene.control.ButtonType;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.statemachine.StateMachine;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

import tools.jackson.databind.json.JsonMapper;

/**
 * An automatic transcription through the program's own services against the stand-in server
 * (stubs/server, which must be running): the licence check first, then creation, upload, the
 * progress over STOMP, the download and the removal of the job. The licence is made valid by this
 * test alone, through its own licence validation mock.
 */
class AutomaticTranscriptionStandInTest {

    @TempDir
    Path dir;

    private final LicenseService licenseService = mock(LicenseService.class);
    private final LicenseValidationService licenseValidation = mock(LicenseValidationService.class);
    private final STTDialogService sttDialogs = mock(STTDialogService.class);
    private final AutomaticTranscriptService automaticTranscripts = mock(AutomaticTranscriptService.class);
    private final AlertService alerts = mock(AlertService.class);

    @BeforeAll
    static void standInRunning() throws Exception {
        StandInClientsTest.standInRunning();
    }

    @Test
    @SuppressWarnings("unchecked")
    void transcriptionRunsBehindTheLicenceCheck() throws Exception {
        String url = StandInClientsTest.APP.getProperty("easytranscript.license-server-url");
        StateMachine<STTState, STTEvent> machine = STTStateMachineConfig.buildStateMachine();
        STTStatusService status = new STTStatusService(machine) {
            @Override
            protected void runOnFxThread(Runnable r) {
                r.run();
            }
        };
        String device = "device-" + UUID.randomUUID();
        CredentialsService credentials = new CredentialsService(mock(EncryptionService.class)) {
            @Override
            public String getDeviceId() {
                return device;
            }

            @Override
            public synchronized Pair<String, String> getLicenseCredentials() {
                return null;
            }
        };
        HttpClientConfig httpClientConfig = new HttpClientConfig();
        ReflectionTestUtils.setField(httpClientConfig, "licenseServerUrl", url);
        ReflectionTestUtils.setField(httpClientConfig, "connectTimeoutMs", 15000);
        ReflectionTestUtils.setField(httpClientConfig, "idleTimeoutMs", 120000);
        WebClient sttWebClient = httpClientConfig.sttWebClient();
        ExceptionAlert exceptionAlert = mock(ExceptionAlert.class);

        ObjectProvider<STTService> sttServiceProvider = mock(ObjectProvider.class);
        STTDeletionService deletion = new STTDeletionService(status, sttWebClient, credentials);
        STTUploadService upload = new STTUploadService(sttDialogs, status, deletion, sttWebClient, credentials, alerts,
                automaticTranscripts, exceptionAlert);
        STTDownloadService download = new STTDownloadService(status, sttWebClient, sttDialogs, deletion, credentials, alerts,
                automaticTranscripts, exceptionAlert) {
            @Override
            protected Path getTempDirectory() {
                return dir;
            }
        };
        STTWebSocketService webSocket = new STTWebSocketService(status, credentials, alerts, automaticTranscripts,
                mock(DialogService.class), mock(MessageService.class), sttServiceProvider);
        webSocket.setLicenseServerUrl(url);
        STTStateListener listener = new STTStateListener(status, upload, webSocket, download, sttDialogs, automaticTranscripts,
                mock(ObjectProvider.class));
        STTService stt = new STTService(webSocket, upload, download, status, sttWebClient, status, machine, listener,
                licenseService, credentials, alerts);
        when(sttServiceProvider.getObject()).thenReturn(stt);
        machine.addStateListener(listener);
        JobCreationService jobs = new JobCreationService(stt, status, deletion, sttDialogs, licenseService, mock(StatusService.class),
                licenseValidation, mock(MessageService.class), alerts, mock(DialogService.class), mock(NoticeService.class));
        when(sttDialogs.showSuccessfulDownloadDialog()).thenReturn(Mono.just(ButtonType.NO));

        AutomaticTranscriptCreationInfo info = new AutomaticTranscriptCreationInfo();
        info.setUsedETVersion(Version.of(3, 5, 0));
        info.setLanguage("de-DE");
        info.setTranscriptLocation(dir.resolve("interview.ett"));
        Person anna = person("Anna Berg", Files.write(dir.resolve("anna.mp3"), new byte[32_000]), 2000);
        Person bo = person("Bo", Files.write(dir.resolve("bo.wav"), new byte[8_000]), 0);
        info.getPersons().addAll(anna, bo);
        when(automaticTranscripts.getCurrentInfo()).thenReturn(info);

        // Without a valid licence nothing is asked of the server.
        when(licenseValidation.isUserLicenseValid()).thenReturn(false);
        assertThat(jobs.canCreateAutomaticTranscript(info, 40_000).map(checks -> "checked")
                .onErrorResume(LicenseInvalidException.class, e -> Mono.just("refused")).block()).isEqualTo("refused");
        verify(licenseService).showLicenseNotValidDialog();

        when(licenseValidation.isUserLicenseValid()).thenReturn(true);
        Tuple2<Boolean, Boolean> checks = jobs.canCreateAutomaticTranscript(info, 40_000).block(Duration.ofSeconds(10));
        assertThat(checks.getT1()).as("too big").isFalse();
        assertThat(checks.getT2()).as("a job already running").isFalse();

        String uuid = jobs.createAutomaticTranscriptionJob(info).block(Duration.ofSeconds(10));
        assertThat(info.getUuid()).isEqualTo(uuid).isNotBlank();

        // Upload, STOMP progress and download follow from the state machine; the end asks whether to open the transcript.
        verify(sttDialogs, timeout(30_000)).showSuccessfulDownloadDialog();
        Path transcript = info.getTranscriptLocation();
        assertThat(transcript).isEqualTo(dir.resolve("interview.ett"));
        try (ZipFile ett = new ZipFile(transcript.toFile())) {
            Transcript properties = JsonMapper.builder().build()
                    .readValue(ett.getInputStream(ett.getEntry("properties.json")), Transcript.class);
            assertThat(properties.getSpeakers()).extracting(Speaker::getName, Speaker::getUuid)
                    .containsExactly(tuple("Bo", UUID.fromString(bo.getUuid())),
                            tuple("Anna Berg", UUID.fromString(anna.getUuid())));
            assertThat(properties.getAutomaticTranscription().asrEngine()).isEqualTo("stand-in");
            String document = new String(ett.getInputStream(ett.getEntry("document.xml")).readAllBytes());
            // Anna's 32 kB give 2 s from her offset at 2 s.
            assertThat(document).contains("anna.mp3, 32000 bytes").contains("<Timestamp ms=\"2000\"/>", "<Timestamp ms=\"4000\"/>");
        }
        // The finished job is removed from the server after the download.
        for (int i = 0; i < 50 && stt.getJobStatus().block().getBody() != null; i++) {
            Thread.sleep(100);
        }
        assertThat(stt.getJobStatus().block().getBody()).isNull();
        verify(alerts, never()).showServerError();
    }

    private static Person person(String name, Path media, long startOffset) {
        Person person = new Person();
        person.setUuid(UUID.randomUUID().toString());
        person.setFirstname(name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name);
        person.setLastname(name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : null);
        person.setMediaPath(media);
        person.getProperties().setStartOffset(startOffset);
        return person;
    }
}
