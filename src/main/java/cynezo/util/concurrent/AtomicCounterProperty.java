/*
 * A read-only integer property whose value changes only through synchronized increment and
 * decrement methods. The value is stored in a private SimpleIntegerProperty, and all listeners are
 * registered on that property, so they run on the thread that changes the count.
 */
package cynezo.util.concurrent;

import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;

public class AtomicCounterProperty
extends ReadOnlyIntegerProperty {

    private final IntegerProperty counter;

    public AtomicCounterProperty(int initialValue) {
        this.counter = new SimpleIntegerProperty(initialValue);
    }

    public synchronized void increment() {
        increment(1);
    }

    public synchronized void increment(int amount) {
        // Plain int addition: a negative amount lowers the count, and exceeding Integer.MAX_VALUE
        // wraps around.
        counter.set(counter.get() + amount);
    }

    public synchronized void decrement() {
        counter.set(counter.get() - 1);
    }

    @Override
    public Object getBean() {
        // The counter belongs to no bean and has an empty name.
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
