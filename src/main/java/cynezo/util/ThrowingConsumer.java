package cynezo.util;

/**
 * A {@link java.util.function.Consumer} lambda that can throw an exception of type {@code E}.
 * 
 * @param <T> the type of the input to the operation
 * @param <E> the type of {@link Throwable} thrown by this consumer.
 * 
 */
@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {

	/**
	 * Perform the operation on the input.
	 *
	 * @param input the input
	 */
	public void accept(T input) throws E;
}
