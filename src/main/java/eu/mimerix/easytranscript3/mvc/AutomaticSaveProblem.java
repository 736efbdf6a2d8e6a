/*
 * Immutable value describing one failed automatic save: the working copy, its destination, whether
 * it was a backup, the text to show and an optional error.
 */
package eu.mimerix.easytranscript3.mvc;

import java.nio.file.Path;

public record AutomaticSaveProblem(String workingCopy,
                                   Path destination,
                                   boolean backupCopy,
                                   String title,
                                   String message,
                                   Throwable errorToReport) {
    public boolean offersErrorReport() {
        return errorToReport != null;
    }
}
