package cynezo.ir.search;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.windowextraction.KwicExtractionTask;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.concurrent.Channel;

/**
 * Manages a single KWIC search procedure.
 */
public class KwicSearch
{
    private final File indexDir;
    private final List<IndexDocumentExtent> docExtents;
    private final Function<Integer, CorpusPosition> docToFilePosition;
    private final int windowRadius;
    private final int maxExtentLength;
    private final Channel<List<ContextWindow>> resultsChannel;

    private IndexSearcher indexSearcher;
    private ExecutorService threadPool;

    /**
     * Setup, but don't start running, a Kwic search. Usage is:
     * a) Construct the object.
     * b) Call run() to start the background thread doing the work.
     * c) Call cancel() if you don't want any more results and want the
     *    background thread to stop - this is optional and checked by the background
     *    thread to avoid wasted work.
     *
     * @param indexDir
     *     The pathname of the directory containing the indexes for the current corpus.
     * @param docExtents
     *     The extents of the documents within the Corpus.
     * @param docToFilePosition
     *     Object that can return the extent and name of each file by specifying
     *     the itemId. XML files clash on this: the name is the file containing
     *     the XML, the extents are the fragment from the XML file itself.
     * @param windowRadius
     *     The length of the Kwic window to extract, i.e. the number of words to
     *     left and right, on either side of the matching text in each match.
     * @param maxExtentLength
     *     The maximum number of tokens for an extent that is to be retrieved.
     * @param resultsChannel
     *     The channel to send results to.
     */
    public KwicSearch(File indexDir, List<IndexDocumentExtent> docExtents,
            Function<Integer, CorpusPosition> docToFilePosition,
            int windowRadius, int maxExtentLength, Channel<List<ContextWindow>> resultsChannel)
    {
        this.indexDir = indexDir;
        // Grouping in submitTasksToThreadPool needs extents with the same start doc ID to be
        // adjacent. It relies on this sorted copy in natural order.
        this.docExtents = docExtents.stream().sorted().collect(Collectors.toList());
        this.docToFilePosition = docToFilePosition;
        this.windowRadius = windowRadius;
        // A negative maximum means no length limit.
        this.maxExtentLength = maxExtentLength < 0 ? Integer.MAX_VALUE : maxExtentLength;
        this.resultsChannel = resultsChannel;
    }

    /**
     * Starts running the search in the background.
     */
    public void run() throws IOException, InterruptedException
    {
        // The searcher is opened on the calling thread, so opening failures are thrown from run()
        // rather than sent to the channel.
        indexSearcher = new IndexSearcher(indexDir);
        // Returns at once; results and errors arrive only through resultsChannel.
        new Thread(this::extractWindows).start();
    }

    /**
     * Can be called to let the objects running in the background know
     * that their results will now be ignored.
     * Optional, but a bit neater than just leaving them to keep searching.
     */
    public void cancel()
    {
        resultsChannel.close();
    }

    /*
     * Searches the index and sends results to the results channel.
     */
    private void extractWindows()
    {
        try
        {
            extractWindowsUsingThreadPool(indexSearcher);
        }
        catch (Throwable e)
        {
            // Reporting through the channel lets the consumer tell a failure apart from a normal
            // end.
            resultsChannel.closeDueToError(e);
            return;
        } finally
        {
            // This will close the channel itself only if closeDueToError() was
            // not called.
            resultsChannel.close();
        }
    }

    private void extractWindowsUsingThreadPool(IndexSearcher indexSearcher) throws InterruptedException
    {
        submitTasksToThreadPool(indexSearcher);
        // All tasks are submitted before shutdown, because a shut-down pool rejects new tasks.
        shutdownThreadPool();
    }

    private void submitTasksToThreadPool(IndexSearcher indexSearcher)
    {
        // A new pool of ten threads is created for each run, so up to ten documents are processed
        // at once.
        threadPool = Executors.newFixedThreadPool(10);

        boolean existsExtentOverMaxLength = false;

        int previousDocId = -1;
        List<IndexDocumentExtent> extentsForDoc = new ArrayList<>();
        for (IndexDocumentExtent extent : docExtents)
        {
            // We don't want to add the task to the thread pool for doing the Kwic
            // search of this doc yet since it might have additional extent(s)
            // below it in the ordering.

            if (extent.getLength() > maxExtentLength)
            {
                // We ignore this extent, but create a flag for whether to display
                // a message at the end of asynchronous search.
                existsExtentOverMaxLength = true;
                continue;
            }

            // A document's task is submitted only when a different doc ID appears, so each
            // adjacent group of extents gets exactly one task.
            if (previousDocId == -1)
                previousDocId = extent.getStartDocId();
            else if (extent.getStartDocId() != previousDocId)
            {
                threadPool.execute(new KwicExtractionTask(previousDocId, indexSearcher,
                    extentsForDoc, windowRadius, docToFilePosition.apply(previousDocId), resultsChannel));

                // Reset the extentsForDoc list
                previousDocId = extent.getStartDocId();
                // A new list is created rather than clearing the old one, because the submitted
                // task now holds the previous list.
                extentsForDoc = new ArrayList<>();
            }

            extentsForDoc.add(extent);
        }

        // Submits the last group. Nothing is submitted when there were no extents or every extent
        // was over the limit.
        if (previousDocId != -1)
        {
            threadPool.execute(new KwicExtractionTask(previousDocId, indexSearcher,
                extentsForDoc, windowRadius, docToFilePosition.apply(previousDocId), resultsChannel));
        }

        if (existsExtentOverMaxLength)
        {
            // The alert is shown on the JavaFX thread; this method runs on a background thread and
            // does not wait for it.
            Platform.runLater(() -> Alerter.showAndWait(Alert.AlertType.INFORMATION,
                I18n.getMessageProperty("kwic.matchesTooLong", maxExtentLength)));
        }
    }

    private void shutdownThreadPool() throws InterruptedException
    {
        threadPool.shutdown();

        boolean terminated = false;
        // Polls every 100 ms so that a cancel, which closes the channel, is noticed. Tasks still
        // running after that are interrupted by shutdownNow.
        while (resultsChannel.isOpen() && !terminated)
            terminated = threadPool.awaitTermination(100L, TimeUnit.MILLISECONDS);
        if (!terminated)
            threadPool.shutdownNow();
    }
}
