package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.fx.controls.KeyCombinationTextField;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.HasPreDefinedStyle;
import eu.mimerix.easytranscript3.commons.io.BackupService;
import eu.mimerix.easytranscript3.commons.io.ETFileNotFoundException;
import eu.mimerix.easytranscript3.commons.io.ZipService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.input.KeyCombination;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

import static j2html.TagCreator.body;
import static j2html.TagCreator.document;
import static j2html.TagCreator.each;
import static j2html.TagCreator.head;
import static j2html.TagCreator.html;
import static j2html.TagCreator.p;
import static j2html.TagCreator.span;
import static j2html.TagCreator.title;

@Service
@RequiredArgsConstructor
@Slf4j
/**
 * Class responsible for transcript related helper methods.
 */
public class TranscriptService {

	/**
	 * Name of the properties json file saved in a transcript file.
	 */
	private static final String PROPERTIES_FILENAME = "properties.json";

	/**
	 * Name of the document xml file saved in a transcript file.
	 */
	private static final String DOCUMENT_FILENAME = "document.xml";

	private final ConfigurationService configurationService;
	private final ZipService zipService;
	private final BackupService backupService;
	private final ObjectMapper objectMapper;
	private final ThemeService themeService;
	private final MessageService messageService;
	private final ExceptionAlert exceptionAlert;

	/**
	 * File chooser filter that displays paths that match the .ett file pattern
	 */
	@Getter
	private FileChooser.ExtensionFilter ettFilter;

	/**
	 * File chooser filter that displays paths that match the .etp file pattern
	 */
	private FileChooser.ExtensionFilter etpFilter;


	/**
	 * File chooser filter that displays paths that match the .ett or .etp file
	 * pattern
	 */
	private FileChooser.ExtensionFilter allTranscriptsFilter;


	@PostConstruct
	public void setup() {
		ettFilter = new FileChooser.ExtensionFilter(messageService.getLocaleBundle().getString("mainScreen.filePickerETTranscript") + " (*.ett" + ")", "*.ett");
		etpFilter = new FileChooser.ExtensionFilter(messageService.getLocaleBundle().getString("mainScreen.filePickerETPTranscript") + " (*.etp" + ")", "*.etp");
		allTranscriptsFilter = new FileChooser.ExtensionFilter(messageService.getLocaleBundle().getString("mainScreen.filePickerAllTranscripts") + " (*.ett, *.etp" + ")", "*.ett", "*.etp");
	}

	public List<FileChooser.ExtensionFilter> getTranscriptExtensionFilters() {
		// The combined filter comes first so that the file chooser offers both transcript types
		// together before the single type filters.
		return List.of(allTranscriptsFilter, ettFilter, etpFilter);
	}

	/**
	 * Current Transcript.
	 */
	@Getter
	@Setter
	private Transcript currentTranscript = new Transcript();

	/**
	 * Return the location of the temporary transcripts directory.
	 *
	 * @return the directory.
	 */
	public Path getTemporaryTranscriptsLocation() {
		return getTempDirectory().resolve("transcripts");
	}

	/**
	 * Return the location of the temporary transcript directory.
	 *
	 * @param uuid Name of the directory. Unique identifier for the temporary transcript.
	 * @return the directory.
	 */
	public Path getTemporaryTranscriptLocation(String uuid) {
		return getTemporaryTranscriptsLocation().resolve(uuid);
	}

	/**
	 * Return the location of the temporary transcript directory for the current transcript.
	 *
	 * @return the directory.
	 */
	public Path getTemporaryTranscriptLocation() {
		return getTemporaryTranscriptsLocation().resolve(getCurrentTranscript().getUnzipUuid());
	}

	/**
	 * Return the location of the temporary properties file for the given uuid.
	 *
	 * @param uuid Name of the directory. Unique identifier for the temporary transcript.
	 * @return the properties file.
	 */
	public Path getTemporaryPropertiesLocation(String uuid) {
		return getTemporaryTranscriptLocation(uuid).resolve(PROPERTIES_FILENAME);
	}

	/**
	 * Return the location of the temporary properties file for the current transcript.
	 *
	 * @return the properties file.
	 */
	public Path getTemporaryPropertiesLocation() {
		return getTemporaryTranscriptLocation(getCurrentTranscript().getUnzipUuid()).resolve(PROPERTIES_FILENAME);
	}

	/**
	 * Return the location of the temporary document file for the given transcript.
	 *
	 * @return the document file.
	 */
	public Path getTemporaryDocumentLocation(Transcript transcript) {
		return getTemporaryTranscriptLocation(transcript.getUnzipUuid()).resolve(DOCUMENT_FILENAME);
	}

	/**
	 * Return the location of the temporary document file for the current transcript.
	 *
	 * @return the document file.
	 */
	public Path getTemporaryDocumentLocation() {
		return getTemporaryTranscriptLocation(getCurrentTranscript().getUnzipUuid()).resolve(DOCUMENT_FILENAME);
	}

	/**
	 * Get temp directory.
	 *
	 * @return the temp directory of the main class.
	 */
	protected Path getTempDirectory() {
		return Main.getEasytranscriptTempDirectory();
	}

	/**
	 * Loads a properties file of a Transcript.
	 *
	 * @param unzipUuid          uuid of transcript of unzip {@link Path}.
	 * @param transcriptLocation location of the original transcript.
	 * @return The loaded {@link Transcript}.
	 * @throws IOException if properties file could not be read from disk.
	 */
	public Transcript loadProperties(String unzipUuid, Path transcriptLocation) throws IOException {
		return loadProperties(getTemporaryPropertiesLocation(unzipUuid), unzipUuid, transcriptLocation);
	}

	/**
	 * Loads a properties file of a Transcript.
	 *
	 * @param unzippedPropertiesPath {@link Path} to the unzipped temporary properties file.
	 * @param unzipUuid              uuid of transcript of unzip {@link Path}.
	 * @param transcriptLocation     location of the original transcript.
	 * @return The loaded {@link Transcript}.
	 * @throws IOException      if properties file could not be read from disk.
	 * @throws ETFileNotFoundException if the properties file does not exist.
	 */
	public Transcript loadProperties(Path unzippedPropertiesPath, String unzipUuid, Path transcriptLocation) throws IOException {
		log.debug("Loading Transcript properties ...");
		// A null path yields an empty Transcript rather than an exception; a non-null path to a
		// missing file throws ETFileNotFoundException instead.
		if (unzippedPropertiesPath == null) {
			log.warn("Transcript unzip properties path is empty.");
			return new Transcript();
		}

		if (!unzippedPropertiesPath.toFile().exists()) {
			throw new ETFileNotFoundException(messageService.getLocaleBundle().getString("problems.transcriptFileNotFound"),
					"Transcript %s does not exist".formatted(unzippedPropertiesPath.toString()));
		}

		Transcript transcript;
		try {
			String json = Files.readString(unzippedPropertiesPath);
			// Control characters are stripped before parsing so that stray ones in the stored
			// properties do not make Jackson reject the whole file.
			json = Utils.removeControlCharactersFromJSON(json);
			transcript = objectMapper.readValue(json, Transcript.class);
			transcript.setTranscriptLocation(transcriptLocation);
			transcript.setUnzipUuid(unzipUuid);
			// A freshly loaded transcript never trusts its stored media location; trust has to be
			// granted again after loading.
			transcript.setMediaLocationTrusted(false);

			List<Speaker> speakerList = transcript.getSpeakers();
			// distinct() relies on Speaker equality, keeps the first occurrence of each speaker
			// and preserves order; the list is refilled in place so the transcript keeps the same
			// list instance.
			List<Speaker> distinctSpeakers = speakerList.stream().distinct().toList();
			speakerList.clear();
			speakerList.addAll(distinctSpeakers);
		} catch (IOException e) {
			log.error("Failed to load transcript properties from path: {}", unzippedPropertiesPath, e);
			throw e;
		}
		log.info("Loaded Transcript.");
		return transcript;
	}


	/**
	 * Saves the {@link Transcript} transcript to the {@link Path} target. The transcript will be saved to the temporary transcript folder based on uuid.
	 *
	 * @param transcript the {@link Transcript} to save.
	 * @return Whether the transcript could be saved.
	 * @throws IOException if properties file could not be written to disk.
	 */
	public boolean saveProperties(Transcript transcript) throws IOException {
		return saveProperties(transcript, getTemporaryPropertiesLocation(transcript.getUnzipUuid()).toFile());
	}

	/**
	 * Saves the current {@link Transcript} to the {@link Path} target. The transcript will be saved to the temporary transcript folder based on uuid.
	 *
	 * @return Whether the transcript could be saved.
	 * @throws IOException if properties file could not be written to disk.
	 */
	public boolean saveProperties() throws IOException {
		return saveProperties(getCurrentTranscript());
	}

	/**
	 * Saves the {@link Transcript} transcript to the {@link File} target.
	 *
	 * @param transcript the {@link Transcript} to save.
	 * @param file       {@link File} to store transcript to.
	 * @return Whether the transcript could be saved.
	 * @throws IOException if properties file could not be written to disk.
	 */
	public boolean saveProperties(Transcript transcript, File file) throws IOException {
		log.debug("Saving Transcript ...");
		// Key combinations are normalised and the version stamped before writing, so every saved
		// file carries platform independent keys and the version that wrote it. This mutates the
		// passed transcript, not only the file.
		makeKeyCombinationFieldsPlatformIndependent(transcript);
		transcript.setUsedETVersion(configurationService.getVersion());

		Path parent = file.toPath().getParent();
		// Creates the temporary transcript directory if it is missing, so saving works before
		// anything has been unzipped there.
		Files.createDirectories(parent);

		objectMapper.writeValue(file, transcript);
		log.info("Saved Transcript.");
		return true;
	}

	/**
	 * replace all KeyCombinations that are platform specific with true platform independent expression.
	 */
	private void makeKeyCombinationFieldsPlatformIndependent(Transcript transcript) {
		// Iterates over a copy and rebuilds the map, then refills the original map in place, so
		// callers holding the map keep the same instance and insertion order survives. If two keys
		// normalise to the same expression, the later entry's value wins.
		LinkedHashMap<String, String> snapshot = new LinkedHashMap<>(transcript.getKeyCombinationFields());
		LinkedHashMap<String, String> newKeyCombinationFields = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : snapshot.entrySet()) {
			try {
				// Keys that KeyCombination can already parse are kept unchanged; only unparsable,
				// platform specific keys are rewritten.
				KeyCombination.valueOf(entry.getKey());
				newKeyCombinationFields.put(entry.getKey(), entry.getValue());
			} catch (IllegalArgumentException e) {
				String key = KeyCombinationTextField.replaceSpecificByPlatformIndependent(entry.getKey());
				newKeyCombinationFields.put(key, entry.getValue());
			}
		}

		transcript.getKeyCombinationFields().clear();
		transcript.getKeyCombinationFields().putAll(newKeyCombinationFields);
	}

	public String loadDocument(Transcript transcript) throws IOException {
		log.debug("Loading document ...");
		Path unzippedDocumentPath = getTemporaryDocumentLocation(transcript);
		// A missing document is not an error; callers receive null and must handle it.
		if (!unzippedDocumentPath.toFile().exists()) {
			log.warn("Document %s does not exist".formatted(unzippedDocumentPath.toString()));
			return null;
		}

		return Files.readString(unzippedDocumentPath);
	}

	/**
	 * Create a Transcript object with shallow copies of the original, set to transcript location.
	 *
	 * @param transcript original transcript.
	 * @return shallow copied transcript.
	 */
	public Transcript createShallowCopyForAutoRecover(Transcript transcript) {
		// The location is set again after copying so that the copy always points at the original
		// transcript location.
		Transcript shallowCopy = new Transcript(transcript);
		shallowCopy.setTranscriptLocation(transcript.getTranscriptLocation());
		return shallowCopy;
	}

	/**
	 * Creates the corresponding snapshot directory path for the provided original file and the current time.
	 *
	 * @param original path to the original transcript file.
	 * @return the directory to save the files to.
	 */
	public Path allocateRecoverySnapshotTarget(Path original) {
		return backupService.newSnapshotTarget(original, Instant.now());
	}

	public void initializeWordCompletionList(Transcript transcript, String parsedText) {
		log.debug("Recreating word list ...");
		// Texts shorter than two characters are skipped, and the existing autocompletion set is
		// left untouched in that case.
		if (parsedText.length() < 2) {
			log.info("Text is empty, no words added to list.");
			return;
		}
		// Object replacement characters (U+FFFC) are removed so that embedded non-text segments do
		// not become part of words; tokens that are blank afterwards are dropped.
		List<String> words = Arrays.stream(parsedText.split(Transcript.wordSeparator.pattern()))
				.map(word -> word.replace("\ufffc", ""))
				.filter(word -> !word.isBlank())
				.toList();
		// Copied into an ArrayList because toList() returns an unmodifiable list and removeLast()
		// would throw.
		words = new ArrayList<>(words);

		// the last word is still being typed unless the text ends with a separator
		boolean endsWithSeparator = Transcript.wordSeparator.matcher(parsedText.substring(parsedText.length() - 1)).matches();
		if (!endsWithSeparator && !words.isEmpty()) {
			words.removeLast();
		}

		// Words shorter than the configured threshold are dropped and duplicates collapse in the
		// set. With a threshold of 3, "a", "to" and "the" keep only "the".
		Set<String> autocompletionWordSet = words.stream().filter(word -> word.length() >= configurationService.getConfiguration().getAutocompletionThreshold()).collect(Collectors.toSet());
		transcript.setAutocompletionWords(autocompletionWordSet);
		log.debug("Created word list. Found {} words matching the threshold of {} letters.", transcript.getAutocompletionWords().size(), configurationService.getConfiguration().getAutocompletionThreshold());
	}

	/**
	 * Creates a new {@link TextStyle} from the theme colour and the speaker formatting of the {@link Transcript} and stores it in the transcript.
	 *
	 * @see TextStyle
	 */
	public void updateSpeakerTextStyle(Transcript transcript) {
		transcript.setSpeakerTextStyle(createSpeakerTextStyle(transcript));
	}

	private TextStyle createSpeakerTextStyle(Transcript transcript) {
		try {
			return new TextStyle()
					.updateTextColor(themeService.getCssVariable("-fx-main-gradient-start"))
					.updateFontFamily(transcript.getSpeakerFormattingFont())
					.updateFontSize(transcript.getSpeakerFormattingSize())
					.updateBold(transcript.isSpeakerFormattingBold())
					.updateItalic(transcript.isSpeakerFormattingItalic())
					.updateUnderline(transcript.isSpeakerFormattingUnderlined());
		} catch (URISyntaxException e) {
			log.error("", e);
			// If the theme colour cannot be resolved, speakers fall back to TextStyle.EMPTY
			// instead of failing.
			return TextStyle.EMPTY;
		}
	}

	/**
	 * The title uses the transcript's file name, so the transcript must have a location set before
	 * export.
	 */
	public String documentToHtml(Transcript transcript, StyledDocument<ParStyle, AbstractSegment<?>, TextStyle> doc) {
		return document(html(
				head(title(transcript.getTranscriptLocation().getFileName().toString())),
				body(each(doc.getParagraphs(), paragraph -> {
					return p(each(paragraph.getStyledSegments(), segment -> {
						log.debug("HTML Export - Segment: {}, RealText: '{}'", segment.getSegment().getClass().getSimpleName(), segment.getSegment().getRealText());
						return span(segment.getSegment().getRealText()).withStyle(getSegmentStyle(segment).toRealCss());
					}));
				}))
		));
	}

	private TextStyle getSegmentStyle(StyledSegment<AbstractSegment<?>, TextStyle> segment) {
		TextStyle textStyle = segment.getStyle();
		// Segments with a predefined style use that style and ignore the style stored on the
		// segment.
		if (segment.getSegment() instanceof HasPreDefinedStyle hasPreDefinedStyle) {
			textStyle = hasPreDefinedStyle.getTextStyle();
		}

		// Text colour is always forced to black in the export, whatever the theme colour used in
		// the editor.
		return textStyle.updateTextColor(Color.BLACK);
	}

	/**
	 * Reload transcript contents. This should happen, after ETT files have been converted to ETP files, so a migration has happened.
	 *
	 * @param transcript transcript file to reload.
	 * @throws IOException if file could not be loaded.
	 */
	public void reloadTranscriptProperties(Transcript transcript) throws IOException {
		Path transcriptPath = transcript.getTranscriptLocation();
		String unzipUUID = transcript.getUnzipUuid();
		// Only zip based transcripts can be reloaded; anything else shows an error alert and
		// leaves the transcript unchanged.
		if (zipService.isZipFile(transcriptPath)) {
			// Unzips into the transcript's existing unzip uuid directory, so the loaded properties
			// and document replace the current temporary files.
			zipService.unzipFile(transcriptPath, getTemporaryTranscriptLocation(unzipUUID));
			Transcript loadedTranscript = loadProperties(unzipUUID, transcriptPath);
			// The loaded properties are copied into the existing transcript object so that
			// references held elsewhere stay valid.
			transcript.reset(loadedTranscript);
			String document = loadDocument(transcript);
			// A missing document keeps the current document text rather than clearing it.
			if (document != null) {
				transcript.setDocument(document);
			}
		} else {
			log.error("Transcript is not in the right format after migration.");
			exceptionAlert.showModal();
		}
	}
}
