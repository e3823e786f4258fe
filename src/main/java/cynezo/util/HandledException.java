package cynezo.util;

/**
 * A checked exception indicating an error that has already been handled (e.g. reported to the user), so that callers
 * only need to stop what they are doing. The checked twin of {@link UncheckedHandledException}.
 * 
 */
public class HandledException extends Exception {

	/**
	 * Constructor without additional detail message.
	 */
	public HandledException() {
		super();
	}

	/**
	 * Constructor with additional detail message.
	 * 
	 * @param s the additional detail message.
	 */
	public HandledException(String s) {
		super(s);
	}

	/**
	 * Constructor with the causing exception.
	 * 
	 * @param throwable the causing exception.
	 */
	public HandledException(Throwable throwable) {
		// Given only a cause, the message is taken from the cause's toString, or is null when the
		// cause is null.
		super(throwable);
	}
}
