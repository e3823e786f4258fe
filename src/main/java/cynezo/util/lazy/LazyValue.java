/*
 * Declares a value computed on first get, with isKnown telling whether it is cached.
 */
package cynezo.util.lazy;

public interface LazyValue<V> {
    V get();

    boolean isKnown();
}
