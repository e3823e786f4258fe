/*
 * Shows one collocation search in a tab: a query runs in three background stages whose results
 * fill a collocation table and a summary grid. search() starts an index search, and its results
 * start a KWIC search whose context windows feed a CollocationRecorder. When that finishes,
 * populateTable() starts a row-creation task whose rows are appended to the table. Every task
 * callback moves to the JavaFX thread with Platform.runLater and is ignored unless the reporting
 * task is still taskInProgress, so a newer search replaces older ones. The searchState property
 * drives the summary labels, progress bars and cancelled notice through bindings made once in
 * setUp().
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import javax.script.ScriptException;

import cynezo.corpus.Corpus;
import cynezo.corpus.IndexDetails;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.SearchStatistics;
import cynezo.preferences.PreferencesManager;
import cynezo.statisticalmeasures.CollocationMeasure;
import cynezo.ui.node.CopyableLabel;
import cynezo.ui.node.ProgressControl;
import cynezo.ui.sceneroot.main.toolwrapper.Searchable;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.CollocationRecorder;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.CollocationRowsReceiver;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollConfig;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollToolView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationMeasureColumn;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTable;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.IndexSearchTask;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicSearchReceiver;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicSearchTask;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;

import org.renjin.eval.EvalException;

/**
 * Receives callbacks from the index, KWIC and row-creation tasks it starts, and serves as the
 * Searchable for its tool view. searchState, filteringProcessCount, table and config are inherited
 * rather than declared here.
 */
public class GraphCollTabView extends GraphCollFilterable implements Searchable, KwicSearchReceiver, CollocationRowsReceiver {
    /**
     * Passed to each KwicSearchTask as the maximum query match length, alongside the maximum
     * window radius from preferences.
     */
    private static final int MAX_QUERY_MATCH_LENGTH = 100;

    @FXML
    private GridPane searchSummaryGrid;
    @FXML
    private CopyableLabel queryLabel;
    @FXML
    private CopyableLabel filterLabel;
    @FXML
    private CopyableLabel hitsLabel;
    @FXML
    private CopyableLabel textsLabel;
    @FXML
    private CopyableLabel collocatesLabel;
    @FXML
    private CopyableLabel filterCollocatesLabel;
    @FXML
    private GraphCollTable graphCollTable;
    @FXML
    private ProgressControl searchProgressControl;
    @FXML
    private ProgressControl filterProgressControl;
    @FXML
    private ProgressControl sortProgressControl;
    @FXML
    private HBox cancelledNotice;
    @FXML
    private Label cancelledNoticeNumber;

    /**
     * Holds the hit, text-hit and collocate counts. Its properties feed the summary labels, and
     * its values are written into saved results.
     */
    private final GraphCollStatistics statistics = new GraphCollStatistics();
    /**
     * Null until a KWIC search completes, and null again after clearResults(). Exposed only
     * read-only through getWindowPositionCountProperty().
     */
    private final ReadOnlyObjectWrapper<Integer> windowPositionCountProperty = new ReadOnlyObjectWrapper<>();
    /**
     * Fraction of search hits whose context windows have been recorded. It is raised only in steps
     * larger than 0.005 and reset to 0 by clearResults().
     */
    private final DoubleProperty debouncedKwicSearchProgress = new SimpleDoubleProperty(0.0);
    /**
     * Progress figure of the row-creation task, shown by the search bar while the state is
     * LOADING_TABLE.
     */
    private final DoubleProperty tablePopulationProgress = new SimpleDoubleProperty(0.0);

    private GraphCollToolView graphCollToolView;

    /**
     * A plain field, not a property: bindings that read it recompute only when searchState
     * changes, so it must be assigned before the state is set.
     */
    private String queryString;
    /**
     * Created fresh for each search. populateTable() needs it to be non-null.
     */
    private CollocationRecorder collocationRecorder;
    /**
     * The task whose callbacks are honoured; callbacks from any other instance are dropped by
     * identity comparison. Cleared when rows finish, on cancel and on failure.
     */
    private Task<Boolean> taskInProgress;

    /**
     * Set by applyInitialFiltersAndSorting() and cleared nowhere in this class, so the default
     * filters and sorting are applied at most once per view.
     */
    private boolean initialFiltersAndSortingDone = false;

    /**
     * Builds the document extents handed to the KWIC search, one per file extent, using the
     * per-document token limit and the file-to-document ids read from the corpus index directory.
     * A file extent with tokens takes the docExtent at the same list index, so the two lists are
     * expected to line up by position. An IOException from reading the index details is rethrown
     * as UncheckedIOException.
     */
    public static List<IndexDocumentExtent> getAdjustedDocExtents(IndexSearchResults indexSearchResults, Corpus corpus) {
        List<IndexDocumentExtent> adjustedDocExtents = new ArrayList<>(indexSearchResults.docExtents.size());
        try {
            IndexDetails indexDetails = new IndexDetails(corpus.getIndexDir());
            int docTokenLimit = indexDetails.getDocTokenLimit();
            for (int i = 0; i < indexSearchResults.fileExtents.size(); i++) {
                CorpusExtent fileExtent = indexSearchResults.fileExtents.get(i);
                // Only extents containing no tokens are remapped; every other extent is copied
                // unchanged.
                if (fileExtent.getTokensContained() == 0) {
                    List<Integer> docIdsForFile = indexDetails.getDocIdsForFile(fileExtent.getItemId());
                    // Map the file extent onto the index document that holds its first token
                    int numberInSeries = Math.min(docIdsForFile.size() - 1, fileExtent.getNumberOfFirstTokenFromEnd() / docTokenLimit);
                    int docId = docIdsForFile.get(numberInSeries);
                    // Example: with a limit of 1000, a first token 2500 from the end and 5
                    // document ids, numberInSeries is 2 and the offset is 2500 - 2000 = 500. With
                    // only 2 ids, min() caps numberInSeries at 1 and the offset becomes 1500.
                    int docTokenNumber = fileExtent.getNumberOfFirstTokenFromEnd() - (numberInSeries * docTokenLimit);
                    IndexDocumentExtent adjustedDocExtent = new IndexDocumentExtent(docId, docTokenNumber, 0);
                    adjustedDocExtents.add(adjustedDocExtent);
                } else {
                    adjustedDocExtents.add(indexSearchResults.docExtents.get(i));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A null comparator sorts by the extents' natural ordering.
        adjustedDocExtents.sort(null);
        return adjustedDocExtents;
    }

    /**
     * Must run once after FXML injection and before any search. It stores the tool view and
     * initialises the inherited filtering state with graphCollTable. It then wires the summary,
     * the filtering-finished listener, the scoring triggered by sorting, and every progress and
     * notice binding.
     */
    public void setUp(GraphCollToolView graphCollToolView, GraphCollConfig graphCollConfig,
                      StringProperty edgeLengthColumnNameProperty, StringProperty nodeSizeColumnNameProperty,
                      StringProperty nodeColorColumnNameProperty, StringProperty nodePositionColumnNameProperty) {
        this.graphCollToolView = graphCollToolView;
        super.setUp(graphCollConfig, graphCollTable, edgeLengthColumnNameProperty, nodeSizeColumnNameProperty,
                nodeColorColumnNameProperty, nodePositionColumnNameProperty);

        setUpSearchSummary();

        setUpFilteringFinishedListener();

        // On each change of the table comparator, scores are batch-calculated for every
        // CollocationMeasureColumn in the sort order; other sort columns need nothing. Nothing
        // happens while there are no rows or when sorting was removed.
        table.comparatorProperty().addListener(observable -> {
            try {
                ObservableList<CollocationRow> rows = table.unfilteredRows;
                Comparator<CollocationRow> comparator = table.getComparator();
                if (rows.isEmpty() || comparator == null) {
                    return;
                }
                ObservableList<TableColumn<CollocationRow, ?>> columnsToSort = table.getSortOrder();
                for (TableColumn<CollocationRow, ?> columnToSort : columnsToSort) {
                    if (columnToSort instanceof CollocationMeasureColumn) {
                        CollocationMeasure collocationMeasure = ((CollocationMeasureColumn) columnToSort).measure;
                        table.batchCalculateScores(collocationMeasure);
                    }
                }
            } catch (ScriptException e) {
                // Script errors and R evaluation errors leave the listener unchecked. For an R
                // error, the message is the first element of the R condition.
                throw new RuntimeException(e);
            } catch (EvalException e) {
                String message = e.getCondition().getElementAsSEXP(0).asString();
                throw new RuntimeException("R function batchCalculate() threw an error: " + message, e);
            }
        });

        // The search bar is visible only in the three loading states.
        searchProgressControl.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> List.of(GraphCollSearchState.LOADING_INITIAL_STATS, GraphCollSearchState.LOADING_COLLOCATIONS,
                        GraphCollSearchState.LOADING_TABLE).contains(searchState.get()),
                searchState));

        // The filter and sort bars can appear only once rows exist, that is after completion or
        // after a cancel during table loading.
        BooleanBinding stateHasCollocations = searchState.isEqualTo(GraphCollSearchState.COMPLETED)
                .or(searchState.isEqualTo(GraphCollSearchState.CANCELLED_WITH_COLLOCATIONS));
        filterProgressControl.visibleProperty().bind(stateHasCollocations.and(filteringProcessCount.greaterThan(0)));
        sortProgressControl.visibleProperty().bind(stateHasCollocations.and(table.getIsSortingProperty()));

        searchProgressControl.progressProperty().bind(Bindings.createDoubleBinding(() -> {
            double progress;
            // LOADING_INITIAL_STATS has no measurable fraction, so the bar is indeterminate.
            // States not listed, such as BLANK, FAILED or the cancelled ones, show 0.
            switch (searchState.get()) {
                case COMPLETED:
                    progress = 1.0;
                    break;
                case LOADING_INITIAL_STATS:
                    progress = ProgressBar.INDETERMINATE_PROGRESS;
                    break;
                case LOADING_COLLOCATIONS:
                    progress = debouncedKwicSearchProgress.get();
                    break;
                case LOADING_TABLE:
                    progress = tablePopulationProgress.get();
                    break;
                default:
                    progress = 0;
                    break;
            }
            return progress;
        }, searchState, debouncedKwicSearchProgress, tablePopulationProgress));

        // While the filtering count is positive but the table does not report filtering, the bar
        // shows as indeterminate.
        filterProgressControl.progressProperty().bind(Bindings.createDoubleBinding(
                () -> table.isFiltering() ? table.getFilteringProgress() : ProgressBar.INDETERMINATE_PROGRESS,
                table.getIsFilteringProperty(), table.getFilteringProgressProperty()));
        sortProgressControl.progressProperty().bind(table.getSortingProgressProperty());

        // Visible in each of the three cancelled states.
        cancelledNotice.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> List.of(GraphCollSearchState.CANCELLED_WITHOUT_INITIAL_STATS, GraphCollSearchState.CANCELLED_WITH_INITIAL_STATS,
                        GraphCollSearchState.CANCELLED_WITH_COLLOCATIONS).contains(searchState.get()),
                searchState));
        // Shows the current number of filtered rows. After a cancel, these are the rows loaded so
        // far that pass the filters.
        cancelledNoticeNumber.textProperty().bind(Bindings.createStringBinding(() -> StatisticsFormatter.formatInteger(table.filteredRows.size()),
                table.filteredRows));
    }

    public GraphCollToolView getGraphCollToolView() {
        return graphCollToolView;
    }

    public GraphCollTable getTable() {
        return table;
    }

    /**
     * Corpus and subcorpus are held by the tool view; this tab reaches them by delegating to it.
     */
    @Override
    public ReadOnlyObjectProperty<Corpus> getCorpusProperty() {
        return graphCollToolView.getCorpusProperty();
    }

    @Override
    public Corpus getCorpus() {
        return getCorpusProperty().get();
    }

    @Override
    public ObjectProperty<Subcorpus> getSubcorpusProperty() {
        return graphCollToolView.getSubcorpusProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Integer> getWindowPositionCountProperty() {
        return windowPositionCountProperty.getReadOnlyProperty();
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    /**
     * Starts a new search. Previous results are cleared, and an earlier task is not cancelled here
     * but replaced in taskInProgress, so its late callbacks are ignored.
     */
    @Override
    public void search(String queryString) {
        clearResults();

        // Assigned before the state change below so the query label bindings, which observe only
        // searchState, pick up the new value.
        this.queryString = queryString;
        collocationRecorder = new CollocationRecorder(getCorpus(), graphCollToolView.getTokenTags());

        searchState.set(GraphCollSearchState.LOADING_INITIAL_STATS);
        // The index search covers only the subcorpus's file extents.
        taskInProgress = new IndexSearchTask(this, queryString, getCorpus(), getSubcorpus().getFileExtents());
        taskInProgress.runInNewThread();
    }

    @Override
    public void headlessSearch(List<String> queryStrings, File outputDir) {
        // Always throws, because this view runs only interactive searches.
        throw new UnsupportedOperationException("GraphCollTabView doesn't support headless searching.");
    }

    @Override
    public void reportIndexSearchResults(IndexSearchResults indexSearchResults, IndexSearchTask indexSearchTask) {
        Platform.runLater(() -> {
            if (indexSearchTask == taskInProgress) {
                SearchStatistics searchStatistics = indexSearchResults.searchStatistics;
                statistics.setSearchHits(searchStatistics.hits);
                statistics.setSearchFileHits(searchStatistics.fileHits);
                // Statistics are set before the state, so state-bound labels already see the hit
                // counts.
                searchState.set(GraphCollSearchState.LOADING_COLLOCATIONS);
                // getAdjustedDocExtents reads index details here, on the JavaFX thread, before the
                // KWIC task is started.
                taskInProgress = new KwicSearchTask(this, getCorpus().getIndexDir(),
                        getAdjustedDocExtents(indexSearchResults, indexSearchTask.corpus), indexSearchResults.docToFilePosition,
                        MAX_QUERY_MATCH_LENGTH, PreferencesManager.getGraphColl().getMaxWindowRadius());
                taskInProgress.runInNewThread();
            }
        });
    }

    @Override
    public void notifySearchCancelled(Task<Boolean> searchTask) {
        Platform.runLater(() -> {
            if (searchTask == taskInProgress) {
                switch (searchState.get()) {
                    case LOADING_INITIAL_STATS:
                        searchState.set(GraphCollSearchState.CANCELLED_WITHOUT_INITIAL_STATS);
                        break;
                    case LOADING_COLLOCATIONS:
                        searchState.set(GraphCollSearchState.CANCELLED_WITH_INITIAL_STATS);
                        break;
                    case LOADING_TABLE:
                        searchState.set(GraphCollSearchState.CANCELLED_WITH_COLLOCATIONS);
                        if (!initialFiltersAndSortingDone) {
                            applyInitialFiltersAndSorting();
                        }
                        break;
                    case BLANK:
                        break;
                    default:
                        // Other states are not expected here and are only logged, while
                        // taskInProgress is still cleared below.
                        System.err.println("Search was cancelled in state " + searchState.get());
                }
                taskInProgress = null;
            }
        });
    }

    @Override
    public void notifySearchFailed(Task<Boolean> searchTask, String errorMessage) {
        Platform.runLater(() -> {
            if (searchTask == taskInProgress) {
                searchState.set(GraphCollSearchState.FAILED);
                Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("tool.searchFailed", errorMessage, queryString, getCorpus().getIndexDir().getAbsolutePath()));
                taskInProgress = null;
            }
        });
    }

    @Override
    public void reportWindows(List<ContextWindow> contextWindows, KwicSearchTask kwicSearchTask) {
        Platform.runLater(() -> {
            if (kwicSearchTask == taskInProgress) {
                collocationRecorder.recordForWindows(contextWindows);
                // Example: 2000 hits with 11 windows recorded gives 0.0055, which beats 0 + 0.005
                // and is shown; the next update then needs more than 0.0105. If both counts are
                // zero, 0.0 / 0 is NaN, the comparison fails and progress stays as it is.
                double progress = (double) collocationRecorder.getWindowsRecorded() / statistics.getSearchHits();
                // Arbitrary minimum difference so that the GUI doesn't get bombarded
                if (progress > debouncedKwicSearchProgress.get() + 0.005) {
                    debouncedKwicSearchProgress.set(progress);
                }
            }
        });
    }

    @Override
    public void notifyKwicSearchCompleted(KwicSearchTask kwicSearchTask) {
        Platform.runLater(() -> {
            if (kwicSearchTask == taskInProgress) {
                windowPositionCountProperty.set(collocationRecorder.getWindowPositionCount());
                populateTable();
            }
        });
    }

    @Override
    public void reportRows(CreateCollocationRowsTask task, List<CollocationRow> rows) {
        Platform.runLater(() -> {
            if (task == taskInProgress) {
                table.unfilteredRows.addAll(rows);
                tablePopulationProgress.set(task.getProgress());
            }
        });
    }

    @Override
    public void notifyRowsCreationCompleted(CreateCollocationRowsTask task) {
        Platform.runLater(() -> {
            if (task == taskInProgress) {
                taskInProgress = null;
                statistics.setSearchCollocates(table.unfilteredRows.size());
                searchState.set(GraphCollSearchState.COMPLETED);
                if (!initialFiltersAndSortingDone) {
                    applyInitialFiltersAndSorting();
                }
            }
        });
    }

    /**
     * Row-creation cancels and failures reuse the general handlers, whose identity check covers
     * the rows task too.
     */
    @Override
    public void notifyRowsCreationCancelled(Task<Boolean> searchTask) {
        notifySearchCancelled(searchTask);
    }

    @Override
    public void notifyRowsCreationFailed(Task<Boolean> searchTask, String errorMessage) {
        notifySearchFailed(searchTask, errorMessage);
    }

    @Override
    public GraphCollStatistics getStatistics() {
        return statistics;
    }

    @Override
    public void notifyProcessRunning(Object processRepresentative) {
        graphCollToolView.notifyProcessRunning(processRepresentative);
    }

    @Override
    public void notifyProcessEnded(Object processRepresentative) {
        graphCollToolView.notifyProcessEnded(processRepresentative);
    }

    /**
     * Rebuilds the rows from the collocations recorded by the last search. It needs a search that
     * got past the KWIC stage, since populateTable() uses collocationRecorder.
     */
    public void repopulateTable() {
        populateTable();
    }

    /**
     * Cancels the running task, if any, then resets the view to BLANK.
     */
    @Override
    public void shutdown() {
        cancelSearchIfInProgress();
        clearResults();
    }

    /**
     * Results count as savable only when rows remain after filtering and sorting.
     */
    @Override
    public boolean hasSavableResults() {
        return !table.filteredAndSortedRows.isEmpty();
    }

    /**
     * Writes a tab-separated header of key and value lines describing corpus, subcorpus, query,
     * counts, filter and sorting, then has the table write its rows after it.
     */
    @Override
    public void saveResults(File outputDir) {
        File outputFile = getNewResultsOutputFile(outputDir);

        String abbreviatedRelativeFrequencyMultiplier = StatisticsFormatter.abbreviateTokenCount(1_000_000);
        // Relative frequency is hits per million subcorpus tokens in double arithmetic: 50 hits in
        // 2,000,000 tokens gives 25.0. The collocate count is labelled incomplete unless the state
        // is COMPLETED.
        String headerInfo = "Source\tGraphColl collocates\n" +
                "Headless\tfalse\n" +
                "Corpus\t" + getCorpus().getName() + "\n" +
                "Subcorpus\t" + getSubcorpus().getCanonicalName() + "\n" +
                "Subcorpus grammar tokens\t" + getSubcorpus().getTokenCount() + "\n" +
                "Subcorpus texts\t" + getSubcorpus().getFileCount() + "\n" +
                "Unit\t" + getTokenTag().getCanonicalName() + "\n" +
                "Collocation window\t" + GraphCollToolView.contextPositionToCanonicalString(getWindowStart()) + "-" + GraphCollToolView.contextPositionToCanonicalString(getWindowEnd()) + "\n" +
                "Query\t" + queryString + "\n" +
                "Expanded query\t" + getSubcorpus().getExpandedQueryString(queryString) + "\n" +
                "Frequency\t" + statistics.getSearchHits() + "\n" +
                "Relative frequency (per " + abbreviatedRelativeFrequencyMultiplier + ")\t" + (1E06 * statistics.getSearchHits() / getSubcorpus().getTokenCount()) + "\n" +
                "Range\t" + statistics.getSearchFileHits() + "\n" +
                (searchState.get() == GraphCollSearchState.COMPLETED ? "Collocates\t" : "Collocates (incomplete)\t") + statistics.getSearchCollocates();
        // Filter lines appear only when the last filtering pass ended with column filters in
        // place.
        if (statistics.getFilterCollocates() != null) {
            headerInfo += "\n" +
                    "Filter\t" + table.getFilterString() + "\n" +
                    "Filtered collocates\t" + statistics.getFilterCollocates();
        }
        headerInfo += "\n" +
                "Table rows\t" + table.filteredAndSortedRows.size() + "\n" +
                "Sorting\t" + TableViewUtil.getSortingDescription(TableViewUtil.getObservableColumnSortings(table)) + "\n" +
                "Decimal separator\t" + StatisticsFormatter.getDecimalSeparator() + "\n" +
                "Grouping separator\t" + StatisticsFormatter.getGroupingSeparator() + "\n";

        table.writeToFile(outputFile, headerInfo);
    }

    /**
     * FXML handler behind the cancel control.
     */
    @FXML
    protected void cancelSearch() {
        cancelSearchIfInProgress();
    }

    private void setUpSearchSummary() {
        setUpSummaryGrid();
        setUpSummaryLabels();
    }

    private void setUpSummaryGrid() {
        // Hide the summary grid's second row until there's a filtered number of collocates to show
        searchSummaryGrid.getChildren().forEach(child -> {
            // GridPane.getRowIndex returns null for children with no row index set, so
            // Objects.equals compares without unboxing.
            if (Objects.equals(GridPane.getRowIndex(child), 1))	{
                child.managedProperty().bind(statistics.filterCollocatesProperty.isNotNull());
                child.visibleProperty().bind(statistics.filterCollocatesProperty.isNotNull());
            }
        });
        // Make the gap between rows 0 and 1 appear normal when the second row is shown, and zero when it's hiding
        searchSummaryGrid.styleProperty().bind(Bindings.createStringBinding(
                () -> statistics.getFilterCollocates() == null ? "-fx-vgap: 0" : "-fx-vgap: -0.25em",
                statistics.filterCollocatesProperty));
        // Set the height of row 1 to zero when the second row is hiding
        DoubleBinding heightBinding = Bindings.createDoubleBinding(
                () -> statistics.getFilterCollocates() == null ? 0.0 : Region.USE_COMPUTED_SIZE,
                statistics.filterCollocatesProperty);
        // Needs at least two row constraints declared in the FXML. The same binding pins pref, min
        // and max height, so row 1 cannot grow while hidden.
        searchSummaryGrid.getRowConstraints().get(1).prefHeightProperty().bind(heightBinding);
        searchSummaryGrid.getRowConstraints().get(1).minHeightProperty().bind(heightBinding);
        searchSummaryGrid.getRowConstraints().get(1).maxHeightProperty().bind(heightBinding);
    }

    private void setUpSummaryLabels() {
        // Only visibility is bound, not managed, so hidden labels keep their layout space. The
        // BLANK cases below give them placeholder text meanwhile.
        queryLabel.visibleProperty().bind(searchState.isNotEqualTo(GraphCollSearchState.BLANK));
        hitsLabel.visibleProperty().bind(searchState.isNotEqualTo(GraphCollSearchState.BLANK));
        textsLabel.visibleProperty().bind(searchState.isNotEqualTo(GraphCollSearchState.BLANK));
        collocatesLabel.visibleProperty().bind(searchState.isNotEqualTo(GraphCollSearchState.BLANK));

        // Bindings of queryLabel
        queryLabel.textProperty().bind(Bindings.createStringBinding(() -> queryString, searchState));
        // The copy text is empty before any query; otherwise the subcorpus builds it from the
        // query and corpus.
        queryLabel.getCopyTextProperty().bind(Bindings.createStringBinding(
                () -> queryString == null ? "" : generateCopyTextForQueryString(), searchState));
        LabelUtil.bindTooltipToTextWhenClipped(queryLabel);

        // Bindings of hitsLabel
        hitsLabel.textProperty().bind(Bindings.createStringBinding(
                () -> {
                    String hits;
                    // The text follows the state: loading, failed or early-cancel messages,
                    // otherwise hits with relative frequency once hits are known. Observing the
                    // language pack re-translates the text when the language changes.
                    switch (searchState.get()) {
                        case LOADING_INITIAL_STATS:
                            hits = I18n.getMessage("tool.statistics.loading");
                            break;
                        case BLANK:
                            hits = "Filler";
                            break;
                        case FAILED:
                            hits = I18n.getMessage("tool.statistics.failed");
                            break;
                        case CANCELLED_WITHOUT_INITIAL_STATS:
                            hits = I18n.getMessage("tool.statistics.cancelled");
                            break;
                        default:
                            Integer searchHits = statistics.getSearchHits();
                            hits = searchHits == null ? "" :
                                    I18n.getMessage("tool.statistics.absoluteAndRelativeFrequency",
                                            StatisticsFormatter.formatInteger(searchHits),
                                            StatisticsFormatter.formatRelativeFrequency(searchHits, getSubcorpus().getTokenCount()));
                            break;
                    }
                    return hits;
                },
                searchState, statistics.searchHitsProperty, PreferencesManager.getLanguagePackProperty()));
        // The tooltip is null whenever hits are unknown. Its wording depends on whether the
        // subcorpus is the corpus's default one, compared by identity.
        hitsLabel.tooltipProperty().bind(Bindings.createObjectBinding(
                () -> {
                    Tooltip tooltip;
                    switch (searchState.get()) {
                        case LOADING_INITIAL_STATS:
                        case BLANK:
                        case FAILED:
                        case CANCELLED_WITHOUT_INITIAL_STATS:
                            tooltip = null;
                            break;
                        default:
                            if (statistics.getSearchHits() == null) {
                                tooltip = null;
                            } else {
                                String tokenFrequencyPerMillionWords = StatisticsFormatter.formatRelativeFrequency(statistics.getSearchHits(), getSubcorpus().getTokenCount());
                                String translationKey = getSubcorpus() == getCorpus().getDefaultSubcorpus() ?
                                        "tool.statistics.frequencyTooltip.wholeCorpus" : "tool.statistics.frequencyTooltip.subcorpus";
                                tooltip = TooltipUtil.createTooltip(I18n.getMessageProperty(translationKey,
                                        tokenFrequencyPerMillionWords, StatisticsFormatter.abbreviateTokenCount(1_000_000)));
                            }
                    }

                    return tooltip;
                },
                searchState, statistics.searchHitsProperty));

        // Bindings of textsLabel
        textsLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                    // Uses the same state cases as the hits label, but shows text hits next to the
                    // subcorpus's text count.
                    String fileHits;
                    switch (searchState.get()) {
                        case LOADING_INITIAL_STATS:
                            fileHits = I18n.getMessage("tool.statistics.loading");
                            break;
                        case BLANK:
                            fileHits = "Filler";
                            break;
                        case FAILED:
                            fileHits = I18n.getMessage("tool.statistics.failed");
                            break;
                        case CANCELLED_WITHOUT_INITIAL_STATS:
                            fileHits = I18n.getMessage("tool.statistics.cancelled");
                            break;
                        default:
                            Integer searchFileHits = statistics.getSearchFileHits();
                            fileHits = searchFileHits == null ? "" :
                                    I18n.getMessage("tool.statistics.textFrequency",
                                            StatisticsFormatter.formatInteger(searchFileHits),
                                            StatisticsFormatter.formatInteger(getSubcorpus().getFileCount()));
                    }
                    return fileHits;
                },
                searchState, statistics.searchFileHitsProperty, PreferencesManager.getLanguagePackProperty()));

        // Bindings of collocatesLabel
        collocatesLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                    String collocates;
                    // A count appears only once COMPLETED. Each cancelled state shows the
                    // cancelled message, and the remaining loading states fall to the default
                    // loading message.
                    switch (searchState.get()) {
                        case COMPLETED:
                            collocates = statistics.getSearchCollocates() == null ? "" : StatisticsFormatter.formatInteger(statistics.getSearchCollocates());
                            break;
                        case BLANK:
                            collocates = "Filler";
                            break;
                        case FAILED:
                            collocates = I18n.getMessage("tool.statistics.failed");
                            break;
                        case CANCELLED_WITHOUT_INITIAL_STATS:
                        case CANCELLED_WITH_INITIAL_STATS:
                        case CANCELLED_WITH_COLLOCATIONS:
                            collocates = I18n.getMessage("tool.statistics.cancelled");
                            break;
                        default:
                            collocates = I18n.getMessage("tool.statistics.loading");
                            break;
                    }
                    return collocates;
                },
                searchState, statistics.searchCollocatesProperty, PreferencesManager.getLanguagePackProperty()));

        // The filter label's tooltip follows its copy text, which the filtering-finished listener
        // sets.
        filterLabel.tooltipProperty().bind(BindingUtil.mapToPropertyHandlingNull(filterLabel.getCopyTextProperty(), Tooltip::new));
        filterCollocatesLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                    String filterCollocates;
                    // A running filtering process takes precedence. Otherwise the text is null
                    // unless rows exist and a filtered count is known.
                    if (filteringProcessCount.get() > 0) {
                        filterCollocates = I18n.getMessage("tool.statistics.loading");
                    } else {
                        switch (searchState.get()) {
                            case COMPLETED:
                            case CANCELLED_WITH_COLLOCATIONS:
                                filterCollocates = statistics.getFilterCollocates() == null ? null : StatisticsFormatter.formatInteger(statistics.getFilterCollocates());
                                break;
                            default:
                                filterCollocates = null;
                        }
                    }
                    return filterCollocates;
                },
                filteringProcessCount, searchState, statistics.filterCollocatesProperty,
                PreferencesManager.getLanguagePackProperty()));
    }

    private String generateCopyTextForQueryString() {
        return getSubcorpus().getCopyTextForQueryString(queryString, getCorpus());
    }

    /**
     * Acts only when filtering turns off. With no column filters, the statistic becomes null,
     * which also collapses the summary grid's second row; otherwise it counts the table's visible
     * items.
     */
    private void setUpFilteringFinishedListener() {
        table.getIsFilteringProperty().addListener(observable -> {
            if (!table.isFiltering()) {
                if (table.columnFilters.isEmpty()) {
                    statistics.setFilterCollocates(null);
                    filterLabel.setText(null);
                    filterLabel.setCopyText(null);
                } else {
                    statistics.setFilterCollocates(table.getItems().size());
                    filterLabel.setText(table.getFilterDisplayString());
                    filterLabel.setCopyText(table.getFilterDisplayString() + "\n" + table.getFilterString());
                }
            }
        });
    }

    private void clearResults() {
        // The state goes to BLANK first, so state-bound labels and bars hide before the data
        // beneath them is cleared.
        searchState.set(GraphCollSearchState.BLANK);

        debouncedKwicSearchProgress.set(0);
        collocationRecorder = null;
        windowPositionCountProperty.set(null);

        table.removeAllFilters();
        table.setFilterPredicate(null);
        table.unfilteredRows.clear();

        queryString = null;
        statistics.setSearchHits(null);
        statistics.setSearchCollocates(null);
    }

    /**
     * Applies the tool view's common or default filters, then sorts by the edge-length column if
     * that column exists and is visible. U only types that column.
     */
    private <U> void applyInitialFiltersAndSorting() {
        setCommonOrDefaultFilters();
        TableColumn<CollocationRow, U> edgeLengthColumn = getColumn(getEdgeLengthColumnName());
        if ((edgeLengthColumn != null) && edgeLengthColumn.isVisible()) {
            setSorting(edgeLengthColumn);
        }
        initialFiltersAndSortingDone = true;
    }

    /**
     * Rows are cleared first so repopulating does not duplicate them. The new rows task replaces
     * taskInProgress, so callbacks from an earlier one are ignored.
     */
    private void populateTable() {
        searchState.set(GraphCollSearchState.LOADING_TABLE);

        table.unfilteredRows.clear();

        taskInProgress = new CreateCollocationRowsTask(this, getCorpus(), getSubcorpus(),
                config, collocationRecorder.getCollocationDistributions());
        taskInProgress.runInNewThread();
    }

    /**
     * The tool view supplies a filter creator for each column, and each is applied to its column.
     */
    private void setCommonOrDefaultFilters() {
        graphCollToolView.getCommonOrDefaultFilters(table)
                .forEach((column, filterCreator) -> setFilterForColumn(filterCreator, column));
    }

    private File getNewResultsOutputFile(File outputDir) {
        // The name joins a localised prefix, the corpus, the subcorpus and the query; FileUtil
        // then derives the file actually used in outputDir.
        String filename = I18n.getMessage("graphColl.collocatesFilename.start") + " - " +
                getCorpus().getDisplayName() + " - " + getSubcorpus().getInternationalName() + " - " + queryString + ".tsv";
        return FileUtil.cleanTruncateAndNumber(outputDir, filename);
    }

    private void cancelSearchIfInProgress() {
        // Does nothing when no task is current.
        if (taskInProgress != null) {
            taskInProgress.cancel();
        }
    }
}
