package cynezo.util;

import java.util.Optional;

/**
 * An unchecked exception thrown on an attempt to use something (a channel, reader, searcher, indexer) after it has been
 * closed.
 * 
 */
public class ClosedException extends RuntimeException {

	/**
	 * Constructor with additional detail message.
	 * 
	 * @param s the additional detail message.
	 */
	public ClosedException(String s) {
		super(s);
	}

	/**
	 * Creates an instance with the given detail message and, if present, the error that caused the closure as cause.
	 * 
	 * @param s the additional detail message.
	 * @param cause the error that caused the closure, if any.
	 * @return the new exception.
	 */
	public static ClosedException newInstance(String s, Optional<Throwable> cause) {
		final ClosedException exception = new ClosedException(s);
		// The one-argument constructor leaves the cause unset, so initCause succeeds here. An
		// empty optional leaves the exception without a cause.
		cause.ifPresent(exception::initCause);
		return exception;
	}
}
