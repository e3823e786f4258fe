package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.util.List;

import cynezo.ir.search.ContextWindow;
import cynezo.ui.sceneroot.main.toolwrapper.IndexSearchReceiver;

/**
 * Receives the context windows extracted by a {@link KwicSearchTask}, batch by batch.
 */
public interface KwicSearchReceiver extends IndexSearchReceiver {
    /**
     * Called from the thread running the task, once per batch. The task argument lets the receiver
     * drop batches from a superseded task.
     */
    void reportWindows(List<ContextWindow> contextWindows, KwicSearchTask kwicSearchTask);
    /**
     * Called only after every batch has been reported and the channel has closed without error.
     */
    void notifyKwicSearchCompleted(KwicSearchTask kwicSearchTask);
}
