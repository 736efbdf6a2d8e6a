/*
 * Spring singleton holding observable JavaFX state about the current transcript, so views can bind
 * to it and services can update it. The state covers loading, loaded, migration, saving, recovery
 * and reload flags, plus loading and saving progress. A list of automatic save problems is kept
 * alongside it. The list holds at most one entry per working copy and destination pair among those
 * added through showAutomaticSaveProblem, and callers can change it only through the methods here.
 */
package eu.mimerix.easytranscript3.mvc;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StatusService {

    /**
     * These four exist from construction; the fields below are created only in setup, so their
     * accessors throw NullPointerException until Spring has run it.
     */
    private final SimpleBooleanProperty transcriptWasMigrated = new SimpleBooleanProperty(false);
    private final SimpleIntegerProperty savingProgress = new SimpleIntegerProperty(0);
    private final BooleanProperty showProgressForSaving = new SimpleBooleanProperty(false);
    private final ObservableList<AutomaticSaveProblem> automaticSaveProblems = FXCollections.observableArrayList();

    private SimpleBooleanProperty transcriptLoading;
    private SimpleBooleanProperty transcriptLoaded;
    private SimpleIntegerProperty loadingProgress;

    private BooleanProperty mediaNeedsReload;
    private BooleanProperty keyCombinationNeedReload;
    private BooleanProperty saved;
    private BooleanProperty saving;

    private BooleanProperty recovered;

    /**
     * Runs once after construction; saved starts true, the other flags start false and loading
     * progress starts at 0.
     */
    @PostConstruct
    public void setup() {
        transcriptLoading = new SimpleBooleanProperty(false);
        transcriptLoaded = new SimpleBooleanProperty(false);
        mediaNeedsReload = new SimpleBooleanProperty(false);
        loadingProgress = new SimpleIntegerProperty(0);
        keyCombinationNeedReload = new SimpleBooleanProperty(false);
        saved = new SimpleBooleanProperty(true);
        saving = new SimpleBooleanProperty(false);
        recovered = new SimpleBooleanProperty(false);
    }

    public boolean isTranscriptLoading() {
        return transcriptLoading.get();
    }

    public void setTranscriptLoading(boolean transcriptLoading) {
        this.transcriptLoading.set(transcriptLoading);
    }

    public SimpleBooleanProperty transcriptLoadingProperty() {
        return transcriptLoading;
    }

    public boolean isMediaNeedsReload() {
        return mediaNeedsReload.get();
    }

    public void setMediaNeedsReload(boolean mediaNeedsReload) {
        this.mediaNeedsReload.set(mediaNeedsReload);
    }

    public BooleanProperty mediaNeedsReloadProperty() {
        return mediaNeedsReload;
    }

    public void setKeyCombinationNeedReload(boolean keyCombinationNeedReload) {
        this.keyCombinationNeedReload.set(keyCombinationNeedReload);
    }

    public BooleanProperty keyCombinationNeedReloadProperty() {
        return keyCombinationNeedReload;
    }

    public boolean isSaved() {
        return saved.get();
    }

    public void setSaved(boolean saved) {
        // While a transcript is loading the call is dropped, not applied later, so the saved flag
        // keeps its value through the load.
        if (!isTranscriptLoading()) {
            this.saved.set(saved);
        }
    }

    public BooleanProperty savedProperty() {
        return saved;
    }

    public boolean isRecovered() {
        return recovered.get();
    }

    public void setRecovered(boolean recovered) {
        this.recovered.set(recovered);
    }

    public BooleanProperty recoveredProperty() {
        return recovered;
    }

    public boolean isTranscriptLoaded() {
        return transcriptLoaded.get();
    }

    public void setTranscriptLoaded(boolean transcriptLoaded) {
        this.transcriptLoaded.set(transcriptLoaded);
    }

    public SimpleBooleanProperty transcriptLoadedProperty() {
        return transcriptLoaded;
    }

    public int getLoadingProgress() {
        return loadingProgress.get();
    }

    public void setLoadingProgress(int loadingProgress) {
        log.debug("Setting loading progress to {}...", loadingProgress);
        this.loadingProgress.set(loadingProgress);
    }

    public SimpleIntegerProperty loadingProgressProperty() {
        return loadingProgress;
    }

    public boolean isTranscriptWasMigrated() {
        return transcriptWasMigrated.get();
    }

    public void setTranscriptWasMigrated(boolean transcriptWasMigrated) {
        this.transcriptWasMigrated.set(transcriptWasMigrated);
    }

    public SimpleBooleanProperty transcriptWasMigratedProperty() {
        return transcriptWasMigrated;
    }

    public boolean isSaving() {
        return saving.get();
    }

    public void setSaving(boolean saving) {
        this.saving.set(saving);
    }

    public BooleanProperty savingProperty() {
        return saving;
    }

    public int getSavingProgress() {
        return savingProgress.get();
    }

    public void setSavingProgress(int progress) {
        savingProgress.set(progress);
    }

    public SimpleIntegerProperty savingProgressProperty() {
        return savingProgress;
    }

    public boolean isShowProgressForSaving() {
        return showProgressForSaving.get();
    }

    public void setShowProgressForSaving(boolean showProgressForSaving) {
        this.showProgressForSaving.set(showProgressForSaving);
    }

    public BooleanProperty showProgressForSavingProperty() {
        return showProgressForSaving;
    }

    /**
     * Read-only view of the current problem list.
     */
    public ObservableList<AutomaticSaveProblem> getAutomaticSaveProblems() {
        // The view follows later changes to the list, and listeners on it see them, but its
        // mutating methods throw UnsupportedOperationException.
        return FXCollections.unmodifiableObservableList(automaticSaveProblems);
    }

    /**
     * Shows or replaces a problem with the same working copy and destination.
     */
    public void showAutomaticSaveProblem(AutomaticSaveProblem problem) {
        // workingCopy may be null and is compared null-safely, but destination is compared with
        // equals, so each listed problem needs a non-null destination. The new problem is
        // appended, so a replaced one moves to the end of the list.
        automaticSaveProblems.removeIf(shown -> Objects.equals(shown.workingCopy(), problem.workingCopy())
                && shown.destination().equals(problem.destination()));
        automaticSaveProblems.add(problem);
    }

    /**
     * Removes the given problem.
     */
    public void dismissAutomaticSaveProblem(AutomaticSaveProblem problem) {
        // Record equality compares all six components, the error by identity, so only a fully
        // equal entry is removed, and only the first such entry.
        automaticSaveProblems.remove(problem);
    }

    /**
     * Removes all problems for the destination, or for the working copy with the same backup flag.
     */
    public void clearAutomaticSaveProblems(String workingCopy, boolean backupCopy, Path destination) {
        // Example: clearing working copy A, backup false, destination D removes (B, true, D)
        // through the destination and (A, false, E) through the working copy, but keeps (A, true,
        // E).
        automaticSaveProblems.removeIf(shown -> shown.destination().equals(destination)
                || Objects.equals(shown.workingCopy(), workingCopy) && shown.backupCopy() == backupCopy);
    }

    /**
     * Removes all problems that do not belong to the given working copy.
     */
    public void retainAutomaticSaveProblemsOf(String workingCopy) {
        // A null argument keeps only problems whose working copy is also null.
        automaticSaveProblems.removeIf(shown -> !Objects.equals(shown.workingCopy(), workingCopy));
    }
}
