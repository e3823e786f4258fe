package cynezo.ui.util;

/**
 * This interface is meant to be implemented by dialog controllers.
 *
 * @param <R> The dialog result type
 */
public interface DialogController<R> {

    /**
     * Result of the dialog; each implementing controller defines what it holds.
     */
    R getResult();
}
