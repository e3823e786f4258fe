/*
 * Turns command-line arguments into one of three runs: index files into a directory, search an
 * existing index, or index and then search. File arguments are expanded into a flat list, with
 * directories handed to DirectoryCrawler, and indexed in shuffled order. A search groups the
 * matching extents by document and submits one WindowExtractionTask per group to a ten-thread
 * pool, then waits for every task. The static indexDir is assigned in main before indexFiles or
 * search runs, and both methods read it.
 */
package cynezo.ir;

import indexmetadata.IndexUserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cynezo.ir.index.IndexWritingException;
import cynezo.ir.index.Indexer;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;
import cynezo.ir.search.indexsearch.query.Query;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.ir.search.windowextraction.WindowExtractionTask;
import cynezo.util.file.DirectoryCrawler;

/**
 * Main class for indexing and searching from the command line without a GUI.
 */
public class CommandLineKwic {
    /**
     * Shared by indexFiles and search; main must set it before calling either.
     */
    private static File indexDir;

    public static void main(String[] args) throws IOException,
            InterruptedException, ExecutionException,
            Indexer.CannotIndexFileException, IndexWritingException,
            UnsupportedContainmentException {
        // Branch order matters: four arguments starting with "-search" match the second branch
        // before the general four-or-more case. With five or more arguments starting with
        // "-search", that word is taken as a file path.
        if (args.length >= 3 && args[0].equalsIgnoreCase("-index")) {
            // The end index is exclusive, so the last argument, the index directory, is not taken
            // as a file.
            List<File> filesToIndex = parseFilesToIndex(args, 1, args.length - 1);
            indexDir = new File(args[args.length - 1]);
            // The corpus name is the directory's last path component, so "out/idx" gives "idx".
            indexFiles(filesToIndex, indexDir.getName());
        } else if (args.length == 4 && args[0].equalsIgnoreCase("-search")) { // query, window size, index dir
            Query query = makeQuery(args[1]);
            int windowSize = parseWindowSize(args[2]);
            indexDir = new File(args[3]);
            // Only the search-only branch checks the directory; the indexing branches pass it
            // straight to Indexer.
            if (!indexDir.isDirectory())
                throw new IllegalArgumentException("Index directory provided (\"" + indexDir + "\") does not exist or is not a directory.");
            search(query, windowSize);
        } else if (args.length >= 4) {
            // Example: "a.txt b idx q 5" has length 5, so files come from indices 0 and 1, the
            // index directory is args[2], the query args[3] and the window size args[4].
            List<File> filesToIndex = parseFilesToIndex(args, 0, args.length - 3);
            indexDir = new File(args[args.length - 3]);
            Query query = makeQuery(args[args.length - 2]);
            int windowSize = parseWindowSize(args[args.length - 1]);
            // Indexing finishes with commitAndClose before search opens the same directory.
            indexFiles(filesToIndex, indexDir.getName());
            search(query, windowSize);
        } else {
            System.out.println("Illegal arguments provided.\n"
                    + "For indexing files, arguments must be of the following form:\n"
                    + "\t-index < file/directory to index>+ <directory to store indexes>\n"
                    + "For searching files already indexed, arguments must be of the following form:\n"
                    + "\t-search <search query> <window size> <directory of indexes>\n"
                    + "To both index and search, arguments must be of the following form:\n"
                    + "\t< file/directory to index>+ <directory to store indexes> <search query> <window size>");
        }
    }

    /**
     * A missing path throws IllegalArgumentException before anything is indexed; the initial
     * capacity is only a sizing hint.
     */
    private static List<File> parseFilesToIndex(String[] args, int start, int end) {
        List<File> filesToIndex = new ArrayList<>(args.length - 2);
        for (int i = start; i < end; i++) {
            File file = new File(args[i]);
            if (!file.exists()) {
                throw new IllegalArgumentException("File \"" + args[i] + "\" does not exist.");
            } else if (file.isDirectory()) {
                filesToIndex.addAll(DirectoryCrawler.getAllFiles(file));
            } else {
                filesToIndex.add(file);
            }
        }
        return filesToIndex;
    }

    private static Query makeQuery(String queryString) {
        return new QueryParser().parse(queryString);
    }

    /**
     * Zero is accepted; "-1" fails the sign check, while "3.5" or "" fail parsing, and both cases
     * surface as IllegalArgumentException.
     */
    private static int parseWindowSize(String windowSizeStr) {
        try {
            int windowSize = Integer.parseInt(windowSizeStr);
            if (windowSize < 0)
                throw new IllegalArgumentException("Illegal window size \""
                        + windowSizeStr + "\". Window size cannot be negative.");
            return windowSize;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Illegal window size \""
                    + windowSizeStr + "\". Window size must be a whole number.");
        }
    }

    private static void indexFiles(List<File> filesToIndex, String corpusName)
            throws IOException, Indexer.CannotIndexFileException, InterruptedException,
            IndexWritingException {
        System.out.println("Indexing files...");
        Indexer indexer = new Indexer(
                indexDir,
                new IndexUserInfo(corpusName).withLanguage("English")
        );
        indexer.setTokenLimit(1000);
        // Shuffling a copy leaves the caller's list in its original order.
        filesToIndex = new ArrayList<>(filesToIndex);
        Collections.shuffle(filesToIndex);
        for (File file : filesToIndex) {
            // The document name drops the last extension: "report.v2.txt" gives "report.v2",
            // "README" stays unchanged, and ".bashrc" becomes "".
            indexer.index(file, file.getName().replaceAll("\\.[^.]*$", ""));
        }
        indexer.commitAndClose(List.of(), null);
        System.out.println("Indexing complete.");
    }

    private static void search(Query query, int windowRadius)
            throws IOException,
            InterruptedException,
            ExecutionException,
            UnsupportedContainmentException {
        IndexSearcher indexSearcher = new IndexSearcher(indexDir);
        IndexSearchResults indexSearchResults = indexSearcher.search(query);
        // A null result is read as matching everything, so no windows are extracted.
        if (indexSearchResults == null) {
            System.out.println("Query matches every position/extent in the corpus!");
        } else {
            List<IndexDocumentExtent> docExtents = indexSearchResults.docExtents;
            ExecutorService threadPool = Executors.newFixedThreadPool(10);
            List<Future<Integer>> futures = new ArrayList<>();
            // -1 marks that no extent has been seen yet. Extents of one document form a single
            // task only if they are adjacent in docExtents.
            int previousDocId = -1;
            List<IndexDocumentExtent> extentsForDoc = new ArrayList<>();
            // Extents are grouped per document; each group becomes one extraction task
            for (IndexDocumentExtent extent : docExtents) {
                if (previousDocId == -1) {
                    previousDocId = extent.getStartDocId();
                } else if (extent.getStartDocId() != previousDocId) {
                    // When the document id changes, the finished group goes to a task and a fresh
                    // list is started, because the submitted task keeps the old list.
                    Future<Integer> future = threadPool.submit(new WindowExtractionTask(
                            previousDocId,
                            indexSearcher,
                            extentsForDoc,
                            windowRadius,
                            indexSearchResults.docToFilePosition.apply(previousDocId)
                    ));
                    futures.add(future);
                    previousDocId = extent.getStartDocId();
                    extentsForDoc = new ArrayList<>();
                }
                extentsForDoc.add(extent);
            }
            // Flushes the last group; it is skipped when docExtents is empty.
            if (previousDocId != -1) {
                Future<Integer> future = threadPool.submit(new WindowExtractionTask(
                        previousDocId,
                        indexSearcher,
                        extentsForDoc,
                        windowRadius,
                        indexSearchResults.docToFilePosition.apply(previousDocId)
                ));
                futures.add(future);
            }
            // Example: extents with document ids 3, 3, 7 give two tasks, one for document 3 with
            // two extents and one for document 7 with one.
            int totalOccurrences = 0;
            // get blocks until each task finishes, in submission order, and rethrows a task's
            // failure as ExecutionException.
            for (Future<Integer> future : futures) {
                totalOccurrences += future.get();
            }
            threadPool.shutdown();
        }
    }
}
