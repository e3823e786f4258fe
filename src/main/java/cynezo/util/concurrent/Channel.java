package cynezo.util.concurrent;

import java.io.Closeable;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import cynezo.util.ClosedException;
import cynezo.util.NullableOptional;
import cynezo.util.UncheckedInterruptedException;

/**
 * An unbounded FIFO queue with a closed state. Elements are wrapped in Optional because
 * LinkedBlockingQueue rejects null, so a null element round-trips as null.
 */
public class Channel<E> implements Closeable {

    private final BlockingQueue<Optional<E>> queue = new LinkedBlockingQueue<>();
    private boolean isOpen = true;
    private Throwable errorCausingClosure;

    public synchronized boolean isOpen() {
        return isOpen;
    }

    public synchronized boolean isClosed() {
        return !isOpen;
    }

    /** Close this channel with a given Throwable.
     * <p>Once the channel is closed, no more elements can be put into it.
     * Any attempts to do so throws a ClosedException. The semantics of the
     * method are otherwise the same as the close() method. */
    public synchronized void closeDueToError(Throwable errorCausingClosure) {
        // Only the first closure is recorded. Both steps happen under the monitor, so a woken
        // taker sees the cause already set.
        if (isOpen) {
            close();
            this.errorCausingClosure = errorCausingClosure;
        }
    }

    /** Close this channel.
     * <p>Once the channel is closed, no more elements can be put into it.
     * Any attempts to do so throws a ClosedException. However, remaining
     * elements in the channel can be taken out with the take() method. Any
     * attempts to take elements from an closed and empty channel throw a
     * ClosedException. */
    @Override
    public synchronized void close() {
        isOpen = false;
        notifyAll();
    }

    public synchronized Throwable getErrorCausingClosure() {
        return errorCausingClosure;
    }

    /** Put an element into the channel. */
    public synchronized void put(E element) {
        if (isClosed()) {
            throw ClosedException.newInstance(
                "Attempt to send on closed channel.", Optional.ofNullable(errorCausingClosure));
        }
        try {
            // The queue is unbounded, so put does not block. One element arrived, so waking one
            // waiting taker is enough.
            queue.put(Optional.ofNullable(element));
            notify();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UncheckedInterruptedException(e);
        }
    }

    /** Take an element from the channel.
     * <p>If the channel is not closed and is empty, wait until an element
     * gets put in. If the channel is closed and empty, throw a ClosedException. */
    public E take() {
        try {
            return takeInterruptibly();
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked for callers that cannot declare
            // InterruptedException.
            throw new UncheckedInterruptedException(e);
        }
    }

    public synchronized E takeInterruptibly() throws InterruptedException {
        // Loops to guard against spurious wakeups. Waiting releases the monitor, so put and close
        // can proceed.
        while (queue.isEmpty() && isOpen) {
            wait();
        }
        // A closed channel still hands out its remaining elements; it throws only once it is
        // drained.
        if (queue.isEmpty() && isClosed()) {
            throw ClosedException.newInstance(
                "Attempt to read empty closed channel.", Optional.ofNullable(errorCausingClosure));
        }
        // The queue is not empty here, so take returns at once.
        return queue.take().orElse(null);
    }

    /** Take an element from the channel.
     * <p>If the channel is empty, immediately return an absent Optional. */
    public synchronized NullableOptional<E> poll() {
        final Optional<E> optional = queue.poll();
        // queue.poll returns null only when the queue is empty. A stored null arrives as an empty
        // Optional and becomes a present null.
        return optional == null ? new NullableOptional<>() : new NullableOptional<>(optional.orElse(null));
    }
}
