/*
 * Presents an observable list that is either the underlying list as it stands or a view through an
 * index array produced by a pluggable transformer. Each position of that array names the
 * underlying element shown at that position. Changing the transformer, the enabled flag or the
 * frozen flag starts a new TransformationTask. Before that, any earlier task is cancelled and
 * waited for, and the new task then runs on the calling thread. The task swaps the index array and
 * the transformed flag under this object's monitor. get and size read under the same monitor, and
 * replacement events are fired through PlatformUtil. The underlying list may change only while
 * transforming is disabled and only on the JavaFX thread.
 */
package cynezo.util.collection;

import com.sun.javafx.collections.NonIterableChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableListBase;

import cynezo.ui.util.PlatformUtil;
import cynezo.util.InterruptionChecker;
import cynezo.util.UncheckedInterruptedException;
import cynezo.util.concurrent.WaitableTask;

public class TransformationListWithProgress<E>
extends ObservableListBase<E> {

    private final ObservableList<E> untransformedList;
    /**
     * When false, the view reverts to the underlying list and changes to that list are passed
     * through.
     */
    private final BooleanProperty isTransformingEnabledProperty = new SimpleBooleanProperty(true);
    /**
     * Freezing cancels a running transformation but leaves the current indexes in place.
     * Unfreezing recomputes them.
     */
    private final BooleanProperty isTransformingFrozenProperty = new SimpleBooleanProperty(false);
    /**
     * Receives the underlying list and the progress property and returns the index array. A null
     * transformer reverts the view to the untransformed list.
     */
    private final ObjectProperty<BiFunction<List<E>, DoubleProperty, int[]>> transformerProperty =
        new SimpleObjectProperty<>(null);

    /**
     * Meaningful only while isTransformedProperty is true. It is replaced as a whole, never edited
     * in place.
     */
    private int[] transformedIndexes = new int[0];
    private final ReadOnlyBooleanWrapper isTransformedProperty = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper isInProgressProperty = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyDoubleWrapper progressProperty = new ReadOnlyDoubleWrapper(0);
    /**
     * Guards the cancel-and-replace of transformingTask so that two transform requests do not
     * interleave that step.
     */
    private final ReentrantLock transformingTaskLock = new ReentrantLock();
    private TransformationTask transformingTask = null;

    public TransformationListWithProgress(ObservableList<E> untransformedList) {
        this.untransformedList = untransformedList;
        untransformedList.addListener(this::propagateUnderlyingListChange);
        // Any new transformer triggers a recompute, unless transforming is disabled or frozen.
        transformerProperty.addListener((observable, oldTransformer, newTransformer) -> transformIfAllowed());
        isTransformingEnabledProperty.addListener(observable -> {
            if (isTransformingEnabledProperty.get()) {
                transformIfAllowed();
            } else {
                untransform();
            }
        });
        isTransformingFrozenProperty.addListener(observable -> {
            if (isTransformingFrozenProperty.get()) {
                cancelTransformingTaskAndWait();
            } else {
                transformIfAllowed();
            }
        });
    }

    public BooleanProperty getIsTransformingEnabledProperty() {
        return isTransformingEnabledProperty;
    }

    public boolean isTransformingEnabled() {
        return isTransformingEnabledProperty.get();
    }

    public void setTransformingEnabled(boolean shouldEnable) {
        isTransformingEnabledProperty.set(shouldEnable);
    }

    public void setTransformingFrozen(boolean shouldFreeze) {
        isTransformingFrozenProperty.set(shouldFreeze);
    }

    public ObjectProperty<BiFunction<List<E>, DoubleProperty, int[]>> getTransformerProperty() {
        return transformerProperty;
    }

    /**
     * Synchronized so the flag is read under the same monitor the task holds while swapping the
     * indexes.
     */
    public synchronized ReadOnlyBooleanProperty getIsTransformedProperty() {
        return isTransformedProperty.getReadOnlyProperty();
    }

    public boolean isTransformed() {
        return getIsTransformedProperty().get();
    }

    public ReadOnlyBooleanProperty getIsInProgressProperty() {
        return isInProgressProperty.getReadOnlyProperty();
    }

    public boolean isInProgress() {
        return isInProgressProperty.get();
    }

    public ReadOnlyDoubleProperty getProgressProperty() {
        return progressProperty.getReadOnlyProperty();
    }

    public double getProgress() {
        return progressProperty.get();
    }

    @Override
    public synchronized E get(int index) {
        // When transformed, each position maps through transformedIndexes. The view's size can
        // therefore differ from the underlying list's.
        if (isTransformed()) {
            return untransformedList.get(transformedIndexes[index]);
        } else {
            return untransformedList.get(index);
        }
    }

    @Override
    public synchronized int size() {
        if (isTransformed()) {
            return transformedIndexes.length;
        } else {
            return untransformedList.size();
        }
    }

    /**
     * The change is forwarded unchanged. Its positions match this list only because transforming
     * is disabled here, so the view equals the underlying list.
     */
    private void propagateUnderlyingListChange(ListChangeListener.Change<? extends E> change) {
        if (isTransformingEnabledProperty.get()) {
            throw new IllegalStateException("Underlying list was changed while transforming still enabled.");
        }
        // fireChange notifies listeners of this list, and these checks require that to happen on
        // the JavaFX thread.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("Underlying list was changed outside the JavaFX application thread.");
        }
        fireChange(change);
    }

    private void untransform() {
        transform(null);
    }

    private void transformIfAllowed() {
        if (isTransformingEnabledProperty.get() && !isTransformingFrozenProperty.get()) {
            transform(transformerProperty.get());
        }
    }

    /**
     * The previous task is cancelled and the new one created under the lock, but the task itself
     * runs after the lock is released. A long transform therefore does not keep the lock held
     * during its work.
     */
    private void transform(BiFunction<List<E>, DoubleProperty, int[]> transformer) {
        transformingTaskLock.lock();
        try {
            cancelTransformingTaskAndWait();
            // Queued on the JavaFX thread, ahead of the matching set(false) that the task's
            // finally block queues.
            Platform.runLater(() -> isInProgressProperty.set(true));
            transformingTask = new TransformationTask(transformer);
        } finally {
            transformingTaskLock.unlock();
        }
        transformingTask.run();
    }

    private void cancelTransformingTaskAndWait() {
        transformingTaskLock.lock();
        try {
            if (transformingTask != null) {
                // Blocks until the earlier task has started and finished. cancel() interrupts the
                // thread running it, and the interruption checks in the transformer turn that into
                // an UncheckedInterruptedException.
                transformingTask.cancelOnceStartedAndWaitUntilFinished();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown unchecked, so callers of the property
            // listeners need no checked exception.
            throw new RuntimeException(e);
        } finally {
            transformingTaskLock.unlock();
        }
    }

    /**
     * Performs one transformation. It returns true when the work completes and false when it is
     * interrupted, in which case the view is left unchanged.
     */
    private class TransformationTask
    extends WaitableTask<Boolean> {

        private final BiFunction<List<E>, DoubleProperty, int[]> transformer;

        public TransformationTask(BiFunction<List<E>, DoubleProperty, int[]> transformer) {
            this.transformer = transformer;
        }

        @Override
        protected Boolean execute() {
            try {
                InterruptionChecker.throwUncheckedExceptionIfInterrupted();
                if (transformer == null) {
                    synchronized (TransformationListWithProgress.this) {
                        // Fires only when the current index array is non-empty. For example,
                        // reverting a view of 3 items over a list of 10 removes those 3 and adds
                        // 10.
                        if (TransformationListWithProgress.this.transformedIndexes.length != 0) {
                            // Taken while the list still reads through the old indexes, so it
                            // captures the transformed items being removed.
                            final List<E> removedItems = List.copyOf(TransformationListWithProgress.this);
                            TransformationListWithProgress.this.transformedIndexes = new int[0];
                            PlatformUtil.runNowOrLater(() -> {
                                TransformationListWithProgress.this.fireChange(
                                    new NonIterableChange.GenericAddRemoveChange<>(
                                        0,
                                        TransformationListWithProgress.this.untransformedList.size(),
                                        removedItems,
                                        TransformationListWithProgress.this
                                    )
                                );
                            });
                        }
                        TransformationListWithProgress.this.isTransformedProperty.set(false);
                    }
                } else {
                    // Runs outside the monitor, so get and size keep serving the old view during a
                    // long computation.
                    final var newIndexes = transformer.apply(
                        TransformationListWithProgress.this.untransformedList,
                        TransformationListWithProgress.this.progressProperty);
                    synchronized (TransformationListWithProgress.this) {
                        // A snapshot of the old view. The event reports it as removed and
                        // positions 0 up to the new length as added.
                        final List<E> removedItems = new ArrayList<>(TransformationListWithProgress.this);
                        TransformationListWithProgress.this.transformedIndexes = newIndexes;
                        TransformationListWithProgress.this.isTransformedProperty.set(true);
                        PlatformUtil.runNowOrLater(() -> {
                            TransformationListWithProgress.this.fireChange(
                                new NonIterableChange.GenericAddRemoveChange<>(
                                    0,
                                    TransformationListWithProgress.this.transformedIndexes.length,
                                    Collections.unmodifiableList(removedItems),
                                    TransformationListWithProgress.this
                                )
                            );
                        });
                    }
                }
            } catch (UncheckedInterruptedException ignored) {
                return false;
            } finally {
                // Runs on every path, including cancellation and exceptions, so the in-progress
                // flag is always cleared after being set.
                Platform.runLater(() -> {
                    TransformationListWithProgress.this.isInProgressProperty.set(false);
                });
            }
            return true;
        }
    }
}
