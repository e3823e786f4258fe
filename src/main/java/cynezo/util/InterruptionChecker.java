package cynezo.util;

/**
 * Provides static utility methods for checking whether a thread has been interrupted.
 */
public class InterruptionChecker {

    /**
     * Throws an {@link InterruptedException} if the current thread is interrupted.
     * <p>
     * The current thread's interruption status is cleared in the process
     * (as {@link Thread#interrupted()} does).
     *
     * @throws InterruptedException If it was interrupted
     */
    public static void throwExceptionIfInterrupted() throws InterruptedException {
        // The status is already cleared when this throws. A caller that catches the exception and
        // wants callers further up to see the interruption must interrupt the thread again.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Throws an {@link UncheckedInterruptedException} if the current thread is interrupted.
     * <p>
     * The current thread's interruption status is cleared in the process
     * (as {@link Thread#interrupted()} does).
     *
     * @throws UncheckedInterruptedException If it was interrupted
     */
    public static void throwUncheckedExceptionIfInterrupted() throws UncheckedInterruptedException {
        // The same clearing applies here. The thread is no longer marked interrupted once this
        // throws.
        if (Thread.interrupted()) {
            throw new UncheckedInterruptedException();
        }
    }

    /**
     * Clears the interrupted status of the current thread (so that it {@link Thread#isInterrupted()}
     * is no longer set).
     */
    public static void clearInterruptedStatus() {
        // Thread.interrupted() clears the interrupted status, but also returns a boolean
        // telling whether the thread was previously interrupted,
        // so we call it here without storing the result.
        Thread.interrupted();
    }

}
