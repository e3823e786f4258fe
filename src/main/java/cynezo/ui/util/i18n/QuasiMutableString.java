package cynezo.ui.util.i18n;

import javafx.beans.property.ReadOnlyStringPropertyBase;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;

/**
 * Represents a string with a fixed canonical value and a changeable
 * displayed value.
 */
public class QuasiMutableString extends ReadOnlyStringPropertyBase {
	
	private final String immutableValue;
	private final ObservableValue<String> mutableValue;
	
	public QuasiMutableString(String value) {
		// Both values are the same string. The wrapper is never written, so the displayed value
		// never changes.
		this(value, new ReadOnlyStringWrapper(value).getReadOnlyProperty());
	}
	
	/**
	 * @param immutableValue an immutable String constant that can be
	 *                       returned when a non-changeable String is
	 *                       required
	 * @param mutableValue an observable wrapper around the String, whose
	 *                     value is always the current String
	 */
	public QuasiMutableString(String immutableValue,
			ObservableValue<String> mutableValue) {
		this.immutableValue = immutableValue;
		this.mutableValue = mutableValue;
		// Re-fires every change of mutableValue as a change of this property. The listener lambda
		// captures this object, so mutableValue keeps it reachable.
		mutableValue.addListener(
				(observable, oldValue, newValue) -> fireValueChangedEvent());
	}
	
	/**
	 * Returns the immutable, "canonical" value given when this object was
	 * created. Unlike {@link #get()}, it never changes over the object's
	 * lifetime, so it can be used e.g. to store in a user preferences file.
	 */
	public String toCanonicalString() {
		return immutableValue;
	}
	
	/**
	 * Returns a formatted representation of the quasi-mutable string,
	 * intended for human reading.
	 *
	 * The value that is returned by this method is in no way guaranteed to be
	 * static. For the same object, it may vary over the object's lifetime.
	*/
	@Override
	public String toString() {
		return get();
	}
	
	/**
	 * Not attached to any bean, so there is no bean and the name is empty.
	 */
	@Override
	public Object getBean() {
		return null;
	}
	
	@Override
	public String getName() {
		return "";
	}
	
	/**
	 * Returns a formatted representation of the quasi-mutable string,
	 * intended for human reading.
	 *
	 * The value that is returned by this method is in no way guaranteed to be
	 * static. For the same object, it may vary over the object's lifetime.
	 */
	@Override
	public String get() {
		// No value is cached here; every read goes straight to mutableValue.
		return mutableValue.getValue();
	}
}
