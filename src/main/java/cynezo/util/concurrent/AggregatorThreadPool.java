/*
 * Runs submitted tasks on a fixed-size thread pool and delivers their results to one consumer in
 * completion order. Each task puts its result into a shared Channel, or closes the channel with
 * its error. aggregateResults takes exactly as many results as tasks were submitted and numbers
 * them from 1. It may be called only once, and no task can be submitted after it starts.
 */
package cynezo.util.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import cynezo.util.ClosedException;
import cynezo.util.ThrowingSupplier;

public class AggregatorThreadPool<T> {

    private final ExecutorService threadPool;
    private final Channel<T> resultsChannel = new Channel<>();
    /**
     * Used as a one-shot flag: a count of zero means aggregation has begun.
     */
    private final CountDownLatch aggregationStarted = new CountDownLatch(1);
    private int numberOfTasks = 0;

    public AggregatorThreadPool(int numberOfThreads) {
        this.threadPool = Executors.newFixedThreadPool(numberOfThreads);
    }

    public synchronized <E extends Throwable> void execute(ThrowingSupplier<T, E> task) {
        if (aggregationStarted.getCount() == 0) {
            throw new IllegalStateException("Tasks cannot be added after aggregateResults() has been called.");
        }
        threadPool.execute(() -> {
            try {
                T result = task.get();
                resultsChannel.put(result);
            } catch (Throwable e) {
                resultsChannel.closeDueToError(e);
            }
        });
        numberOfTasks++;
    }

    public synchronized void aggregateResults(BiConsumer<T, Integer> resultConsumer)
    throws InterruptedException {
        if (aggregationStarted.getCount() == 0) {
            throw new IllegalStateException("aggregateResults() cannot be called twice.");
        }
        aggregationStarted.countDown();
        int resultsReceived = 0;
        // numberOfTasks cannot grow during this loop, because execute is synchronized on the same
        // monitor that this method holds.
        while (resultsReceived < numberOfTasks) {
            try {
                final T result = resultsChannel.takeInterruptibly();
                resultsReceived++;
                resultConsumer.accept(result, resultsReceived);
            } catch (ClosedException e) {
                final Throwable errorCausingClosure = resultsChannel.getErrorCausingClosure();
                assert errorCausingClosure != null;
                throw new RuntimeException(
                    "One of the the AggregatorThreadPool tasks threw an exception.", errorCausingClosure);
            }
        }
    }

    public void shutdownNow() {
        threadPool.shutdownNow();
    }
}
