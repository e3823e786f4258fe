/*
 * Exception whose message comes from an observable value, so getMessage returns that value's
 * current content each time it is called rather than a fixed string.
 */
package cynezo.util;

import javafx.beans.value.ObservableValue;

/** Type of exception whose message can change. */
public class ObservableMessageException extends Exception {

    private final ObservableValue<String> message;

    public ObservableMessageException(ObservableValue<String> message) {
        this.message = message;
    }

    public ObservableMessageException(ObservableValue<String> message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    public ObservableValue<String> getObservableMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        return message.getValue();
    }

}
