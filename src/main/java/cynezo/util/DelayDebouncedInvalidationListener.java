/*
 * Calls the wrapped listener once, delayMilliseconds after the most recent invalidation: each call
 * cancels the pending Timer and starts a new daemon one. Example: with 100 ms, calls at 0 and 60
 * ms give one call near 160 ms, on the timer thread.
 */
package cynezo.util;

import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

public class DelayDebouncedInvalidationListener implements InvalidationListener
{
	private final int delayMilliseconds;
	private final InvalidationListener listener;

	private Timer timer = null;

	public DelayDebouncedInvalidationListener(InvalidationListener listener) {
		this(100, listener);
	}

	public DelayDebouncedInvalidationListener(int delayMilliseconds, InvalidationListener listener)
	{
		this.delayMilliseconds = delayMilliseconds;
		this.listener = listener;
	}

	@Override
	public synchronized void invalidated(Observable observable)
	{
		if (timer != null) {
			timer.cancel();
		}

		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				listener.invalidated(observable);
			}
		}, delayMilliseconds);
	}
}
