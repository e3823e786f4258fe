package cynezo.util;

import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

/**
 * Version of {@link DebouncedInvalidationListener} whose reaction to the very first invalidation occurs immediately,
 * without waiting.
 * <p>
 * Unlike {@link DebouncedInvalidationListener},
 * this version can be too eager and indicate observations that haven't finished changing if the observable
 * involved can undergo multiple invalidations while it's updating.
 * On the other hand, the {@link DebouncedInvalidationListener} can be too passive and
 * doesn't inform the attached code until the observables have stopped changing over continuously significant
 * periods of time.
 */
public class InstantDebouncedInvalidationListener implements InvalidationListener {

    private final int debounceMilliseconds;
    private final InvalidationListener listener;
    /**
     * With 0 as the last run time, the elapsed time for the first invalidation is the whole epoch
     * offset, so it runs immediately for any ordinary interval.
     */
    private final AtomicLong previousRunTime = new AtomicLong(0);

    public InstantDebouncedInvalidationListener(InvalidationListener listener) {
        this(100, listener);
    }

    /**
     * Constructs a new {@link InstantDebouncedInvalidationListener} using the given {@code listener}
     * that is executed instantly upon receiving an invalidation,
     * unless it was already executed less than {@code debounceMilliseconds} milliseconds before,
     * in which case that invalidation is ignored.
     *
     * @param debounceMilliseconds Minimum number of milliseconds delay allowed between event executions that
     *                             use the given {@code listener}
     * @param listener             The {@link InvalidationListener} that should be executed/invoked after
     *                             {@code debounceMilliseconds} milliseconds (at minimum) have passed since
     *                             the previous invalidation it responded to, or startup,
     *                             whichever was later.
     */
    public InstantDebouncedInvalidationListener(int debounceMilliseconds, InvalidationListener listener) {
        this.debounceMilliseconds = debounceMilliseconds;
        this.listener = listener;
    }

    @Override
    public void invalidated(Observable observable) {
        // The time is read before taking the lock. A thread waiting on the lock is judged by when
        // it arrived.
        long currentTime = System.currentTimeMillis();

        synchronized (this) {
            // The comparison is strict. With the default 100, an invalidation exactly 100 ms after
            // the last run is dropped, while one at 101 ms runs. Dropped invalidations are never
            // replayed.
            if (currentTime - previousRunTime.get() > debounceMilliseconds) {
                // Enough time has passed so we can run now
                previousRunTime.set(currentTime);
                // The listener runs while holding the lock, so concurrent invalidations wait until
                // it finishes.
                listener.invalidated(observable);
            }
        }
    }

}
