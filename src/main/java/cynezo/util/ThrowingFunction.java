package cynezo.util;

/**
 * A {@link java.util.function.Function} lambda that can throw an exception of type {@code E}.
 * 
 * @param <T> the type of the input of the function
 * @param <R> the type of the result of the function
 * @param <E> the type of {@link Throwable} thrown by this function.
 * 
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Throwable> {

    /**
     * Returns the function result of the input.
     *
     * @param input the input
     * @return the function result
     */
	public R apply(T input) throws E;
}
