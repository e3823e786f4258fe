/*
 * Declares a list whose elements are produced on demand, with queries on progress and lazy
 * mapping.
 */
package cynezo.util.lazy;

import java.util.List;
import java.util.function.Function;

public interface LazyList<E> extends List<E> {
    boolean isKnownComplete();

    boolean hasIndex(int index);

    int numberOfElementsComputed();

    void computeUpTo(int limit);

    <F> LazyList<F> map(Function<? super E, ? extends F> function);
}
