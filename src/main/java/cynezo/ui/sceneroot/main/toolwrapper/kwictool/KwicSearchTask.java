/*
 * Starts a KwicSearch that writes batches of context windows into a channel, then drains that
 * channel on the task's own thread and hands each batch to the receiver until the channel closes.
 * A closure without an error ends with notifyKwicSearchCompleted and a true result. A closure
 * caused by an error, an interrupt or any other throwable cancels the search and returns false. In
 * those cases the receiver is told of a cancellation if the task itself was cancelled, and of a
 * failure otherwise.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.KwicSearch;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.preferences.PreferencesManager;
import cynezo.util.ClosedException;
import cynezo.util.concurrent.Channel;
import cynezo.util.concurrent.Task;

/**
 * Extracts the context windows of the hits of an index search with a {@link KwicSearch},
 * and passes them on to a {@link KwicSearchReceiver} batch by batch as they arrive.
 */
public class KwicSearchTask extends Task<Boolean> {

    private final KwicSearchReceiver receiver;
    private final File indexDir;
    private final List<IndexDocumentExtent> docExtents;
    private final Function<Integer, CorpusPosition> docToFilePosition;
    private final int maxMatchLength;
    private final int windowRadius;

    /**
     * Creates a task extracting windows of the largest radius the KWIC tool can show.
     */
    public KwicSearchTask(KwicSearchReceiver receiver, File indexDir, List<IndexDocumentExtent> docExtents,
                          Function<Integer, CorpusPosition> docToFilePosition, int maxMatchLength) {
        // The view changes its shown radius by refreshing the table, never by searching again, so
        // extracting the largest radius up front keeps every choice of radius available.
        this(receiver, indexDir, docExtents, docToFilePosition, maxMatchLength, PreferencesManager.getKwic().getMaxContextRadius());
    }

    public KwicSearchTask(KwicSearchReceiver receiver, File indexDir, List<IndexDocumentExtent> docExtents,
                          Function<Integer, CorpusPosition> docToFilePosition, int maxMatchLength, int windowRadius) {
        this.receiver = receiver;
        this.indexDir = indexDir;
        this.docExtents = docExtents;
        this.docToFilePosition = docToFilePosition;
        this.maxMatchLength = maxMatchLength;
        this.windowRadius = windowRadius;
    }

    @Override
    protected Boolean execute() {
        // The channel is the only link between the KwicSearch producing windows and the loop below
        // that consumes them.
        Channel<List<ContextWindow>> channel = new Channel<>();
        KwicSearch kwicSearch = new KwicSearch(indexDir, docExtents, docToFilePosition, windowRadius, maxMatchLength, channel);
        try {
            kwicSearch.run();
            // The loop has no other exit than the channel being closed, or an exception thrown out
            // of it.
            while (true) {
                List<ContextWindow> windows;
                try {
                    windows = channel.takeInterruptibly();
                } catch (ClosedException e) {
                    // A closure caused by an error is rethrown, so the Throwable handler below
                    // reports it as a failure; a closure without one is the normal end of the
                    // search.
                    if (channel.getErrorCausingClosure() != null) {
                        throw channel.getErrorCausingClosure();
                    }
                    break;
                }
                // Each batch is passed on as soon as it is taken, so the receiver sees lines while
                // extraction is still running.
                receiver.reportWindows(windows, this);
            }
        } catch (InterruptedException e) {
            // The search is cancelled first so it stops filling the channel. An interrupt from
            // cancelling this task counts as a cancellation, and any other interrupt as a failure.
            kwicSearch.cancel();
            if (isCancelled()) {
                receiver.notifySearchCancelled(this);
                return false;
            }
            return notifySearchFailedAndReturnFalse(e);
        } catch (Throwable e) {
            kwicSearch.cancel();
            return notifySearchFailedAndReturnFalse(e);
        }
        // Reached only after the channel closed without an error.
        receiver.notifyKwicSearchCompleted(this);
        return true;
    }

    /**
     * The stack trace goes to standard error, and the receiver gets only the exception's message,
     * which may be null for exceptions created without one.
     */
    private boolean notifySearchFailedAndReturnFalse(Throwable e) {
        e.printStackTrace();
        receiver.notifySearchFailed(this, e.getMessage());
        return false;
    }
}
