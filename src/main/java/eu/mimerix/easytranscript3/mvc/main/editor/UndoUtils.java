/*
 * Creates undo managers for a RichTextFX styled area that record each batch of edits as one list
 * of rich-text changes, and undo or redo a batch by applying its changes together in a single
 * multi-change.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import eu.mimerix.easytranscript3.commons.fx.controls.MultiChangeUndoManagerNoCheck;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.MultiChangeBuilder;
import org.fxmisc.richtext.model.RichTextChange;
import org.fxmisc.richtext.model.TextChange;
import org.fxmisc.undo.UndoManager;
import org.fxmisc.undo.impl.FixedSizeChangeQueue;
import org.reactfx.SuspendableYes;

public final class UndoUtils {

    public static final Duration DEFAULT_PREVENT_MERGE_DELAY = Duration.ofMillis(500);
    private static final int MAX_UNDO_HISTORY = 1000;

    private UndoUtils() {
        // Throwing here also stops instantiation through reflection, not just through normal
        // calls.
        throw new IllegalStateException("UndoUtils cannot be instantiated");
    }

    public static <PS, SEG, S> UndoManager<List<RichTextChange<PS, SEG, S>>> richTextUncheckedUndoManager(GenericStyledArea<PS, SEG, S> area, SuspendableYes suspendUndo) {
        return richTextUncheckedUndoManager(area, DEFAULT_PREVENT_MERGE_DELAY, suspendUndo);
    }

    /**
     * Edits reach the manager only while suspendUndo holds true, so suspending it keeps
     * programmatic edits out of the history. Adjacent batches are merged unless preventMergeDelay
     * has passed between them, no-op changes are dropped, and at most MAX_UNDO_HISTORY entries are
     * kept.
     */
    public static <PS, SEG, S> UndoManager<List<RichTextChange<PS, SEG, S>>> richTextUncheckedUndoManager(GenericStyledArea<PS, SEG, S> area, Duration preventMergeDelay, SuspendableYes suspendUndo) {
        return new MultiChangeUndoManagerNoCheck<>(
                new FixedSizeChangeQueue<>(MAX_UNDO_HISTORY),
                TextChange::invert,
                applyMultiRichTextChange(area),
                TextChange::mergeWith,
                TextChange::isIdentity,
                area.multiRichChanges().conditionOn(suspendUndo),
                preventMergeDelay
        );
    }

    /**
     * Each replaceAbsolutely takes its positions against the document as it stood before the
     * batch, so earlier changes in the list do not shift later ones. Commit applies the whole list
     * as one edit.
     */
    public static <PS, SEG, S> Consumer<List<RichTextChange<PS, SEG, S>>> applyMultiRichTextChange(GenericStyledArea<PS, SEG, S> area) {
        return changeList -> {
            MultiChangeBuilder<PS, SEG, S> builder = area.createMultiChange(changeList.size());
            for (RichTextChange<PS, SEG, S> c : changeList) {
                builder.replaceAbsolutely(c.getPosition(), c.getRemovalEnd(), c.getInserted());
            }
            builder.commit();
        };
    }

}
