/*
 * Turns one document's extents into context windows and hands them to a shared channel. run loads
 * the document by id, passes it with the extents, window radius and file position to
 * WindowsExtractor, and puts the resulting list on the channel. Failures are not thrown out of
 * run; the channel is closed with the cause, so its reader learns of them there.
 */
package cynezo.ir.search.windowextraction;

import java.io.IOException;
import java.util.List;

import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.util.concurrent.Channel;

import org.apache.lucene.document.Document;

public class KwicExtractionTask implements Runnable {
    private final int docId;
    private final IndexSearcher indexSearcher;
    private final List<IndexDocumentExtent> docExtents;
    private final int windowRadius;
    private final CorpusPosition filePosition;
    // Where the results should be sent
    private final Channel<List<ContextWindow>> resultsChannel;

    public KwicExtractionTask(int docId, IndexSearcher indexSearcher,
            List<IndexDocumentExtent> docExtents, int windowRadius, CorpusPosition filePosition,
            Channel<List<ContextWindow>> resultsChannel) {
        this.docId = docId;
        this.indexSearcher = indexSearcher;
        this.docExtents = docExtents;
        this.windowRadius = windowRadius;
        this.filePosition = filePosition;
        this.resultsChannel = resultsChannel;
    }

    @Override
    public void run() {
        try {
            // Skips the document load and extraction entirely once the channel is no longer open.
            if (!resultsChannel.isOpen())
                return;
            Document loadedDocument = indexSearcher.loadDocument(docId);
            List<ContextWindow> windows = new WindowsExtractor(loadedDocument, docExtents,
                    windowRadius, indexSearcher, docId, filePosition).getWindows();
            resultsChannel.put(windows);
        } catch (IOException e) {
            // An IOException is wrapped so the error the channel carries names the document id.
            resultsChannel.closeDueToError(new RuntimeException("Could not load document with id " + docId + ".", e));
        } catch (Throwable e) {
            // Catching Throwable means runtime exceptions and errors from extraction, assertion
            // errors included, also end in a closed channel instead of escaping run.
            resultsChannel.closeDueToError(e);
        }
    }
}
