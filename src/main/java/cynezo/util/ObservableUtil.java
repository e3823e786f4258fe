package cynezo.util;

import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.property.Property;

/**
 * A collection of static utility methods for dealing with {@link javafx.beans.Observable} objects.
 */
public class ObservableUtil {

    /**
     * Updates the given observable {@code property} to {@code newValue}
     * after a period of {@code delayMilliseconds} milliseconds from now,
     * unless its value changes in the meantime, in which case the scheduled update is cancelled.
     *
     * @param property          The property to be updated
     * @param newValue          The value to set the property to
     * @param delayMilliseconds The delay before the update, in milliseconds
     * @param <V>               The type of the property's value
     */
    public static <V> void setAfterDelayUnlessChanged(Property<V> property, V newValue, long delayMilliseconds) {
        // A daemon timer, so a pending update does not keep the JVM alive. Each call creates its
        // own timer thread.
        Timer timer = new Timer(true);
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread, not the JavaFX application thread.
                        property.setValue(newValue);
                    }
                },
                delayMilliseconds
        );
        // A change before the delay cancels the timer, so newValue is never written.
        BindingUtil.addEagerListener(property, timer::cancel);
    }

}
