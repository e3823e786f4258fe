package cynezo.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

/**
 * Receives invalidation {@link #invalidated(Observable)}
 * events and then executes/invokes the provided {@link InvalidationListener}'s
 * {@link InvalidationListener#invalidated(Observable)} method
 * at most once every {@link #debounceMilliseconds}.
 * <p>
 * This is similar to {@link InstantDebouncedInvalidationListener}
 * except that invalidations arriving too soon after the previous run are not dropped,
 * but instead a single run is scheduled for when the waiting period has passed.
 */
public class PeriodicDebouncedInvalidationListener implements InvalidationListener {

    private final int debounceMilliseconds;
    private final InvalidationListener listener;
    private final AtomicLong previousRunTime = new AtomicLong(0);
    private Timer timer = null;

    public PeriodicDebouncedInvalidationListener(InvalidationListener listener) {
        this(100, listener);
    }

    public PeriodicDebouncedInvalidationListener(int debounceMilliseconds, InvalidationListener listener) {
        this.debounceMilliseconds = debounceMilliseconds;
        this.listener = listener;
    }

    @Override
    public void invalidated(final Observable observable) {
        long currentTime = System.currentTimeMillis();

        synchronized (this) {
            if (timer != null) {
                // Cancelling any pending run means only the most recently scheduled run can fire.
                timer.cancel(); // Reset it in case an event was previously scheduled to take place after a run
            }
            // Example: interval 100, last run at 1000, now 1030, so the run is scheduled 70 ms
            // later.
            long timeToNextRun = previousRunTime.get() + debounceMilliseconds - currentTime;
            // On the first call the last run time is 0, so the result is negative and the listener
            // runs at once.
            if (timeToNextRun <= 0) {
                // Enough time has passed so we can run now
                fire(observable);
            } else {
                // Schedule a run for later
                timer = new Timer(true);
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the timer thread, so the listener must tolerate being
                                // called off the caller's thread.
                                fire(observable);
                            }
                        },
                        timeToNextRun
                );
            }
        }
    }

    /**
     * Synchronized because the timer thread calls this as well. The run time recorded is when the
     * listener actually fires.
     */
    private synchronized void fire(Observable observable) {
        previousRunTime.set(System.currentTimeMillis());
        listener.invalidated(observable);
    }

}
