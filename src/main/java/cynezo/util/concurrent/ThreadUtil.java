package cynezo.util.concurrent;

public class ThreadUtil {

    /** Runs the runnable in a new daemon thread, so that it does not keep the application alive. */
    public static void runInNewThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // setDaemon has to be called before start, otherwise it throws
        // IllegalThreadStateException.
        thread.setDaemon(true);
        thread.start();
    }
}
