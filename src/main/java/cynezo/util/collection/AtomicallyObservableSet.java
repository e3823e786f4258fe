package cynezo.util.collection;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;

/**
 * An observable set whose listeners can be notified of several changes at once: changes made within
 * {@link #doAtomically(Runnable)} are passed on to the listeners only when it finishes, with invalidation listeners
 * notified just once.
 *
 * @param <E> The type of items in this set.
 */
public class AtomicallyObservableSet<E> extends AbstractSet<E> implements ObservableSet<E> {

    private final ObservableSet<E> set = FXCollections.observableSet();
    private final List<InvalidationListener> invalidationListeners = new ArrayList<>();
    private final List<SetChangeListener<? super E>> changeListeners = new ArrayList<>();
    private final List<SetChangeListener.Change<? extends E>> pendingChanges = new ArrayList<>();
    private boolean inAtomicBlock = false;

    public AtomicallyObservableSet() {
        // Every change of the inner set is queued. Outside an atomic block the queue is passed on
        // at once, so it then holds one change.
        set.addListener((SetChangeListener<E>) change -> {
            pendingChanges.add(change);
            if (!inAtomicBlock) {
                notifyListeners();
            }
        });
    }

    /**
     * Runs the runnable, then notifies the listeners of all the changes it made to this set.
     */
    public void doAtomically(Runnable runnable) {
        // Nesting is not counted. The inner call's end clears the flag, so later changes of the
        // outer call are passed on one by one.
        inAtomicBlock = true;
        try {
            runnable.run();
        } finally {
            inAtomicBlock = false;
            // Runs even if the runnable throws, so the changes it made before failing still reach
            // the listeners.
            notifyListeners();
        }
    }

    private void notifyListeners() {
        if (!pendingChanges.isEmpty()) {
            // The queue is emptied before notifying, so a listener that changes this set starts a
            // fresh batch instead of seeing changes twice.
            List<SetChangeListener.Change<? extends E>> changes = new ArrayList<>(pendingChanges);
            pendingChanges.clear();
            // The changes come from the inner set, so their getSet() is that set, not this one.
            // Invalidation listeners hear once per batch.
            new ArrayList<>(changeListeners).forEach(listener -> changes.forEach(listener::onChanged));
            new ArrayList<>(invalidationListeners).forEach(listener -> listener.invalidated(this));
        }
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public void addListener(SetChangeListener<? super E> listener) {
        changeListeners.add(listener);
    }

    @Override
    public void removeListener(SetChangeListener<? super E> listener) {
        changeListeners.remove(listener);
    }

    @Override
    public void addListener(InvalidationListener listener) {
        invalidationListeners.add(listener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        invalidationListeners.remove(listener);
    }
}
