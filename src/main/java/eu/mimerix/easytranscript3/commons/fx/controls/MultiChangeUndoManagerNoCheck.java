/*
 * Records each list of changes from the observed stream as one undo step in the change queue,
 * merging it into the step before while merging is allowed, and replays inverted or repeated steps
 * through the apply callback on undo and redo. The canMerge flag is cleared by undo, redo,
 * marking, preventMerge and, with a positive delay, a pause in the stream, so the next change
 * opens a new step. The undo and redo values and the marked-position binding are recomputed only
 * when invalidateProperties or mark runs, so every method that moves the queue calls it
 * afterwards. close ends the stream subscriptions.
 */
package eu.mimerix.easytranscript3.commons.fx.controls;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableBooleanValue;

import org.fxmisc.undo.UndoManager;
import org.fxmisc.undo.impl.ChangeQueue;
import org.reactfx.EventSource;
import org.reactfx.EventStream;
import org.reactfx.Subscription;
import org.reactfx.SuspendableNo;
import org.reactfx.value.Val;

/**
 * Undo manager for lists of changes (one list per multi-change) that, unlike UndoFX's own one, does
 * not check the change an undo or redo produces against the expected one. The segments of the
 * transcript carry nodes and are not equal after a round trip through the document, so that check
 * would fail; every change that arrives while an undo or redo is applied is taken as its result and
 * not recorded.
 *
 * @param <C> the type of a single change
 */
public class MultiChangeUndoManagerNoCheck<C> implements UndoManager<List<C>> {

    private final ChangeQueue<List<C>> queue;
    private final Function<? super C, ? extends C> invert;
    private final Consumer<List<C>> apply;
    private final BiFunction<C, C, Optional<C>> merge;
    private final Predicate<C> isIdentity;
    private final Subscription subscription;
    /**
     * True only while apply runs; changeObserved reads it to tell changes caused by undo or redo
     * from the user's edits.
     */
    private final SuspendableNo performingAction = new SuspendableNo();
    private final EventSource<Void> invalidationRequests = new EventSource<>();
    private final Val<List<C>> nextUndo;
    private final Val<List<C>> nextRedo;
    private final BooleanBinding atMarkedPosition;

    /**
     * Whether the next observed change may join the last step; set after each recorded change.
     */
    private boolean canMerge;
    /**
     * The queue position that counts as the marked state; it starts at the position the queue has
     * when the manager is built.
     */
    private ChangeQueue.QueuePosition mark;

    public MultiChangeUndoManagerNoCheck(ChangeQueue<List<C>> queue,
                                         Function<? super C, ? extends C> invert,
                                         Consumer<List<C>> apply,
                                         BiFunction<C, C, Optional<C>> merge,
                                         Predicate<C> isIdentity,
                                         EventStream<List<C>> changes,
                                         Duration preventMergeDelay) {
        this.queue = queue;
        this.invert = invert;
        this.apply = apply;
        this.merge = merge;
        this.isIdentity = isIdentity;
        this.mark = queue.getCurrentPosition();
        // Both values read the queue lazily and are recomputed only when invalidationRequests
        // emits; a missing step gives an empty value.
        this.nextUndo = Val.create(() -> queue.hasPrev() ? queue.peekPrev() : null, invalidationRequests);
        this.nextRedo = Val.create(() -> queue.hasNext() ? queue.peekNext() : null, invalidationRequests);
        // The binding declares no dependencies, so it is invalidated by hand: on each invalidation
        // request and in mark().
        this.atMarkedPosition = Bindings.createBooleanBinding(() -> mark.equals(queue.getCurrentPosition()));
        invalidationRequests.addObserver(ignored -> atMarkedPosition.invalidate());

        Subscription changeSubscription = changes.subscribe(this::changeObserved);
        // After a pause longer than the delay, the next change starts a new undo step.
        if (preventMergeDelay.isZero() || preventMergeDelay.isNegative()) {
            this.subscription = changeSubscription;
        } else {
            // successionEnds emits once no change has come for the delay; with 500 ms, edits
            // spaced less than 500 ms apart keep canMerge set and may merge into one step.
            this.subscription = changeSubscription.and(changes.successionEnds(preventMergeDelay).subscribe(ignored -> preventMerge()));
        }
    }

    @Override
    public boolean undo() {
        if (!isUndoAvailable()) {
            return false;
        }
        // prev() steps the queue back and returns the step to undo; a step [a, b] is undone as
        // [inv(b), inv(a)].
        List<C> changes = queue.prev();
        List<C> inverted = new ArrayList<>(changes.size());
        // The changes of a step are undone in reverse order.
        for (int i = changes.size() - 1; i >= 0; i--) {
            inverted.add(invert.apply(changes.get(i)));
        }
        applyChange(inverted);
        return true;
    }

    @Override
    public boolean redo() {
        if (!isRedoAvailable()) {
            return false;
        }
        applyChange(queue.next());
        return true;
    }

    private void applyChange(List<C> change) {
        // A later edit then starts a new step rather than merging into the step just undone or
        // redone.
        canMerge = false;
        // While suspended, performingAction is true, so changeObserved ignores every change that
        // apply emits.
        performingAction.suspendWhile(() -> apply.accept(change));
        invalidateProperties();
    }

    private void changeObserved(List<C> change) {
        // Changes made by undo or redo itself are not recorded.
        if (performingAction.get()) {
            return;
        }
        // An empty list also passes allMatch, so empty steps are never recorded.
        if (change.stream().allMatch(isIdentity)) {
            return;
        }
        if (canMerge && queue.hasPrev()) {
            // Steps back so that the merged result replaces the previous step when pushed.
            List<C> prev = queue.prev();
            Optional<List<C>> merged = mergeLists(prev, change);
            if (merged.isPresent()) {
                if (merged.get().stream().allMatch(isIdentity)) {
                    // The two changes cancel out, so the step disappears.
                    canMerge = false;
                    queue.push();
                } else {
                    canMerge = true;
                    queue.push(merged.get());
                }
            } else {
                canMerge = true;
                // No merge: next() returns the queue to where it was before prev(), so the change
                // is pushed as a step of its own.
                queue.next();
                queue.push(change);
            }
        } else {
            queue.push(change);
            canMerge = true;
        }
        invalidateProperties();
    }

    /**
     * Merges two steps change by change; steps of different sizes, or with a pair that does not
     * merge, do not merge.
     */
    private Optional<List<C>> mergeLists(List<C> first, List<C> second) {
        // An empty step merges as the other one, e.g. [] and [x] give [x]; [a, b] and [c, d] give
        // [merge(a, c), merge(b, d)] only if both pairs merge, while [a] and [c, d] give none.
        if (first.isEmpty()) {
            return Optional.of(second);
        }
        if (second.isEmpty()) {
            return Optional.of(first);
        }
        if (first.size() != second.size()) {
            return Optional.empty();
        }
        List<C> merged = new ArrayList<>(first.size());
        for (int i = 0; i < first.size(); i++) {
            Optional<C> pair = merge.apply(first.get(i), second.get(i));
            if (pair.isEmpty()) {
                return Optional.empty();
            }
            merged.add(pair.get());
        }
        return Optional.of(merged);
    }

    private void invalidateProperties() {
        invalidationRequests.push(null);
    }

    @Override
    public Val<Boolean> undoAvailableProperty() {
        // True while an undo step exists; it derives from nextUndo, so it changes on the same
        // invalidations.
        return nextUndo.map(c -> true).orElseConst(false);
    }

    @Override
    public boolean isUndoAvailable() {
        return nextUndo.isPresent();
    }

    @Override
    public Val<List<C>> nextUndoProperty() {
        return nextUndo;
    }

    @Override
    public Val<List<C>> nextRedoProperty() {
        return nextRedo;
    }

    @Override
    public Val<Boolean> redoAvailableProperty() {
        return nextRedo.map(c -> true).orElseConst(false);
    }

    @Override
    public boolean isRedoAvailable() {
        return nextRedo.isPresent();
    }

    @Override
    public ObservableBooleanValue performingActionProperty() {
        return performingAction;
    }

    @Override
    public boolean isPerformingAction() {
        return performingAction.get();
    }

    @Override
    public void preventMerge() {
        canMerge = false;
    }

    @Override
    public void forgetHistory() {
        queue.forgetHistory();
        invalidateProperties();
    }

    @Override
    public UndoPosition getCurrentPosition() {
        // Captured now, so a later mark() marks this position even after the queue has moved on.
        ChangeQueue.QueuePosition position = queue.getCurrentPosition();
        return new UndoPosition() {
            @Override
            public void mark() {
                mark = position;
                // After marking, the next change opens a new step instead of merging into the
                // marked one.
                canMerge = false;
                atMarkedPosition.invalidate();
            }

            @Override
            public boolean isValid() {
                return position.isValid();
            }
        };
    }

    @Override
    public ObservableBooleanValue atMarkedPositionProperty() {
        return atMarkedPosition;
    }

    @Override
    public boolean isAtMarkedPosition() {
        return atMarkedPosition.get();
    }

    @Override
    public void close() {
        // Unsubscribes the change observer and, when a positive delay was given, the pause
        // observer as well.
        subscription.unsubscribe();
    }
}
