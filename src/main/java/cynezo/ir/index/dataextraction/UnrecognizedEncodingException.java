/*
 * Checked exception for a text file whose encoding can be neither detected nor used for decoding.
 */
package cynezo.ir.index.dataextraction;

public class UnrecognizedEncodingException extends Exception {
    public UnrecognizedEncodingException() {
    }

    public UnrecognizedEncodingException(Throwable cause) {
        super(cause);
    }
}
