/*
 * Holds one transcript's metadata, document text and editor settings, and is mapped to and from
 * JSON by Jackson. Fields marked JsonIgnore live only in memory, and document is read from JSON
 * but never written back. Speaker formatting and the change-of-speaker flag are JavaFX properties,
 * so the UI can bind to them while their plain accessors carry the values. The copy constructor
 * and reset share every field reference with the source, and deepCopy then swaps in fresh
 * collections and properties so the copy can be edited independently.
 */
package eu.mimerix.easytranscript3.commons.types;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.zafarkhaja.semver.Version;

import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptionProvenance;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.reactfx.Subscription;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.databind.ser.std.ToStringSerializer;

@Slf4j
@ToString
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class Transcript {
    public static final String ETT_FILE_EXTENSION = ".ett";
    public static final String ETP_FILE_EXTENSION = ".etp";
    /**
     * Matches one whitespace or ASCII punctuation character; splitting "Hello, world" with it
     * yields "Hello", "" and "world", because the comma and the space are two separate matches.
     */
    public static final Pattern wordSeparator = Pattern.compile("[\\s\\p{Punct}]");
    public static final double WORD_CONFIDENCE_THRESHOLD = 0.4;
    /**
     * Not touched by reset, so a transcript built by the copy constructor or by deepCopy starts
     * with its own empty list rather than the source's subscriptions.
     */
    @JsonIgnore
    @Getter
    private final List<Subscription> subscriptions = new ArrayList<>();
    @Getter
    @Setter
    @JsonSerialize(using = VersionSerializer.class)
    @JsonDeserialize(using = VersionDeserializer.class)
    private @NotNull Version usedETVersion;
    @Getter
    private HashSet<String> author = new HashSet<>();
    @Setter
    @Getter
    private @NotNull String description = "";
    @Setter
    @Getter
    private @NotNull String language = "";
    // TODO: make with javafx property
    @Setter
    @Getter
    @JsonIgnore
    private @Nullable Path transcriptLocation = null;
    /**
     * Written as the plain path, not as a file URI, so a packaged media's bare name stays relative to the archive.
     */
    @Getter
    @JsonSerialize(using = ToStringSerializer.class)
    private @Nullable Path mediaLocation = null;
    /**
     * Never serialized, so a loaded transcript starts at true; setMediaLocation also forces it
     * back to true, leaving the Lombok setter as the only way to mark a location untrusted.
     */
    @Setter
    @Getter
    @JsonIgnore
    private boolean mediaLocationTrusted = true;
    @Setter
    @Getter
    @JsonIgnore
    private @NotNull Set<String> autocompletionWords = new HashSet<>();
    @Setter
    @Getter
    @JsonIgnore
    private @NotNull String hash = "";
    @Getter
    private HashMap<@NotNull String, @NotNull String> customFields = new HashMap<>();
    /**
     * A LinkedHashMap keeps entries in insertion order, and deepCopy preserves that order in the
     * copy.
     */
    @Getter
    @NotNull
    private LinkedHashMap<@NotNull String, @NotNull String> keyCombinationFields = new LinkedHashMap<>();
    /**
     * The field initializer and the no-argument constructor each generate a random value, with the
     * constructor's winning; a deserialized value or reset then replaces it, so copies share the
     * source's uuid.
     */
    @Setter
    @Getter
    @NotNull
    private String uuid = UUID.randomUUID().toString();
    /**
     * Excluded from JSON, so every loaded instance gets a fresh random value, while reset and
     * deepCopy carry over the source's value.
     */
    @Setter
    @Getter
    @JsonIgnore
    private @NotNull String unzipUuid = UUID.randomUUID().toString();
    @Getter
    private @NotNull HashSet<@NotNull Path> transcriptChildren = new HashSet<>();
    @Getter
    private @NotNull ArrayList<@NotNull TimeTrackingEntry> trackedTime = new ArrayList<>();
    @Setter
    @Getter
    private boolean supportsTimeTrackingEstimates = true;
    @Setter
    @Getter
    private boolean timestampsNormalized = false;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Setter
    @Getter
    private @Nullable AutomaticTranscriptionProvenance automaticTranscription;
    /**
     * The default List.of is immutable, so adding to it throws; deepCopy gives the copy a mutable
     * ArrayList holding the same Speaker objects.
     */
    @Getter
    @Setter
    private List<Speaker> speakers = List.of(new Speaker("Person 1"), new Speaker("Person 2"));
    /**
     * These formatting properties have no Lombok accessors; the hand-written get, set and Property
     * methods below expose them, and reset shares the property objects themselves.
     */
    private StringProperty speakerFormattingFont = new SimpleStringProperty("Monospaced");
    private IntegerProperty speakerFormattingSize = new SimpleIntegerProperty(12);
    private BooleanProperty speakerFormattingBold = new SimpleBooleanProperty(false);
    private BooleanProperty speakerFormattingItalic = new SimpleBooleanProperty(false);
    private BooleanProperty speakerFormattingUnderlined = new SimpleBooleanProperty(false);
    @Getter
    @Setter
    @JsonIgnore
    private TextStyle speakerTextStyle = TextStyle.EMPTY;
    private BooleanProperty changeOfSpeaker = new SimpleBooleanProperty(true);
    @Getter
    private long lastPlayerTime;
    @Getter
    @Setter
    @JsonIgnore
    private boolean alreadyJumpedToLastPlayerTime;
    
    /**
     * WRITE_ONLY means the text is accepted when reading JSON, under either name, but left out
     * when writing it.
     */
    @Getter
    @Setter
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @JsonAlias({"transcriptText"})
    private @NotNull String document = "";
    
    /**
     * Assigning any new media location, including null, marks it trusted again.
     */
    public void setMediaLocation(@Nullable Path mediaLocation) {
        this.mediaLocation = mediaLocation;
        this.mediaLocationTrusted = true;
    }
    
    public Transcript() {
        log.debug("Creating new transcript object...");
        uuid = UUID.randomUUID().toString();
    }
    
    /**
     * Produces a shallow copy: collections and JavaFX properties are the same objects as in the
     * source, so changing one transcript changes the other.
     */
    public Transcript(Transcript transcript) {
        log.debug("Creating new transcript object based on transcript {}...", transcript.getUuid());
        reset(transcript);
    }
    
    /**
     * Copies every field except subscriptions by reference. Because the property fields are
     * replaced, listeners and bindings attached to this object's previous property objects stop
     * reflecting this transcript.
     */
    public void reset(Transcript transcript) {
        log.debug("Resetting transcript ...");
        usedETVersion = transcript.usedETVersion;
        author = transcript.author;
        description = transcript.description;
        language = transcript.language;
        transcriptLocation = transcript.transcriptLocation;
        mediaLocation = transcript.mediaLocation;
        mediaLocationTrusted = transcript.mediaLocationTrusted;
        customFields = transcript.customFields;
        keyCombinationFields = transcript.keyCombinationFields;
        uuid = transcript.uuid;
        transcriptChildren = transcript.transcriptChildren;
        trackedTime = transcript.trackedTime;
        supportsTimeTrackingEstimates = transcript.supportsTimeTrackingEstimates;
        timestampsNormalized = transcript.timestampsNormalized;
        automaticTranscription = transcript.automaticTranscription;
        document = transcript.document;
        speakers = transcript.speakers;
        speakerFormattingFont = transcript.speakerFormattingFont;
        speakerFormattingSize = transcript.speakerFormattingSize;
        speakerFormattingBold = transcript.speakerFormattingBold;
        speakerFormattingItalic = transcript.speakerFormattingItalic;
        speakerFormattingUnderlined = transcript.speakerFormattingUnderlined;
        changeOfSpeaker = transcript.changeOfSpeaker;
        lastPlayerTime = transcript.lastPlayerTime;
        alreadyJumpedToLastPlayerTime = transcript.alreadyJumpedToLastPlayerTime;
        hash = transcript.hash;
        autocompletionWords = transcript.autocompletionWords;
        speakerTextStyle = transcript.speakerTextStyle;
        unzipUuid = transcript.unzipUuid;
    }
    
    /**
     * Starts from a shallow copy, then replaces each collection and property with a new one
     * holding the same values. Elements such as Speaker, TimeTrackingEntry and Path, along with
     * speakerTextStyle, automaticTranscription and usedETVersion, remain shared. The new
     * properties carry no listeners from the original.
     */
    public Transcript deepCopy() {
        Transcript copy = new Transcript(this);
        copy.author = new HashSet<>(this.author);
        copy.customFields = new HashMap<>(this.customFields);
        copy.keyCombinationFields = new LinkedHashMap<>(this.keyCombinationFields);
        copy.transcriptChildren = new HashSet<>(this.transcriptChildren);
        copy.trackedTime = new ArrayList<>(this.trackedTime);
        copy.speakers = new ArrayList<>(this.speakers);
        copy.autocompletionWords = new HashSet<>(this.autocompletionWords);
        copy.speakerFormattingFont = new SimpleStringProperty(this.getSpeakerFormattingFont());
        copy.speakerFormattingSize = new SimpleIntegerProperty(this.getSpeakerFormattingSize());
        copy.speakerFormattingBold = new SimpleBooleanProperty(this.isSpeakerFormattingBold());
        copy.speakerFormattingItalic = new SimpleBooleanProperty(this.isSpeakerFormattingItalic());
        copy.speakerFormattingUnderlined = new SimpleBooleanProperty(this.isSpeakerFormattingUnderlined());
        copy.changeOfSpeaker = new SimpleBooleanProperty(this.getChangeOfSpeaker());
        return copy;
    }
    
    /**
     * Reads through the backing property so the value seen here always matches what UI bindings
     * see.
     */
    public String getSpeakerFormattingFont() {
        return speakerFormattingFont.get();
    }
    
    public void setSpeakerFormattingFont(String speakerFormattingFont) {
        this.speakerFormattingFont.set(speakerFormattingFont);
    }
    
    public StringProperty speakerFormattingFontProperty() {
        return speakerFormattingFont;
    }
    
    public int getSpeakerFormattingSize() {
        return speakerFormattingSize.get();
    }
    
    public void setSpeakerFormattingSize(int speakerFormattingSize) {
        this.speakerFormattingSize.set(speakerFormattingSize);
    }
    
    public IntegerProperty speakerFormattingSizeProperty() {
        return speakerFormattingSize;
    }
    
    public boolean isSpeakerFormattingBold() {
        return speakerFormattingBold.get();
    }
    
    public void setSpeakerFormattingBold(boolean speakerFormattingBold) {
        this.speakerFormattingBold.set(speakerFormattingBold);
    }
    
    public BooleanProperty speakerFormattingBoldProperty() {
        return speakerFormattingBold;
    }
    
    public boolean isSpeakerFormattingItalic() {
        return speakerFormattingItalic.get();
    }
    
    public void setSpeakerFormattingItalic(boolean speakerFormattingItalic) {
        this.speakerFormattingItalic.set(speakerFormattingItalic);
    }
    
    public BooleanProperty speakerFormattingItalicProperty() {
        return speakerFormattingItalic;
    }
    
    public boolean isSpeakerFormattingUnderlined() {
        return speakerFormattingUnderlined.get();
    }
    
    public void setSpeakerFormattingUnderlined(boolean speakerFormattingUnderlined) {
        this.speakerFormattingUnderlined.set(speakerFormattingUnderlined);
    }
    
    public BooleanProperty speakerFormattingUnderlinedProperty() {
        return speakerFormattingUnderlined;
    }
    
    /**
     * Returns the speaker after the given position, wrapping to the start. With two speakers,
     * index 1 gives (1 + 1) % 2 = 0, the first speaker, and index -1 also gives 0. An empty list
     * makes the modulo divide by zero, and index -2 gives -1 % 2 = -1, which get rejects.
     */
    @JsonIgnore
    public Speaker getNextSpeaker(int index) {
        index = ((index + 1) % this.speakers.size());
        return this.speakers.get(index);
    }
    
    /**
     * Uses the get prefix rather than is for a boolean; this pairs with setChangeOfSpeaker to form
     * the property's accessors.
     */
    public boolean getChangeOfSpeaker() {
        return changeOfSpeaker.get();
    }
    
    public void setChangeOfSpeaker(boolean changeOfSpeaker) {
        this.changeOfSpeaker.set(changeOfSpeaker);
    }
    
    public BooleanProperty changeOfSpeakerProperty() {
        return changeOfSpeaker;
    }
    
    /**
     * Logs at info level on every call, so frequent updates produce one log line each.
     */
    public void setLastPlayerTime(long lastPlayerTime) {
        log.info("Setting Last Player Time to {}", lastPlayerTime);
        this.lastPlayerTime = lastPlayerTime;
    }
}
