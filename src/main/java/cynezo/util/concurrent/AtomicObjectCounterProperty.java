/*
 * A read-only integer property that counts the entries of a synchronized observable set of wrapped
 * objects. increment adds a ReferenceEqualityWrapper around the object and decrement removes it.
 * The value is the set's size through Bindings.size, and every listener is attached to that
 * binding. Adding an entry equal to one already in the set leaves the count unchanged.
 */
package cynezo.util.concurrent;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import cynezo.util.ReferenceEqualityWrapper;

public class AtomicObjectCounterProperty
extends ReadOnlyIntegerProperty {

    private final ObservableSet<ReferenceEqualityWrapper> objects =
        FXCollections.synchronizedObservableSet(FXCollections.observableSet());
    /**
     * Follows the set's size and is invalidated on each set change.
     */
    private final IntegerBinding counter = Bindings.size(objects);

    public synchronized void increment(Object object) {
        objects.add(new ReferenceEqualityWrapper(object));
    }

    public synchronized void decrement(Object object) {
        final ReferenceEqualityWrapper wrapper = new ReferenceEqualityWrapper(object);
        final boolean removed = objects.remove(wrapper);
        // When the object was absent, adding and then removing it leaves the set as it was but
        // still produces set changes. This invalidates the size binding, so invalidation listeners
        // are notified even though the count is unchanged.
        if (!removed) {
            objects.add(wrapper);
            objects.remove(wrapper);
        }
    }

    @Override
    public Object getBean() {
        return null;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int get() {
        return counter.get();
    }

    @Override
    public void addListener(ChangeListener<? super Number> listener) {
        counter.addListener(listener);
    }

    @Override
    public void removeListener(ChangeListener<? super Number> listener) {
        counter.removeListener(listener);
    }

    @Override
    public void addListener(InvalidationListener listener) {
        counter.addListener(listener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        counter.removeListener(listener);
    }
}
