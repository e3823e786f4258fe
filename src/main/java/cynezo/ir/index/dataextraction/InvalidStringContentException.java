/*
 * Checked exception, so callers must catch or declare it; each constructor forwards its optional
 * message and cause to Exception unchanged.
 */
package cynezo.ir.index.dataextraction;

/**
 * A string does not match an expected pattern.
 */
public class InvalidStringContentException extends Exception {
    public InvalidStringContentException() {
    }

    public InvalidStringContentException(String message) {
        super(message);
    }

    public InvalidStringContentException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidStringContentException(Throwable cause) {
        super(cause);
    }
}
