/*
 * A property whose set only records the value and passes an invalidation to a debouncing listener
 * chosen by DebounceType; when that listener fires, the last recorded value is written to the
 * underlying property. Values set and replaced within one debounce window are never seen by
 * listeners. The no-argument constructors default to a null value, 100 milliseconds and PERIODIC.
 */
package cynezo.util;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleObjectProperty;

public class DebouncedObjectProperty<T> extends SimpleObjectProperty<T>
{
	public enum DebounceType {
		INSTANT,

		// "Delayed" being based on run after a specified amount of real time since last invalidation
		DELAYED,

		PERIODIC
	}

	private final InvalidationListener debouncedListener;

	private final AtomicReference<T> latestValue = new AtomicReference<>();

	public DebouncedObjectProperty() {
		this(null);
	}

	public DebouncedObjectProperty(T initialValue) {
		this(initialValue, 100);
	}

	public DebouncedObjectProperty(T initialValue, int debounceMilliseconds) {
		this(initialValue, debounceMilliseconds, DebounceType.PERIODIC);
	}

	public DebouncedObjectProperty(T initialValue, int debounceMilliseconds, DebounceType debounceType)
	{
		super(initialValue);
		this.debouncedListener = switch (debounceType) {
			case INSTANT -> new InstantDebouncedInvalidationListener(debounceMilliseconds, observable -> actuallySetValue());
			case DELAYED -> new DelayDebouncedInvalidationListener(debounceMilliseconds, observable -> actuallySetValue());
			case PERIODIC -> new PeriodicDebouncedInvalidationListener(debounceMilliseconds, observable -> actuallySetValue());
		};
	}

	@Override
	public synchronized void set(T newValue) {
		latestValue.set(newValue);
		debouncedListener.invalidated(this);
	}

	/**
	 * Bypasses debouncing and writes on the calling thread.
	 */
	public synchronized void immediatelySet(T newValue) {
		latestValue.set(newValue);
		actuallySetValue();
	}

	/**
	 * Reads latestValue at write time, so the newest recorded value wins. With DELAYED this runs
	 * on the timer's thread.
	 */
	private synchronized void actuallySetValue() {
		super.set(latestValue.get());
	}
}
