package cynezo.util;

/**
 * An unchecked exception indicating that a thread was interrupted (or a channel was closed by an interrupt).
 * 
 */
public class UncheckedInterruptedException extends RuntimeException {

	/**
	 * Constructor without additional detail message.
	 */
	public UncheckedInterruptedException() {
		super();
	}

	/**
	 * Constructor with the causing exception.
	 * 
	 * @param throwable the causing exception.
	 */
	public UncheckedInterruptedException(Throwable throwable) {
		// Being unchecked, it can pass through lambdas and interfaces that may not throw
		// InterruptedException. Given only a cause, the message is the cause's toString.
		super(throwable);
	}

	/**
	 * Constructor with additional detail message and the causing exception.
	 * 
	 * @param s the additional detail message.
	 * @param throwable the causing exception.
	 */
	public UncheckedInterruptedException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
