package eu.mimerix.easytranscript3.migrations;

import com.github.zafarkhaja.semver.Version;

import java.io.IOException;

/**
 * A change to the program's own files, preferences or credentials that a newer version needs. Implementations are
 * Spring beans; {@link MigrationService#runProgramMigrations()} runs them at every start, in the order of
 * {@link #getVersionOfChange()}, each only while {@link #isApplicable()} holds.
 */
public interface ProgramMigration {

    /**
     * Carries out the change. Only called when {@link #isApplicable()} returned {@code true}.
     */
    void migrate() throws IOException, MigrationException;

    /**
     * Whether the old state this migration removes is still present. This is what keeps a migration from running
     * twice: once it has done its work, it is no longer applicable.
     */
    boolean isApplicable();

    /**
     * The program version that introduced the change.
     */
    Version getVersionOfChange();

    /**
     * A readable description for the log; by default the part of the class name after {@code __}, with spaces for
     * underscores (e.g. {@code V3_0_0_BETA_25__Remove_Legacy_Vault} gives "Remove Legacy Vault").
     */
    default String getDescription() {
        // The name of the implementing class, e.g. V3_0_0_BETA_25__Remove_Legacy_Vault.
        String name = getClass().getSimpleName();
        // The first "__" counts; a later "__" turns into two spaces.
        int separator = name.indexOf("__");
        // "V1__A_B" gives separator 2, so "A_B" becomes "A B". A name without "__" is used whole,
        // with underscores turned into spaces.
        return (separator < 0 ? name : name.substring(separator + 2)).replace('_', ' ');
    }
}
