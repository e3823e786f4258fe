package cynezo.util;

/**
 * A {@link java.util.function.BiFunction} lambda that can throw an exception of type {@code E}.
 * 
 * @param <T> the type of the first argument to the function
 * @param <U> the type of the second argument to the function
 * @param <R> the type of the result of the function
 * @param <E> the type of {@link Throwable} thrown by this function.
 * 
 */
@FunctionalInterface
public interface ThrowingBiFunction<T, U, R, E extends Throwable> {

	/**
	 * Applies this function to the given arguments.
	 *
	 * @param arg1 the first function argument
	 * @param arg2 the second function argument
	 * @return the function result
	 */
	public R apply(T arg1, U arg2) throws E;
}
