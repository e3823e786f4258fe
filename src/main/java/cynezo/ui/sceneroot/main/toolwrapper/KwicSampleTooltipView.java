package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.windowextraction.WindowsExtractor;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicConfig;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicSearchState;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicTable;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicToolView;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.lazy.LazyList;

import org.apache.lucene.document.Document;

/**
 * Tooltip content showing a random sample of at most MAX_ROWS concordance rows for a list of file
 * extents. The button for the full concordance stays hidden until one of the enableFullConcordance
 * methods is called.
 */
public class KwicSampleTooltipView {
    private static final int MAX_ROWS = 5;

    @FXML
    private KwicTable table;
    @FXML
    private Button openConcordanceButton;

    private List<CorpusExtent> fileExtents;
    private Corpus corpus;
    private Subcorpus subcorpus;
    private Optional<ColumnFilter<CorpusExtent>> leftFilter;
    private Optional<ColumnFilter<CorpusExtent>> rightFilter;

    private Optional<ToolWrapperView> toolWrapperView = Optional.empty();
    private Optional<String> queryDisplayString = Optional.empty();
    private Optional<String> queryString = Optional.empty();

    public void setUp(List<CorpusExtent> fileExtents, Corpus corpus, Subcorpus subcorpus, int windowRadius, Optional<ColumnFilter<CorpusExtent>> leftFilter, Optional<ColumnFilter<CorpusExtent>> rightFilter, TextLayer textLayer) {
        // Only checked when assertions are enabled; the subcorpus is later handed unchanged to the
        // full KWIC tool.
        assert corpus.getSubcorporaIncludingDefault().contains(subcorpus);
        this.fileExtents = fileExtents;
        this.corpus = corpus;
        this.subcorpus = subcorpus;
        this.leftFilter = leftFilter;
        this.rightFilter = rightFilter;

        KwicConfig kwicConfig = new KwicConfig(new SimpleObjectProperty<>(corpus), table,
                new SimpleObjectProperty<>(windowRadius),
                new SimpleObjectProperty<>(textLayer));

        // Some table setup
        table.setUp(Optional.empty(), kwicConfig);
        // The sample is small and shuffled, so the file column is hidden and sorting is turned
        // off.
        table.fileColumn.setVisible(false);
        table.setSortable(false);

        // Compute a sample of up to MAX_ROWS concordance rows and display them in the table
        List<ContextWindow> windows = getWindows(fileExtents, corpus.getIndexDir(), windowRadius);
        table.setItems(FXCollections.observableArrayList(windows));
        table.setRowFactory(null);

        // The column filters are kept in fields so the same filters can be reapplied in the full
        // concordance.
        leftFilter.ifPresent(filter -> table.setFilterForColumn(filter, table.leftContextColumn));
        rightFilter.ifPresent(filter -> table.setFilterForColumn(filter, table.rightContextColumn));
    }

    /**
     * If both enable methods are called, the query string wins, because openFullConcordance checks
     * it first.
     */
    public void enableFullConcordance(ToolWrapperView toolWrapperView, String queryString) {
        this.toolWrapperView = Optional.of(toolWrapperView);
        this.queryString = Optional.of(queryString);
        openConcordanceButton.setVisible(true);
        openConcordanceButton.setManaged(true);
    }

    public void enableFullConcordanceViaPrefilteredExtents(ToolWrapperView toolWrapperView, String queryDisplayString) {
        this.toolWrapperView = Optional.of(toolWrapperView);
        this.queryDisplayString = Optional.of(queryDisplayString);
        openConcordanceButton.setVisible(true);
        openConcordanceButton.setManaged(true);
    }

    /**
     * Opens a new KWIC tool to the right of the originating wrapper. It is reachable only after an
     * enable method has set toolWrapperView; otherwise orElseThrow fails.
     */
    @FXML
    protected void openFullConcordance() throws IOException {
        // Create and setup a kwic tool on the tool wrapper from which we came
        ToolWrapperView newToolWrapperView = toolWrapperView.orElseThrow()
                .getMainView()
                .createToolAndSelectIt(ToolType.KWIC, toolWrapperView.orElseThrow(), Side.RIGHT);
        KwicToolView newKwicToolView = (KwicToolView) newToolWrapperView.getToolView();
        newKwicToolView.setCorpus(corpus);
        newKwicToolView.setSubcorpus(subcorpus);

        queryString.ifPresentOrElse(query -> {
                    // Perform a search with the KWIC query
                    newKwicToolView.search(query);

                    // Apply filters for context windows when search has completed.
                    BindingUtil.addTemporaryListener(newKwicToolView.getSearchStateProperty(), () -> {
                        // Filters are applied only once the search reaches COMPLETED or
                        // CANCELLED_WITH_STATS, and true is returned only in that case.
                        if (List.of(KwicSearchState.COMPLETED, KwicSearchState.CANCELLED_WITH_STATS).contains(newKwicToolView.getSearchStateProperty().get())) {
                            leftFilter.ifPresent(filter -> newKwicToolView.setFilterForColumn(FilterCreator.makeSimpleFilterCreator(filter), newKwicToolView.getLeftContextColumn()));
                            rightFilter.ifPresent(filter -> newKwicToolView.setFilterForColumn(FilterCreator.makeSimpleFilterCreator(filter), newKwicToolView.getRightContextColumn()));
                            return true;
                        }
                        return false;
                    });
                },
                // If we do not have a query string for standard search,
                // run a search from the precomputed file extent list
                () -> {
                    // Any failure, including errors, is shown in an alert, and the newly created
                    // KWIC tool is left open.
                    try {
                        IndexSearcher indexSearcher = new IndexSearcher(corpus.getIndexDir());
                        IndexSearchResults indexSearchResults = indexSearcher.generateIndexSearchResults(new FiniteExtentIterator(fileExtents));
                        newKwicToolView.search(queryDisplayString.orElseThrow(), indexSearchResults);
                    } catch (Throwable e) {
                        Alerter.showErrorAndWait(I18n.getMessageProperty("kwicSampleTooltip.errorLoadingConcordanceFromOtherTool"), e);
                    }
                });
    }

    /**
     * Returns up to MAX_ROWS context windows
     *
     * @param fileExtents the file extents from which we want to extract windows
     */
    private List<ContextWindow> getWindows(List<CorpusExtent> fileExtents, File indexDir, int windowRadius) {
        // Retrieve a sample of file extents from which we want to extract context windows
        FiniteExtentIterator sampleFileExtents = getSampleFileExtents(fileExtents);

        // Transform the sample into document extents and extract context windows
        List<ContextWindow> windows = new ArrayList<>();
        // On IOException the stack trace is printed and the windows extracted so far are returned,
        // possibly none.
        try {
            IndexSearcher indexSearcher = new IndexSearcher(indexDir);
            List<IndexDocumentExtent> docExtents = indexSearcher.convertFileExtentsToDocExtents(sampleFileExtents);

            // Process each sample document extent by extracting its context window in the full document
            for (IndexDocumentExtent docExtent : docExtents) {
                // Load document of the extent, and pick the window corresponding to the extent
                int docId = docExtent.getStartDocId();
                Document loadedDocument = indexSearcher.loadDocument(docId);
                // Each extractor gets a single extent, so its first window is the one for that
                // extent.
                windows.add(new WindowsExtractor(loadedDocument, List.of(docExtent), windowRadius, indexSearcher, docId, indexSearcher.getIndexDetails().getCorpusPosition(docId)).getWindows().get(0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return windows;
    }

    /**
     * Picks a sample of a few file extents from the given list
     * of file extents. The sample tries to spread the extents
     * over a variety of files.
     */
    private FiniteExtentIterator getSampleFileExtents(List<CorpusExtent> fileExtents) {
        // Trim file extent list if it is lazy, computing at most 1000 elements.
        int computedExtents;
        // A lazy list is computed only up to 1000 elements, and the sample is drawn from those
        // alone. Other lists are used in full.
        if (fileExtents instanceof LazyList<CorpusExtent> lazyExtents) {
            lazyExtents.computeUpTo(1000);
            computedExtents = lazyExtents.numberOfElementsComputed();
        } else {
            computedExtents = fileExtents.size();
        }
        // The copy keeps the shuffle from reordering the caller's list or a subList view of it.
        fileExtents = new ArrayList<>(fileExtents.subList(0, computedExtents));

        // Shuffle the new list and take at most MAX_ROWS extents from it.
        Collections.shuffle(fileExtents);
        List<CorpusExtent> sampledFileExtents = fileExtents.subList(0, Math.min(fileExtents.size(), MAX_ROWS));

        // Optimise the sample. The trimmed sample is not already
        // optimal because we could have a list like [id1 id1 id1 id2] and
        // pick the first 3 first ids when a better choice would be to pick [id1 id1 id2].
        if (fileExtents.size() > MAX_ROWS) {
            // Example: files [a a a b c] give counts 3, 1, 1 and a score of (9+1+1)/3 ≈ 3.67. A
            // score of 1 means every extent comes from a different file, which is the minimum, so
            // the loop stops there.
            double lowestScore = squaredExtentsPerFile(sampledFileExtents);

            // Try to progressively replace elements from the sample
            // with elements from the full list and look for improvements
            for (int i = MAX_ROWS; i < fileExtents.size() && lowestScore > 1; i++) {
                // All MAX_ROWS swaps for extent i are tried against the sample as it was at the
                // start of this round. Only the best improving one is kept.
                List<CorpusExtent> frozenSample = sampledFileExtents;
                for (int j = 0; j < MAX_ROWS; j++) {
                    List<CorpusExtent> candidate = new ArrayList<>(frozenSample);
                    candidate.set(j, fileExtents.get(i));

                    double candidateScore = squaredExtentsPerFile(candidate);
                    if (candidateScore < lowestScore) {
                        sampledFileExtents = candidate;
                        lowestScore = candidateScore;
                    }
                }
            }

            // This replacement search is greedy.
        }

        return new FiniteExtentIterator(sampledFileExtents);
    }

    /**
     * Average over files, not over extents, of the squared number of extents per item id. Example:
     * [a a b] gives (4+1)/2 = 2.5. An empty list gives 0.
     */
    private double squaredExtentsPerFile(List<CorpusExtent> extents) {
        // Compute how many extents per file
        Map<Integer, Integer> extentsPerFile = new HashMap<>();
        for (CorpusExtent extent : extents) {
            extentsPerFile.put(extent.getItemId(), extentsPerFile.getOrDefault(extent.getItemId(), 0) + 1);
        }

        // Return the average of the squares of these
        return extentsPerFile.values().stream().mapToInt(x -> x * x).average().orElse(0);
    }
}
