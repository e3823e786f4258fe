/*
 * Callback for index searches: the task delivers its results together with itself, or reports that
 * a Boolean task was cancelled or failed, with a heading for the failure.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.IndexSearchTask;
import cynezo.util.concurrent.Task;

public interface IndexSearchReceiver {
    /**
     * May throw any Exception, so the caller delivering results must handle failures raised while
     * they are processed.
     */
    void reportIndexSearchResults(IndexSearchResults indexSearchResults, IndexSearchTask indexSearchTask) throws Exception;
    void notifySearchCancelled(Task<Boolean> taskThatWasCancelled);
    void notifySearchFailed(Task<Boolean> taskThatFailed, String errorHeading);
}
