package cynezo.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Alternative to {@link java.util.Optional} that can additionally store null as a present value
 * instead of requiring it to be treated as it were empty.
 * <p>
 * Note that the values may be nullable, but that the {@link NullableOptional} itself is not.
 *
 * @param <T> The type of value to be stored
 */
public class NullableOptional<T> {

    private final boolean isPresent;
    /** The object contained by this {@link NullableOptional},
     * which may be null if {@link #isPresent} is true.
     * <b>Access this through {@link #get()} instead.</b> */
    private final T object;

    public NullableOptional() {
        this.isPresent = false;
        this.object = null;
    }

    /**
     * Present even when object is null.
     */
    public NullableOptional(T object) {
        this.isPresent = true;
        this.object = object;
    }

    public boolean isPresent() {
        return this.isPresent;
    }

    public boolean isEmpty() {
        return !isPresent();
    }

    public T get() {
        if (!isPresent) {
            throw new NoSuchElementException("NullableOptional is empty");
        }
        return object;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        NullableOptional<?> otherOptional = (NullableOptional<?>) other;
        // An empty instance and one holding null are unequal, because isPresent is compared as
        // well.
        return isPresent == otherOptional.isPresent &&
                Objects.equals(object, otherOptional.object);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(isPresent, object);
    }

}
