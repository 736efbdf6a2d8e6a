/*
 * Sums the media durations of every person in the creation info as a background task, reusing a
 * stored positive duration unless recalculation is forced, and otherwise asking the player for the
 * length and writing it back onto the person.
 */
package eu.mimerix.easytranscript3.mvc.transcript.createtranscript;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.Person;

import javafx.concurrent.Task;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SumPersonDurationsTask extends Task<Long> {

    private final AutomaticTranscriptCreationInfo meta;

    private final boolean enforceRecalculation;

    @Override
    protected Long call() throws Exception {
        return meta.getPersons().stream()
                .mapToLong(this::getOrUpdateDuration)
                .sum();
    }

    private long getOrUpdateDuration(Person person) {
        // A null or zero stored duration counts as unknown, so it is always measured again.
        if (!enforceRecalculation && person.getDuration() != null && person.getDuration() > 0L) {
            return person.getDuration();
        }

        long duration = Main.getPlayer().getDurationOf(person.getMediaPath());
        person.setDuration(duration);
        return duration;
    }
}
