package cynezo.util;

import com.google.common.collect.MapMaker;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * A class for maintaining and later detaching listeners from {@link Observable} objects.
 * Any listeners added to an observable using {@link #attach} can be detached using {@link #detachAll(Observable)},
 * or all added listeners can be removed from all observables using {@link #detachAll()}.
 * <p>
 * Observables are only weakly referenced, so they can still be garbage collected.
 */
public class ListenerManager {

    /**
     * Weakly keep links to observables so that we can put listeners on them and unbind when necessary,
     * but keep ability for the observables to be collected by the garbage collector
     * in case we forget to call {@link #detachAll(Observable)}.
     * <p>
     * As values, hold the {@link InvalidationListener} and {@link ChangeListener} objects
     * attached via {@link ListenerManager#attach(Observable, InvalidationListener)} or
     * {@link ListenerManager#attach(ObservableValue, ChangeListener)}.
     */
    private final ConcurrentMap<Observable, Set<Object>> attachedListeners;

    /**
     * Guava weak keys are compared by identity (==), not equals(). Two equal but distinct
     * observables get separate entries.
     */
    public ListenerManager() {
        // For concurrency and weak references
        attachedListeners = new MapMaker()
                .weakKeys()
                .makeMap();
    }

    public <T> void attach(ObservableValue<T> observable, ChangeListener<? super T> changeListener) {
        // The listener is added to the observable first and only then recorded.
        observable.addListener(changeListener);
        storeListener(observable, changeListener);
    }

    public void attach(Observable observable, InvalidationListener invalidationListener) {
        observable.addListener(invalidationListener);
        storeListener(observable, invalidationListener);
    }

    public <T> void detach(ObservableValue<T> observable, ChangeListener<? super T> changeListener) {
        observable.removeListener(changeListener);
        forgetListener(observable, changeListener);
    }

    public void detach(Observable observable, InvalidationListener invalidationListener) {
        observable.removeListener(invalidationListener);
        forgetListener(observable, invalidationListener);
    }

    public void detachAll() {
        // The keys are copied because detachAll(observable) removes entries while this loop runs.
        Set<Observable> observables = new HashSet<>(attachedListeners.keySet());
        for (Observable observable : observables) {
            detachAll(observable);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void detachAll(Observable observable) {
        Set<Object> values = attachedListeners.get(observable);

        if (values != null) {
            // Don't forget the individual listeners, the whole entry is removed afterwards
            for (Object listener : values) {
                // Anything that is not an InvalidationListener was recorded by the ChangeListener
                // overload, whose observable is an ObservableValue, so the cast below holds.
                if (listener instanceof InvalidationListener) {
                    observable.removeListener((InvalidationListener) listener);
                } else {
                    ((ObservableValue<T>) observable).removeListener((ChangeListener<T>) listener);
                }
            }

            attachedListeners.remove(observable);
        }
    }

    private void storeListener(Observable observable, Object listener) {
        // Each set holds one entry per listener. Attaching the same listener twice adds it to the
        // observable twice but records it once.
        Set<Object> values = attachedListeners.computeIfAbsent(observable, key -> new HashSet<>(1));
        values.add(listener);
    }

    private void forgetListener(Observable property, Object listener) {
        Set<Object> values = attachedListeners.get(property);
        if (values != null) {
            values.remove(listener);
            if (values.isEmpty()) {
                // Empty sets are dropped, so the map only holds observables that still have
                // recorded listeners.
                attachedListeners.remove(property);
            }
        }
    }

}
