/*
 * Runs whole save-and-open cycles of transcript files on disk. A transcript holding a serialized
 * two-paragraph interview is saved, loaded with migration, deserialized, and compared in a reduced
 * form that keeps speakers, styled text and timestamp times. Configuration, licence checks and
 * theme colours are mocked. The zip, backup, transcript, save, load, migration and text style
 * services are real and point into the JUnit folder. Further cases cover the licence gate on
 * saving, migration of the old plain JSON format, refusal of an unreadable version, and recovery
 * snapshots written into the backup store.
 */
package eu.mimerix.easytranscript3.commons.io;

import eu.mimerix.easytranscript3.commons.fx.FxThread;

import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.TimestampService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.SpeakerSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.TimestampSegment;
import eu.mimerix.easytranscript3.commons.types.Configuration;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.migrations.MigrationService;
import eu.mimerix.easytranscript3.migrations.ProgramMigration;
import eu.mimerix.easytranscript3.migrations.TranscriptMigration;
import eu.mimerix.easytranscript3.migrations.transcriptmigrations.V3_0_0_BETA16__Test_Migration;
import eu.mimerix.easytranscript3.migrations.transcriptmigrations.V3_0_0_BETA17__File_Format_Change;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.DocumentSerializer;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.AutoTimestampPlacementService;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TextStyleService;
import eu.mimerix.easytranscript3.service.ThemeService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import org.fxmisc.richtext.model.ReadOnlyStyledDocumentBuilder;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Saves transcripts with {@link SaveTranscriptService} and opens them with {@link LoadTranscriptService}, wired with
 * the real file, zip, backup and migration services.
 */
class TranscriptFilesTest {

    @TempDir
    Path dir;

    /**
     * StatusService is real, so the migrated flag a load sets can be read afterwards. setUp calls
     * its setup before each test.
     */
    final StatusService statusService = new StatusService();
    final ConfigurationService configurationService = mock(ConfigurationService.class);
    final LicenseValidationService licenseValidationService = mock(LicenseValidationService.class);
    final ThemeService themeService = mock(ThemeService.class);
    final ObjectMapper objectMapper = new ObjectMapper();
    final ZipService zipService = new ZipService();

    BackupService backupService;
    TranscriptService transcriptService;
    SaveTranscriptService saveTranscriptService;
    LoadTranscriptService loadTranscriptService;
    DocumentDeserializer documentDeserializer;
    TextStyleService textStyleService;

    final Speaker anna = new Speaker("Anna");
    final Speaker ben = new Speaker("Ben");

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    @BeforeEach
    void setUp() throws Exception {
        Configuration configuration = new Configuration();
        configuration.setAuthor("Tester");
        // Every test sees author Tester and program version 3.5.0. A migrated transcript is
        // expected to record that version.
        when(configurationService.getConfiguration()).thenReturn(configuration);
        when(configurationService.getVersion()).thenReturn(Version.parse("3.5.0"));
        // Any CSS variable lookup answers black, so services that build styles need no loaded
        // theme.
        when(themeService.getCssVariable(any())).thenReturn(Color.BLACK);
        statusService.setup();
        ExceptionAlert exceptionAlert = mock(ExceptionAlert.class);

        // Backups and temporary files go into the JUnit folder through overridden directory
        // methods. The transcript service gets this same backup service, so saves and the
        // assertions on backups share one store.
        backupService = new BackupService(zipService) {
            @Override
            protected Path getBackupsDirectory() {
                return dir.resolve("backups");
            }
        };
        transcriptService = new TranscriptService(configurationService, zipService, backupService, objectMapper,
                themeService, null, exceptionAlert) {
            @Override
            protected Path getTempDirectory() {
                return dir.resolve("temp");
            }
        };
        saveTranscriptService = new SaveTranscriptService(statusService, mock(LicenseService.class), zipService,
                configurationService, licenseValidationService, null, null, transcriptService, exceptionAlert);
        saveTranscriptService.init();
        // The migrations are registered in a static bean factory, so MigrationService receives
        // bean providers as it would from a container. The BETA17 format migration is given the
        // save and transcript services it uses to rewrite an old file.
        StaticListableBeanFactory migrations = new StaticListableBeanFactory(Map.of(
                "beta17", new V3_0_0_BETA17__File_Format_Change(saveTranscriptService, transcriptService),
                "beta16", new V3_0_0_BETA16__Test_Migration()));
        MigrationService migrationService = new MigrationService(migrations.getBeanProvider(ProgramMigration.class),
                migrations.getBeanProvider(TranscriptMigration.class));
        // Only the collaborators of loadTranscriptAndMigrate; the rest serve the UI side of a load.
        loadTranscriptService = new LoadTranscriptService(statusService, migrationService,
                mock(AutoTimestampPlacementService.class), zipService, null, null, null, null, null, null, null,
                configurationService, licenseValidationService, null, null, transcriptService, null, exceptionAlert,
                null, saveTranscriptService, backupService);
        textStyleService = new TextStyleService(configurationService);
        // The timestamp and speaker services inside the deserializer receive the same
        // transcriptService whose current transcript openedContent sets.
        documentDeserializer = new DocumentDeserializer(textStyleService,
                new TimestampService(null, configurationService, themeService, transcriptService),
                new SpeakerService(null, null, transcriptService));
    }

    /**
     * Builds the reference document: two paragraphs, each a speaker, a text run and a timestamp,
     * with the first text run bold. Speaker segments carry the speakers' UUIDs as strings so they
     * refer to entries of the transcript's speaker list.
     */
    private StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> interview() {
        TextStyle text = textStyleService.getDefaultStyle();
        ReadOnlyStyledDocumentBuilder<ParStyle, AbstractSegment<?>, TextStyle> builder =
                new ReadOnlyStyledDocumentBuilder<>(TranscriptTextArea.STYLED_TEXT_OPS, ParStyle.EMPTY);
        builder.addParagraph(List.of(
                new StyledSegment<>(new SpeakerSegment(anna.getUuid().toString(), "Anna", TextStyle.EMPTY), TextStyle.EMPTY),
                new StyledSegment<>(new StyledTextSegment("How did it start?"), text.updateBold(true)),
                new StyledSegment<>(new TimestampSegment(61_000L, "00:01:01", TextStyle.EMPTY), TextStyle.EMPTY)), ParStyle.EMPTY);
        builder.addParagraph(List.of(
                new StyledSegment<>(new SpeakerSegment(ben.getUuid().toString(), "Ben", TextStyle.EMPTY), TextStyle.EMPTY),
                new StyledSegment<>(new StyledTextSegment("With a letter."), text),
                new StyledSegment<>(new TimestampSegment(65_500L, "00:01:05", TextStyle.EMPTY), TextStyle.EMPTY)), ParStyle.EMPTY);
        return builder.build();
    }

    /** Speakers by name, text with its style, timestamps by time: what must survive a save and an open. */
    private static List<String> content(StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> document) {
        List<String> content = new ArrayList<>();
        document.getParagraphs().forEach(paragraph -> {
            // A pilcrow marks each paragraph start, so a segment that moves to another paragraph
            // changes the list.
            content.add("¶");
            paragraph.getStyledSegments().forEach(segment -> content.add(switch (segment.getSegment()) {
                case TimestampSegment timestamp -> "timestamp " + timestamp.getMillis();
                // strip drops surrounding whitespace, so only the speaker's name is compared, not
                // the spacing around it.
                case SpeakerSegment speaker -> "speaker " + speaker.getRealText().strip();
                // Any other segment is compared by its text plus the CSS of its style, so a lost
                // bold or font shows up.
                default -> segment.getSegment().getRealText() + " " + segment.getStyle().toCss();
            }));
        });
        return content;
    }

    private Transcript transcript(Path location) throws Exception {
        Path media = dir.resolve("interview.mp3");
        // A three-byte media file is written beside the transcript. After a save, the tests find
        // it inside the archive as media.mp3.
        Files.write(media, new byte[] {1, 2, 3});
        Transcript transcript = new Transcript();
        transcript.setTranscriptLocation(location);
        transcript.setMediaLocation(media);
        transcript.setSpeakers(new ArrayList<>(List.of(anna, ben)));
        return transcript;
    }

    private List<String> openedContent(Transcript opened) throws Exception {
        // The current transcript is set before deserializing because the deserializer's services
        // were built around transcriptService.
        transcriptService.setCurrentTranscript(opened);
        return content(documentDeserializer.deserialize(opened.getDocument()));
    }

    @Test
    void savedTranscriptOpensWithTheSameContentAndSavesAgain() throws Exception {
        Path location = dir.resolve("interview.ett");
        Transcript transcript = transcript(location);
        // The document is passed to the save as its serialized string and comes back through
        // getDocument after opening.
        String document = new DocumentSerializer().serializeContent(interview());

        // The last argument true skips the licence check, as the licence test shows. saveBlocking
        // returns whether the save went through.
        assertThat(saveTranscriptService.saveBlocking(new SaveRequest(transcript, document, SaveKind.FULL, true))).isTrue();
        Transcript opened = loadTranscriptService.loadTranscriptAndMigrate(location, false);

        assertThat(opened.getUuid()).isEqualTo(transcript.getUuid());
        assertThat(opened.getSpeakers()).containsExactly(anna, ben).extracting(Speaker::getName).containsExactly("Anna", "Ben");
        // The author is a collection. The transcript was built without one, so Tester comes from
        // the mocked configuration during the save.
        assertThat(opened.getAuthor()).containsExactly("Tester");
        assertThat(openedContent(opened)).isEqualTo(content(interview()));
        // After packaging, the media location is the archive entry name media.mp3, not the path of
        // the source file.
        assertThat(opened.getMediaLocation()).isEqualTo(Path.of("media.mp3"));
        // A current-format file needs no migration, so the status flag stays false.
        assertThat(statusService.isTranscriptWasMigrated()).isFalse();
        // The opened transcript saves again with its packaged media.
        assertThat(saveTranscriptService.saveBlocking(new SaveRequest(opened, opened.getDocument(), SaveKind.FULL, true))).isTrue();
        // Extracting media.mp3 from the resaved archive shows the media was carried over even
        // though the location now names an entry, not a file.
        assertThat(zipService.extractSingleEntry(location, "media.mp3", dir.resolve("check"))).isTrue();
    }

    @Test
    void savingNeedsAValidLicenceUnlessTheRequestSkipsTheCheck() throws Exception {
        Path location = dir.resolve("interview.ett");
        // The document is empty and the licence check is not skipped. The mocked licence
        // validation answers false by default, so the save is refused and nothing is written.
        SaveRequest request = new SaveRequest(transcript(location), "", SaveKind.FULL, false);

        assertThat(saveTranscriptService.saveBlocking(request)).isFalse();
        assertThat(location).doesNotExist();

        when(licenseValidationService.isUserLicenseValid()).thenReturn(true);
        assertThat(saveTranscriptService.saveBlocking(request)).isTrue();
        // The same request succeeds once the licence is valid, and the result is a readable zip.
        assertThat(zipService.isReadableZip(location)).isTrue();
    }

    @Test
    void transcriptOfTheOldFileFormatIsMigratedOnOpen() throws Exception {
        // Before 3.0.0-BETA.17 a transcript was a plain JSON file holding its text, the media next to it.
        Path location = dir.resolve("old.ett");
        Transcript old = transcript(location);
        // The transcript is turned into a JSON tree and reshaped into the old format: the version
        // field removed, a relative media name, and the serialized text in transcriptText.
        ObjectNode json = objectMapper.valueToTree(old);
        json.remove("usedETVersion");
        // The relative name points at interview.mp3, which transcript wrote into the same folder
        // as the old file.
        json.put("mediaLocation", "interview.mp3");
        json.put("transcriptText", new DocumentSerializer().serializeContent(interview()));
        objectMapper.writeValue(location.toFile(), json);

        Transcript opened = loadTranscriptService.loadTranscriptAndMigrate(location, false);

        // The load sets the migrated flag and rewrites the file in place as a zip, leaving no .old
        // copy. The transcript records the running version and has its media packaged as
        // media.mp3.
        assertThat(statusService.isTranscriptWasMigrated()).isTrue();
        assertThat(zipService.isReadableZip(location)).isTrue();
        assertThat(dir.resolve("old.ett.old")).doesNotExist();
        assertThat(opened.getUsedETVersion()).isEqualTo(Version.parse("3.5.0"));
        assertThat(opened.getSpeakers()).containsExactly(anna, ben);
        assertThat(openedContent(opened)).isEqualTo(content(interview()));
        assertThat(zipService.extractSingleEntry(location, "media.mp3", dir.resolve("check"))).isTrue();
    }

    @Test
    void transcriptWithAnUnreadableVersionIsRefused() throws Exception {
        Path location = dir.resolve("broken.ett");
        ObjectNode json = objectMapper.valueToTree(transcript(location));
        // A version string that is no semantic version makes the load throw. The message may sit
        // in a nested cause, so the whole stack trace is searched.
        json.put("usedETVersion", "three");
        objectMapper.writeValue(location.toFile(), json);

        assertThatThrownBy(() -> loadTranscriptService.loadTranscriptAndMigrate(location, false))
                .hasStackTraceContaining("not a semantic version");
    }

    @Test
    void recoverySnapshotIsWrittenAsBackupAndOpensWithItsContent() throws Exception {
        Path location = dir.resolve("interview.ett");
        Transcript transcript = transcript(location);
        String document = new DocumentSerializer().serializeContent(interview());
        // The first full save stores an empty document, so any text found later can only come from
        // the snapshot.
        assertThat(saveTranscriptService.saveBlocking(new SaveRequest(transcript, "", SaveKind.FULL, true))).isTrue();

        // The recovery save uses a shallow copy and takes its document from a supplier. It writes
        // into the backup store for this transcript, not over the transcript file.
        assertThat(saveTranscriptService.saveBlocking(new SaveRequest(transcriptService.createShallowCopyForAutoRecover(transcript),
                () -> document, SaveKind.RECOVERY_SNAPSHOT, true))).isTrue();

        Path snapshot = backupService.findNewest(location).orElseThrow();
        assertThat(backupService.verifiableSnapshots(location)).containsExactly(snapshot);
        // The listing holds exactly this one backup, tied to the transcript location and to the
        // snapshot's own time.
        assertThat(backupService.listBackups()).containsExactly(new BackupService.Backup(snapshot, location,
                backupService.snapshotTimestamp(snapshot).orElseThrow()));
        // The original transcript keeps its location, so saving the shallow copy as a snapshot did
        // not change it.
        assertThat(transcript.getTranscriptLocation()).isEqualTo(location);
        // A snapshot path opens like a transcript file and yields the document the supplier gave.
        Transcript recovered = loadTranscriptService.loadTranscriptAndMigrate(snapshot, false);
        assertThat(openedContent(recovered)).isEqualTo(content(interview()));
        // The transcript file still holds the empty document of the first save, untouched by the
        // snapshot.
        assertThat(loadTranscriptService.loadTranscriptAndMigrate(location, false).getDocument()).isEmpty();
    }
}
