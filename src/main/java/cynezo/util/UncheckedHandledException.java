package cynezo.util;

/**
 * An unchecked exception indicating an error that has already been handled.
 * 
 */
public class UncheckedHandledException extends RuntimeException {

	/**
	 * Constructor without additional detail message.
	 */
	public UncheckedHandledException() {
		// Unchecked, so it passes through lambdas and methods without a throws clause; whoever
		// catches it should not report the error again.
		super();
	}

	/**
	 * Constructor with additional detail message.
	 * 
	 * @param s the additional detail message.
	 */
	public UncheckedHandledException(String s) {
		super(s);
	}

	/**
	 * Constructor with the causing exception.
	 * 
	 * @param throwable the causing exception.
	 */
	public UncheckedHandledException(Throwable throwable) {
		super(throwable);
	}
}
