package cynezo.util;

import java.util.Objects;

/**
 * This class wraps an {@link Object}, implementing {@link #equals(Object)} using the <code>==</code> operator.
 * <br>
 * This class is intended for when instances of a certain class have some form of value-based <code>hashCode</code> and <code>equals</code> implementation, but you want to collect different instances of the class that have the same value in a {@link java.util.Set} or {@link java.util.Map} without them overriding each other. For that, wrap them in instances of this class and pass the wrappers into the {@link java.util.Set}/{@link java.util.Map}.
 * 
 */
public class ReferenceEqualityWrapper {
	/** The wrapped object. */
	private final Object obj;

	
	/**
	 * Constructor.
	 * 
	 * @param obj the object to be wrapped.
	 */
	public ReferenceEqualityWrapper(Object obj) {
		// Null may be wrapped; two wrappers of null are equal and both hash to 0.
		this.obj = obj;
	}

	/**
	 * Returns <code>true</code> if the argument is a {@link ReferenceEqualityWrapper} wrapping the same instance, or <code>false</code> if not.
	 */
	@Override
	public boolean equals(Object other) {
		// Wrappers around distinct but equal objects are unequal, which is what keeps them apart
		// in a set.
		return other instanceof ReferenceEqualityWrapper
				&& obj == ((ReferenceEqualityWrapper) other).obj;
	}

	/**
	 * Hashes the wrapped object with {@link System#identityHashCode(Object)}.
	 */
	@Override
	public int hashCode() {
		// Agrees with equals, as the same instance always yields the same identity hash.
		return System.identityHashCode(obj);
	}

	/**
	 * Calls {@link Object#toString()} on the wrapped object.
	 */
	@Override
	public String toString() {
		return obj.toString();
	}
}
