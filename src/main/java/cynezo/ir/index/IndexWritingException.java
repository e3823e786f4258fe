package cynezo.ir.index;

/**
 * Signifies that some {@link IndexWriter} write operation threw an {@link IOException}.
 *
 */
public class IndexWritingException extends Exception {

  public IndexWritingException() {
    super();
  }

  public IndexWritingException(String message) {
    super(message);
  }

  /**
   * Wraps the IOException from an IndexWriter call as the cause.
   */
  public IndexWritingException(Throwable cause) {
    super(cause);
  }

}
