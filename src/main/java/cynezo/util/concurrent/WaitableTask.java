/*
 * Adds three latches to Task so another thread can cancel the task once it has started and then
 * block until execute has ended, or until the finish callback has also run. call() opens the
 * started latch before running, the finished latch whether execute returns or throws, and the
 * callback latch last on every path. The callback runs only after a normal return.
 */
package cynezo.util.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import cynezo.util.HandledException;
import cynezo.util.UncheckedHandledException;

public abstract class WaitableTask<V>
extends Task<V> {

    private final CountDownLatch startedLatch = new CountDownLatch(1);
    private final CountDownLatch finishedLatch = new CountDownLatch(1);
    private final CountDownLatch callbackFinishedLatch = new CountDownLatch(1);

    private Consumer<V> callback = null;

    public void cancelOnceStartedAndWaitUntilFinished()
    throws InterruptedException {
        // Waiting for the start matters: a task cancelled before it runs never enters call(), so
        // finishedLatch would never open.
        startedLatch.await();
        cancel();
        finishedLatch.await();
    }

    public void cancelOnceStartedAndWaitUntilCallbackFinished()
    throws InterruptedException {
        cancelOnceStartedAndWaitUntilFinished();
        callbackFinishedLatch.await();
    }

    public synchronized void setOnFinished(Runnable callback) {
        // Adapts a Runnable so it ignores the result value.
        this.callback = value -> callback.run();
    }

    public synchronized void setOnFinished(Consumer<V> callback) {
        this.callback = callback;
    }

    @Override
    final protected V call()
    throws Exception {
        try {
            final V returnValue;
            try {
                startedLatch.countDown();
                returnValue = super.call();
            } finally {
                finishedLatch.countDown();
            }
            // Synchronized with the setters, so the callback cannot be replaced while it runs.
            synchronized (this) {
                if (callback != null) {
                    callback.accept(returnValue);
                }
                return returnValue;
            }
        } catch (HandledException | UncheckedHandledException e) {
            // Leave these exceptions as they are.
            throw e;
        } catch (Throwable e) {
            // Output other exceptions for debugging purposes.
            e.printStackTrace();
            throw e;
        } finally {
            // Opened on every path, including exceptions, so a thread waiting for the callback
            // does not block forever when no callback ran.
            callbackFinishedLatch.countDown();
        }
    }
}
