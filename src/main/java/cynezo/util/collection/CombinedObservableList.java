/*
 * Presents several lists as one, with indexes running through the first sublist, then the second,
 * and so on. size and get walk the sublists on each call instead of keeping a copy. Two listeners
 * turn changes into this list's change events: onSublistsChanged handles sublists being added to
 * or removed from sublists, and onSublistChanged handles changes inside an observable sublist,
 * shifting their indexes by the sizes of the sublists before it. Observable sublists are listened
 * to only while they are in sublists.
 */
package cynezo.util.collection;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableListBase;
import javafx.collections.WeakListChangeListener;

/**
 * An observable list made of the items of several lists, one after the other. Changes to {@link #sublists} and to
 * those sublists that are observable are reported as changes to this list.
 *
 * @param <E> The type of items in this list.
 */
public class CombinedObservableList<E> extends ObservableListBase<E> {

    /** The lists whose items make up this list, in order. */
    public final ObservableList<List<? extends E>> sublists = FXCollections.observableArrayList();

    // Sublists are observed weakly so that they don't keep this list alive
    private final ListChangeListener<E> sublistListener = this::onSublistChanged;
    /**
     * The strong listener is held in the field above, so the weak wrapper keeps working for as
     * long as this list exists.
     */
    private final WeakListChangeListener<E> weakSublistListener = new WeakListChangeListener<>(sublistListener);

    @SafeVarargs
    public CombinedObservableList(List<? extends E>... sublists) {
        // The listener is added before setAll so that the initial sublists get the sublist
        // listener and are reported as an addition.
        this.sublists.addListener((ListChangeListener<List<? extends E>>) this::onSublistsChanged);
        this.sublists.setAll(sublists);
    }

    @Override
    public E get(int index) {
        // E.g. with sublists of sizes 3 and 2, index 4 skips the first sublist (4 - 3 = 1) and
        // returns item 1 of the second.
        for (List<? extends E> sublist : sublists) {
            if (index < sublist.size()) {
                return sublist.get(index);
            }
            index -= sublist.size();
        }
        // Reached for an index at or past the total size, while a negative index reaches the first
        // sublist's get instead.
        throw new IndexOutOfBoundsException("Index out of range for combined list of size " + size() + ".");
    }

    @Override
    public int size() {
        return totalSize(sublists);
    }

    private void onSublistsChanged(ListChangeListener.Change<? extends List<? extends E>> change) {
        beginChange();
        while (change.next()) {
            // The offset is the total size of the sublists before the changed position, after the
            // change. E.g. with sublists of sizes 3 and 2, a sublist added at position 2 gets
            // offset 5.
            int offset = totalSize(sublists.subList(0, change.getFrom()));
            if (change.wasRemoved()) {
                List<E> removed = new ArrayList<>();
                for (List<? extends E> sublist : change.getRemoved()) {
                    if (sublist instanceof ObservableList<? extends E> observableSublist) {
                        observableSublist.removeListener(weakSublistListener);
                    }
                    removed.addAll(sublist);
                }
                nextRemove(offset, removed);
            }
            if (change.wasAdded()) {
                for (List<? extends E> sublist : change.getAddedSubList()) {
                    if (sublist instanceof ObservableList<? extends E> observableSublist) {
                        observableSublist.addListener(weakSublistListener);
                    }
                }
                // The added range spans the combined sizes of all the added sublists.
                nextAdd(offset, offset + totalSize(change.getAddedSubList()));
            }
        }
        endChange();
    }

    private void onSublistChanged(ListChangeListener.Change<? extends E> change) {
        // The offset is the summed size of the sublists before the changed one, which is found by
        // identity rather than equality.
        int offset = 0;
        for (List<? extends E> sublist : sublists) {
            if (sublist == change.getList()) {
                break;
            }
            offset += sublist.size();
        }
        beginChange();
        while (change.next()) {
            if (change.wasPermutated()) {
                int[] permutation = new int[change.getTo() - change.getFrom()];
                for (int i = change.getFrom(); i < change.getTo(); i++) {
                    // Permutation targets are sublist indexes, so they are shifted by the offset
                    // too. E.g. offset 3 and a swap of sublist items 0 and 1 give the permutation
                    // [4, 3] for the combined range 3 to 5.
                    permutation[i - change.getFrom()] = offset + change.getPermutation(i);
                }
                nextPermutation(offset + change.getFrom(), offset + change.getTo(), permutation);
            } else if (change.wasUpdated()) {
                for (int i = change.getFrom(); i < change.getTo(); i++) {
                    nextUpdate(offset + i);
                }
            } else {
                // Removals are reported before additions at the same shifted position, in the
                // order of a replacement within the sublist's change.
                if (change.wasRemoved()) {
                    nextRemove(offset + change.getFrom(), change.getRemoved());
                }
                if (change.wasAdded()) {
                    nextAdd(offset + change.getFrom(), offset + change.getTo());
                }
            }
        }
        endChange();
    }

    private static int totalSize(List<? extends List<?>> lists) {
        return lists.stream().mapToInt(List::size).sum();
    }
}
