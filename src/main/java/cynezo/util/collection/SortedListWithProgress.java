/*
 * Sorts an observable list without moving its elements, by computing a permutation of indexes for
 * the superclass to present. The comparator property drives a binding on the superclass's
 * transformer property. A non-null comparator yields a transformer that fills an array with
 * 0..n-1, merge-sorts that array by comparing the elements the indexes point to, and returns it. A
 * null comparator yields a null transformer. While sorting, progress from 0 to 1 is pushed to the
 * JavaFX thread in steps of just over half a percent.
 */
package cynezo.util.collection;

import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

import cynezo.util.InterruptionChecker;
import cynezo.util.UncheckedInterruptedException;

public class SortedListWithProgress<E>
extends TransformationListWithProgress<E> {

    /**
     * Null means no sorting, so the binding below produces a null transformer.
     */
    private final ObjectProperty<Comparator<E>> comparatorProperty = new SimpleObjectProperty<>(null);

    public SortedListWithProgress(ObservableList<E> observableUnsortedList) {
        super(observableUnsortedList);
        // The binding is recomputed each time comparatorProperty changes, and the superclass
        // reacts to the new transformer value.
        getTransformerProperty().bind(Bindings.createObjectBinding(() -> {
            final Comparator<E> comparator = comparatorProperty.get();
            if (comparator == null) {
                return null;
            }
            return (unsortedList, progressProperty) -> {
                // Position i of the result holds the index into unsortedList of the element shown
                // at position i, so the underlying list itself is never reordered.
                final int[] newIndexes = new int[unsortedList.size()];
                for (int i = 0; i < unsortedList.size(); i++) {
                    InterruptionChecker.throwUncheckedExceptionIfInterrupted();
                    newIndexes[i] = i;
                }
                mergeSort(newIndexes, comparator, progressProperty, unsortedList);
                InterruptionChecker.throwUncheckedExceptionIfInterrupted();
                return newIndexes;
            };
        }, comparatorProperty));
    }

    public ObjectProperty<Comparator<E>> getComparatorProperty() {
        return comparatorProperty;
    }

    public void setComparator(Comparator<E> comparator) {
        this.comparatorProperty.set(comparator);
    }

    /**
     * Throttle state for progress updates, reset at the start of each top-level sort and read and
     * updated by the recursive calls.
     */
    private double lastReportedProgress;

    private void mergeSort(
        int[] array, Comparator<E> comparator, DoubleProperty progressProperty, List<E> unsortedList)
    throws UncheckedInterruptedException {
        // Set directly rather than through Platform.runLater, so the reset does not wait for the
        // JavaFX thread.
        progressProperty.set(0);
        lastReportedProgress = 0.0;
        mergeSort(array, 0, array.length, comparator, progressProperty, unsortedList);
    }

    private void mergeSort(
        int[] array, int start, int end, Comparator<E> comparator, DoubleProperty progressProperty, List<E> unsortedList)
    throws UncheckedInterruptedException {

        InterruptionChecker.throwUncheckedExceptionIfInterrupted();

        // A range of zero or one index is already sorted, which ends the recursion.
        if (start + 1 < end) {
            // For example, start 0 and end 5 give middle 2, splitting into [0, 2) and [2, 5).
            final int middle = (start + end) / 2;
            mergeSort(array, start, middle, comparator, progressProperty, unsortedList);
            mergeSort(array, middle, end, comparator, progressProperty, unsortedList);
            merge(array, start, middle, end, comparator, unsortedList);

            // Subranges finish from left to right, so end / length approximates the completed
            // fraction. For example, with 1000 indexes, finishing a range that ends at 250 gives
            // 0.25. It is reported only if it exceeds the last value by more than 0.005, which
            // caps the updates at about 200.
            final double progress = (double)end / array.length;
            if (progress > lastReportedProgress + 0.005) {
                Platform.runLater(() -> {
                    progressProperty.set(progress);
                });
                lastReportedProgress = progress;
            }
        }
    }

    /**
     * Merges the sorted runs [start, middle) and [middle, end) of array back into place, working
     * from copies of both runs.
     */
    private void merge(
        int[] array, int start, int middle, int end, Comparator<E> comparator, List<E> unsortedList)
    throws UncheckedInterruptedException {

        InterruptionChecker.throwUncheckedExceptionIfInterrupted();
        final int leftSize = middle - start;
        final int rightSize = end - middle;
        final int[] left = new int[leftSize];
        final int[] right = new int[rightSize];
        System.arraycopy(array, start, left, 0, leftSize);
        System.arraycopy(array, middle, right, 0, rightSize);
        int indexInLeft = 0;
        int indexInRight = 0;
        int indexInArray = start;
        while (indexInLeft < leftSize && indexInRight < rightSize) {
            InterruptionChecker.throwUncheckedExceptionIfInterrupted();
            // Using <= takes the left index on ties, so equal elements keep their original order
            // and the sort is stable.
            if (comparator.compare(unsortedList.get(left[indexInLeft]), unsortedList.get(right[indexInRight])) <= 0) {
                array[indexInArray] = left[indexInLeft];
                indexInLeft++;
            } else {
                array[indexInArray] = right[indexInRight];
                indexInRight++;
            }
            indexInArray++;
        }
        // At most one of these two tail loops copies anything, because the loop above stops once
        // either run is used up.
        while (indexInLeft < leftSize) {
            InterruptionChecker.throwUncheckedExceptionIfInterrupted();
            array[indexInArray] = left[indexInLeft];
            indexInLeft++;
            indexInArray++;
        }
        while (indexInRight < rightSize) {
            InterruptionChecker.throwUncheckedExceptionIfInterrupted();
            array[indexInArray] = right[indexInRight];
            indexInRight++;
            indexInArray++;
        }
    }
}
