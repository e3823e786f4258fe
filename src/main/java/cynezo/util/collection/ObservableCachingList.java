/*
 * Observable view over a CachingList that announces clearing as one change event.
 */
package cynezo.util.collection;

import com.sun.javafx.collections.NonIterableChange;
import com.sun.javafx.collections.ObservableListWrapper;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ObservableCachingList<E extends Serializable> extends ObservableListWrapper<E> {
    private final CachingList<E> cachingList;

    public ObservableCachingList(CachingList<E> cachingList) {
        super(cachingList);
        this.cachingList = cachingList;
    }

    @Override
    public void clear() {
        // Clearing an empty list fires no change.
        if (!isEmpty()) {
            // Moves the contents out in one step and reports them as a single removal change.
            CachingList<E> copy = cachingList.moveToNewListAndClear();
            // Listeners get a read-only view of the moved-out items.
            List<E> unmodifiableCopy = Collections.unmodifiableList(copy);
            // The range from zero to zero means nothing was added, and every former item is
            // reported as removed from index zero.
            fireChange(new NonIterableChange.GenericAddRemoveChange<>(0, 0, unmodifiableCopy, this));
        }
    }
}
