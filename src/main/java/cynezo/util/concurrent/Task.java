/*
 * Extends the JavaFX Task so that subclasses implement execute(). call() stores each normal return
 * value in an atomic NullableOptional, which any thread can read through getResultSoFar. Helpers
 * let a caller run the task on a daemon thread, run it on the current thread and read the result,
 * or read the value through the JavaFX thread. Four cancellation checks clear the thread's
 * interrupted status and then throw one of four exception types.
 */
package cynezo.util.concurrent;

import java.util.concurrent.atomic.AtomicReference;

import cynezo.ui.util.PlatformUtil;
import cynezo.util.HandledException;
import cynezo.util.InterruptionChecker;
import cynezo.util.NullableOptional;
import cynezo.util.UncheckedHandledException;
import cynezo.util.UncheckedInterruptedException;

public abstract class Task<V>
extends javafx.concurrent.Task<V> {

    /**
     * Stays empty until execute returns normally, and remains empty if it throws.
     */
    private final AtomicReference<NullableOptional<V>> result = new AtomicReference<>(new NullableOptional<>());

    /**
     * Wraps a Runnable as a task whose result is true after the runnable returns.
     */
    public static Task<Boolean> newInstance(Runnable runnable) {
        return new Task<>() {
            @Override
            protected Boolean execute() {
                runnable.run();
                return true;
            }
        };
    }

    public void runInNewThread() {
        Thread thread = new Thread(this);
        // A daemon thread does not keep the JVM running after other threads end.
        thread.setDaemon(true);
        thread.start();
    }

    public V runAndGetResult() {
        run();
        return getResultSoFar().get();
    }

    public NullableOptional<V> getResultSoFar() {
        return result.get();
    }

    public V waitAndGetResult() {
        try {
            // A JavaFX task's value is read on the JavaFX thread, so it is fetched through
            // PlatformUtil.
            return PlatformUtil.getValueInterruptiblyFromFxThread(this::getValue);
        } catch (InterruptedException e) {
            // The interrupt is cleared, and null is returned when it came from cancellation. Any
            // other interrupt is rethrown unchecked.
            InterruptionChecker.clearInterruptedStatus();
            if (isCancelled()) {
                return null;
            } else {
                throw new UncheckedInterruptedException(e);
            }
        }
    }

    /**
     * Cancelling a running JavaFX task interrupts its thread, so each check clears that status
     * before converting the cancellation into its exception type.
     */
    public void throwInterruptedExceptionIfCancelled() throws InterruptedException {
        if (isCancelled()) {
            InterruptionChecker.clearInterruptedStatus();
            throw new InterruptedException();
        }
    }

    public void throwUncheckedInterruptedExceptionIfCancelled() throws UncheckedInterruptedException {
        if (isCancelled()) {
            InterruptionChecker.clearInterruptedStatus();
            throw new UncheckedInterruptedException();
        }
    }

    public void throwHandledExceptionIfCancelled() throws HandledException {
        if (isCancelled()) {
            InterruptionChecker.clearInterruptedStatus();
            throw new HandledException(new InterruptedException());
        }
    }

    public void throwUncheckedHandledExceptionIfCancelled() {
        if (isCancelled()) {
            InterruptionChecker.clearInterruptedStatus();
            throw new UncheckedHandledException(new InterruptedException());
        }
    }

    protected abstract V execute()
    throws Exception;

    @Override
    protected V call()
    throws Exception {
        final V returnValue = execute();
        // Set only after execute returns, so a thrown exception leaves the earlier empty value in
        // place.
        result.set(new NullableOptional<>(returnValue));
        return returnValue;
    }
}
