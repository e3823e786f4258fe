package cynezo.util;

/**
 * A {@link java.util.function.Supplier} lambda that can throw an exception of type {@code E}.
 * 
 * @param <T> the type results supplied by this supplier
 * @param <E> the type of {@link Throwable} thrown by this supplier.
 * 
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Throwable> {

	/**
	 * Gets a value.
	 * 
	 * @return a value.
	 */
	public T get() throws E;
}
