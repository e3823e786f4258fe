package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import cynezo.corpus.Corpus;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsubsumedExtentIterator;
import cynezo.ui.sceneroot.main.toolwrapper.IndexSearchReceiver;
import cynezo.util.concurrent.Task;

/**
 * Parses a query and searches the index of a corpus for it, within the file extents of a subcorpus.
 * The results (the hit extents and their statistics) go to an {@link IndexSearchReceiver}.
 */
public class IndexSearchTask extends Task<Boolean> {

    public final Corpus corpus;

    private final IndexSearchReceiver receiver;
    private final String queryString;
    private final UnsubsumedExtentIterator subcorpusFileExtents;

    /**
     * @param subcorpusFileExtents the file extents to search within, or null to search the whole corpus
     */
    public IndexSearchTask(IndexSearchReceiver receiver, String queryString, Corpus corpus, UnsubsumedExtentIterator subcorpusFileExtents) {
        this.receiver = receiver;
        this.queryString = queryString;
        this.corpus = corpus;
        this.subcorpusFileExtents = subcorpusFileExtents;
    }

    @Override
    protected Boolean execute() {
        try {
            IndexSearcher indexSearcher = new IndexSearcher(corpus.getIndexDir());
            IndexSearchResults results = indexSearcher.search(corpus.getQueryParser().parse(queryString), subcorpusFileExtents);
            // A cancel during the search is noticed here, so the receiver never gets results of a
            // cancelled search.
            throwInterruptedExceptionIfCancelled();
            // The receiver runs on this thread. Anything it throws is caught below and reported as
            // a failure of this index search.
            receiver.reportIndexSearchResults(results, this);
            return true;
        } catch (InterruptedException e) {
            // An interrupt that did not come from cancelling is treated as a failure.
            if (isCancelled()) {
                receiver.notifySearchCancelled(this);
                return false;
            }
            return notifySearchFailedAndReturnFalse(e);
        } catch (Throwable e) {
            return notifySearchFailedAndReturnFalse(e);
        }
    }

    private boolean notifySearchFailedAndReturnFalse(Throwable e) {
        // The receiver gets only the message, which can be null, so the stack trace is printed
        // here.
        e.printStackTrace();
        receiver.notifySearchFailed(this, e.getMessage());
        return false;
    }
}
