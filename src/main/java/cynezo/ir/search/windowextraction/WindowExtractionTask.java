/*
 * Loads one document, builds its context windows for the given extents, and prints each window as
 * a line of fixed-width columns: left context, node, right context and file name. It returns the
 * number of windows printed.
 */
package cynezo.ir.search.windowextraction;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;

import org.apache.lucene.document.Document;

public class WindowExtractionTask implements Callable<Integer> {

    private final int docId;

    private final IndexSearcher indexSearcher;

    private final List<IndexDocumentExtent> docExtents;

    private final int windowRadius;

    private final CorpusPosition filePosition;

    private final int maxNodeWidth;

    public WindowExtractionTask(
            int docId,
            IndexSearcher indexSearcher,
            List<IndexDocumentExtent> docExtents,
            int windowRadius,
            CorpusPosition filePosition) {
        this.docId = docId;
        this.indexSearcher = indexSearcher;
        this.docExtents = docExtents;
        this.windowRadius = windowRadius;
        this.filePosition = filePosition;

        // Widest node in tokens. It stays -1 for an empty extent list, which the padding minimums
        // below absorb.
        int maxNodeWidth = -1;
        for (IndexDocumentExtent extent : docExtents) {
            maxNodeWidth = Math.max(maxNodeWidth, extent.getLength());
        }
        this.maxNodeWidth = maxNodeWidth;
    }

    @Override
    public Integer call() throws Exception {
        Document loadedDocument = indexSearcher.loadDocument(docId);
        List<ContextWindow> windows = new WindowsExtractor(loadedDocument, docExtents, windowRadius, indexSearcher, docId, filePosition).getWindows();

        String fileName = loadedDocument.get("fileName");

        // Print each window as aligned columns: left context, node, right context, file name
        int leftRightColumnWidth = 10 * windowRadius;
        // Columns allow about 10 characters per token. Example: radius 3 gives a 30-character left
        // column, right-aligned.
        int middleColumnWidth = 10 * maxNodeWidth;
        for (ContextWindow window : windows) {

            String left = window.getLeftContext(windowRadius).stream().map(Token::toWordString).collect(Collectors.joining());
            left = " ".repeat(Math.max(0, leftRightColumnWidth - left.length())) + left;
            String middle = window.getNode().stream().map(Token::toWordString).collect(Collectors.joining());

            // At least one space sits on each side of the node. An odd padding puts the extra
            // space before it: 5 gives 3 spaces before and 2 after.
            int middlePadding = Math.max(2, middleColumnWidth - middle.length());
            int lowerHalfPadding = middlePadding / 2;
            int upperHalfPadding = middlePadding - lowerHalfPadding;

            middle = " ".repeat(upperHalfPadding) + middle + " ".repeat(lowerHalfPadding);

            String right = window.getRightContext(windowRadius).stream().map(Token::toWordString).collect(Collectors.joining());
            // At least one space always separates the right context from the file name.
            right = right + " ".repeat(Math.max(1, leftRightColumnWidth - right.length()));

            System.out.println(
                    left
                    + middle
                    + right
                    + fileName
            );
        }
        return windows.size();
    }
}
