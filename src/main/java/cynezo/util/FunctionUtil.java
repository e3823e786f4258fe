package cynezo.util;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A collection of static utility methods for dealing with function interfaces.
 */
public class FunctionUtil {

    /**
     * Creates a {@link Supplier} of a final output which is derived by applying provided {@code mapping}
     * to actually-retrieved outputs of a separately provided {@code initialSupplier}.
     *
     * @param initialSupplier Provides an initial input to be transformed using {@code mapping}
     * @param mapping         Used to transform {@code initialSupplier} outputs into final output
     * @param <T>             Type of input provided by {@code initialSupplier}
     * @param <R>             Type of output to be produced by the new composed {@link Supplier}
     * @return A new {@link Supplier} that consists of first calling {@code initialSupplier}, then applying the
     * resulting output to {@code mapping}, as if concatenating the two into one, except that {@code initialSupplier}
     * is called fresh for each invocation of the returned {@link Supplier}.
     */
    public static <T, R> Supplier<R> compose(Supplier<T> initialSupplier, Function<T, R> mapping) {
        // mapping receives whatever initialSupplier returns, including null. Nothing is cached
        // between calls.
        return () -> mapping.apply(initialSupplier.get());
    }

    /**
     * Creates a {@link Supplier} of a final output which is derived by applying provided {@code mapping}
     * to actually-retrieved outputs of a separately provided {@code initialSupplier},
     * except where that produced null, in which case null is returned directly.
     *
     * @param initialSupplier Provides an initial input to be transformed using {@code mapping}
     * @param mapping         Used to transform {@code initialSupplier} outputs into final output
     * @param <T>             Type of input provided by {@code initialSupplier}
     * @param <R>             Type of output to be produced by the new composed {@link Supplier}
     * @return A new {@link Supplier} that consists of/behaves like calling {@code mapping} with the output of
     * {@code initialSupplier} provided that output wasn't null, or just returning null otherwise.
     * Similarly to {@link #compose(Supplier, Function)},
     * {@code initialSupplier} is called fresh for each invocation of the returned {@link Supplier},
     * not just once initially.
     */
    public static <T, R> Supplier<R> composePreservingNull(Supplier<T> initialSupplier, Function<T, R> mapping) {
        return () -> {
            T intermediateResult = initialSupplier.get();
            // A null result never reaches mapping, so mapping may assume a non-null argument.
            return intermediateResult == null ? null : mapping.apply(intermediateResult);
        };
    }

    /**
     * Creates a {@link Supplier} that only produces the original supplier's outputs
     * if those pass a particular predicate.
     *
     * @param supplier The original {@link Supplier} to be modified
     * @param filter   A {@link Predicate} applied to determine whether outputs should be used
     * @param <R>      The return type of the original supplier
     * @return A new {@link Supplier} that consists of calling the original one multiple times (if needed)
     * until an output is found that passes the {@link Predicate} {@code filter},
     * i.e., such that {@code filter.test(output) == true}.
     */
    public static <R> Supplier<R> filteredSupplier(Supplier<R> supplier, Predicate<R> filter) {
        // There is no retry limit. If supplier never yields a value that passes filter, get()
        // never returns. Rejected values are discarded, and any side effects of supplier repeat on
        // each attempt. filter must accept null itself if supplier can return null.
        return () -> {
            R result;
            do {
                result = supplier.get();
            } while (!filter.test(result));

            return result;
        };
    }

    /**
     * Creates a {@link Supplier} that only produces the original supplier's outputs
     * if those pass a particular predicate, except for where that original supplier produced null,
     * in which case the new supplier returns null directly.
     *
     * @param supplier The original {@link Supplier} to be modified
     * @param filter   A {@link Predicate} applied to determine whether outputs should be used
     * @param <R>      The return type of the original supplier
     * @return A new {@link Supplier} that consists of calling the original one,
     * except where that produces a null value, in which case that value is directly returned.
     * Otherwise however,
     * this retries calling it if the outputs it gives do not satisfy the given {@link Predicate} {@code filter},
     * returning the first one that does satisfy it.
     */
    public static <R> Supplier<R> filteredSupplierPreservingNull(Supplier<R> supplier, Predicate<R> filter) {
        return () -> {
            R result;
            // A null ends the loop without being tested, so filter never sees null. A supplier
            // that yields neither null nor a passing value keeps this looping forever.
            do {
                result = supplier.get();
            } while (result != null && !filter.test(result));

            return result;
        };
    }

}
