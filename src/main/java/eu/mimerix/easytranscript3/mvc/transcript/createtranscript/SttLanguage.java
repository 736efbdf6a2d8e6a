package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

/**
 * Speech-to-text language consisting of a language {@code tag} and the {@code label}
 * shown to the user.
 */
public record SttLanguage(String tag, String label) {

    /**
     * The label is what combo boxes and lists display for this language.
     */
    @Override
    public String toString() {
        return label;
    }
}
