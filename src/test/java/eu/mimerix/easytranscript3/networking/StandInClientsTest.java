/*
 * Builds each networking client directly, using mocks for everything except the WebClient and the
 * JSON mapper. Each client is pointed at the URL read from application.properties through
 * ReflectionTestUtils or a setter. The tests then check what each client does against a running
 * server: a visible notice, an announced version-support level, an update result per channel, a
 * stored support log, and two licence refusals with their reasons. standInRunning loads the
 * properties, asserts that the server is reachable and starts the FX toolkit. It is public and
 * static so that other test classes can call it first.
 */
package eu.mimerix.easytranscript3.networking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.CredentialsService;
import eu.mimerix.easytranscript3.commons.LogUploadService;
import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.types.Channel;
import eu.mimerix.easytranscript3.mvc.updater.UpdateCheckResult;
import eu.mimerix.easytranscript3.mvc.updater.UpdaterController;
import eu.mimerix.easytranscript3.mvc.updater.UpdaterService;
import eu.mimerix.easytranscript3.networking.license.model.AuthErrorReason;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.networking.notice.NoticeService;
import eu.mimerix.easytranscript3.networking.notice.model.NoticeStatus;
import eu.mimerix.easytranscript3.networking.versionsupport.ClientOutdatedFilter;
import eu.mimerix.easytranscript3.networking.versionsupport.VersionSupportService;
import eu.mimerix.easytranscript3.networking.versionsupport.model.VersionSupportStatus;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.EncryptionService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

import tools.jackson.databind.json.JsonMapper;

/**
 * The program's own clients against the stand-in server (stubs/server), reached at the addresses
 * application.properties gives: each acts on what the stand-in serves, and on the licence refusal.
 * The stand-in must be running.
 */
public class StandInClientsTest {

    /** The program's own settings: the addresses it reaches the services at. */
    public static final Properties APP = new Properties();

    /**
     * JUnit creates a new instance for each test method, so each test's version stub stays its
     * own.
     */
    private final ConfigurationService configuration = mock(ConfigurationService.class);

    @BeforeAll
    public static void standInRunning() throws Exception {
        // APP is static, so every call loads the same file again and overwrites the same keys.
        try (InputStream in = StandInClientsTest.class.getResourceAsStream("/application.properties")) {
            APP.load(in);
        }
        // Failing here stops the class with one message, instead of every test running into its
        // own timeout.
        assertThat(reachable()).as("stand-in server not running: start it with mvn -f stubs/server/pom.xml spring-boot:run").isTrue();
        FxThread.start();
    }

    /**
     * Sends one GET to the notice URL and returns true only on status 200. A connection failure
     * shows up as IOException and gives false, while an InterruptedException propagates.
     */
    static boolean reachable() throws InterruptedException {
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(APP.getProperty("easytranscript.notice.url"))).build();
            return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void noticeOfTheServerIsShown() throws Exception {
        NoticeService notices = new NoticeService(WebClient.builder(), JsonMapper.builder().build(), mock(MessageService.class));
        // The notice URL and a 3000 ms timeout are written straight into the service's fields
        // before refresh is called.
        ReflectionTestUtils.setField(notices, "noticeUrl", APP.getProperty("easytranscript.notice.url"));
        ReflectionTestUtils.setField(notices, "timeoutMs", 3000L);

        notices.refresh();

        // The status is polled, because refresh returns before the notice has arrived.
        FxThread.await(notices::getStatus, NoticeStatus::visible);
    }

    @Test
    void versionSupportAnnouncesTheStandInsUpcomingMinimum() throws Exception {
        // 3.4.0 is reported as the program's own version, and the expected ANNOUNCED level is the
        // answer for that version.
        when(configuration.getVersion()).thenReturn(Version.of(3, 4, 0));
        VersionSupportService versionSupport = new VersionSupportService(WebClient.builder(), JsonMapper.builder().build(),
                configuration, mock(MessageService.class));
        ReflectionTestUtils.setField(versionSupport, "url", APP.getProperty("easytranscript.version-support.url"));
        ReflectionTestUtils.setField(versionSupport, "timeoutMs", 3000L);
        // Nothing of the test is remembered in the user's preferences, and no transition is timed.
        ReflectionTestUtils.setField(versionSupport, "preferences", (Supplier<Preferences>) () -> mock(Preferences.class));
        // A delay that never completes means any timed step after a delay never runs while the
        // test is going.
        ReflectionTestUtils.setField(versionSupport, "delay", (Function<?, ?>) wait -> Mono.never());

        versionSupport.refresh();

        FxThread.await(versionSupport::currentStatus, status -> status.level() == VersionSupportStatus.Level.ANNOUNCED);
    }

    @Test
    void updateCheckReadsTheLatestVersionOfEachChannel() {
        // Every collaborator except the WebClient builder, the executor and the configuration is a
        // mock, so only the check itself talks to the server.
        UpdaterService updater = new UpdaterService(mock(UpdaterController.class), Executors.newSingleThreadExecutor(),
                WebClient.builder(), configuration, mock(MessageService.class), mock(DialogService.class), mock(GuiStateService.class));
        updater.setBaseUrl(APP.getProperty("easytranscript.updater.base-url"));
        // setup runs after setBaseUrl, so the client it prepares uses the server's base URL.
        updater.setup();

        // For 3.5.0 the call with false is up to date, while the call with true reports an
        // available update on the BETA channel.
        assertThat(updater.check(Version.of(3, 5, 0), false)).isEqualTo(UpdateCheckResult.upToDate());
        assertThat(updater.check(Version.of(3, 5, 0), true)).extracting(UpdateCheckResult::status, UpdateCheckResult::channel)
                .containsExactly(UpdateCheckResult.Status.UPDATE_AVAILABLE, Channel.BETA);
    }

    @Test
    void supportRequestLogIsStoredByTheStandIn(@TempDir Path logs) throws Exception {
        String content = "log line " + UUID.randomUUID();
        Files.writeString(logs.resolve("easytranscript.log"), content);
        // The anonymous subclass only redirects the log folder to the temporary folder, which
        // holds one log file with a random line.
        LogUploadService uploader = new LogUploadService() {
            @Override
            protected Path getLogFolder() {
                return logs;
            }
        };
        ReflectionTestUtils.setField(uploader, "logUploaderUrl", APP.getProperty("easytranscript.loguploader-url"));
        // init runs after the upload URL is set.
        uploader.init();

        uploader.uploadSupportRequest("anna@example.org", "It hangs.");

        // Where the stand-in keeps uploads: <java.io.tmpdir>/easytranscript-standin/logs/<one folder per upload>.
        Path stored;
        // The matching folder is found by its unique log content, so folders left by earlier
        // uploads do not match.
        try (Stream<Path> folders = Files.list(Path.of(System.getProperty("java.io.tmpdir"), "easytranscript-standin", "logs"))) {
            // readOrNull gives null for folders without the log file, and content.equals(null) is
            // false, so those folders are skipped.
            stored = folders.filter(folder -> content.equals(readOrNull(folder.resolve("easytranscript.log")))).findFirst().orElseThrow();
        }
        Properties submission = new Properties();
        try (Reader in = Files.newBufferedReader(stored.resolve("submission.properties"))) {
            submission.load(in);
        }
        assertThat(submission).containsEntry("type", "SUPPORT").containsEntry("email", "anna@example.org")
                .containsEntry("message", "It hangs.");
    }

    /**
     * Swallowing the IOException lets the search go on past folders whose log file is missing or
     * unreadable.
     */
    private static String readOrNull(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    void licenceIsRefusedForKeyAndForCredentials() {
        when(configuration.getVersion()).thenReturn(Version.of(3, 5, 0));
        VersionSupportService versionSupport = mock(VersionSupportService.class);
        CredentialsService credentials = mock(CredentialsService.class);
        // Device-only requests carry just the device header, while full authentication adds basic
        // credentials on top of it.
        when(credentials.getDeviceIdAuthHeadersConsumer()).thenReturn(headers -> headers.add("X-Device-ID", "device-1"));
        when(credentials.getAuthHeadersForFullAuthenticationConsumer()).thenReturn(headers -> {
            headers.add("X-Device-ID", "device-1");
            headers.setBasicAuth("anna@example.org", "secret");
        });
        // Real LicenseServerClients wrap the mocked version support in a ClientOutdatedFilter, so
        // the final verify sees whether the filter reported anything.
        LicenseService licenses = new LicenseService(mock(LicenseValidationService.class), credentials, mock(EncryptionService.class),
                new LicenseServerClients(configuration, new ClientOutdatedFilter(versionSupport)), WebClient.builder(),
                mock(DialogService.class), mock(MessageService.class), mock(GuiStateService.class));
        ReflectionTestUtils.setField(licenses, "licenseServerUrl", APP.getProperty("easytranscript.license-server-url"));
        // setup is invoked by reflection and only after the URL field is set.
        ReflectionTestUtils.invokeMethod(licenses, "setup");

        licenses.saveLicenseKey("KEY-123");
        // With a saved key, the refusal carries LICENSE_KEY_INVALID in a response header, which
        // AuthErrorReason.fromHeader reads.
        assertThatThrownBy(() -> licenses.getLicenseFromServer(true).block())
                .isInstanceOfSatisfying(WebClientResponseException.class,
                        e -> assertThat(AuthErrorReason.fromHeader(e.getHeaders())).isEqualTo(AuthErrorReason.LICENSE_KEY_INVALID));

        // Removing the key makes the next request give BAD_CREDENTIALS, so the reason changes with
        // what was sent.
        licenses.saveLicenseKey(null);
        assertThatThrownBy(() -> licenses.getLicenseFromServer(true).block())
                .isInstanceOfSatisfying(WebClientResponseException.class,
                        e -> assertThat(AuthErrorReason.fromHeader(e.getHeaders())).isEqualTo(AuthErrorReason.BAD_CREDENTIALS));
        // A refusal is no verdict on the program's version.
        verify(versionSupport, never()).reportRejectedByServer();
    }
}
