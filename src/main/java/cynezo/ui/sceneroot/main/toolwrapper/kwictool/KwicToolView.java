/*
 * Controls the KWIC tool, running a search in two stages and feeding the result into a KwicTable.
 * search(String) starts an IndexSearchTask. Its results arrive through reportIndexSearchResults,
 * and loadConcordance turns them, possibly sampled, into a KwicSearchTask whose window batches are
 * appended to the table rows. Every worker callback is posted to the FX thread and applied only if
 * its task is still taskInProgress, so a task that was replaced or cleared can no longer change
 * the view. searchState drives the progress controls, the summary labels and whether the table may
 * be sorted or filtered. filteringProcessCount tracks pending filter runs and is decremented each
 * time the table's filtering flag drops.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.StackPane;

import cynezo.command.CommandInvoker;
import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.userannotation.AnnotationCategory;
import cynezo.corpus.userannotation.AnnotationCategoryComboBox;
import cynezo.corpus.userannotation.UserAnnotation;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.preferences.KwicPreferences;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.CopyableLabel;
import cynezo.ui.node.ProgressControl;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.CorpusTextField;
import cynezo.ui.sceneroot.main.toolwrapper.FilterableToolView;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.AttributeFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay.SummaryTableOverlayView;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ColorUtils;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.QuasiMutableString;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.FilteredListWithProgress;
import cynezo.util.concurrent.AtomicCounterProperty;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;

/**
 * Controller of the KWIC tool: searches the selected corpus and shows the hits as concordance lines in a {@link KwicTable}.
 */
public class KwicToolView implements FilterableToolView<ContextWindow>, KwicSearchReceiver {

    /**
     * Passed as the maximum match length to every KwicSearchTask this view starts.
     */
    private static final int MAX_QUERY_MATCH_LENGTH = 100;

    @FXML private StackPane root;
    @FXML private CorpusTextField corpusTextField;
    @FXML private SubcorpusComboBox subcorpusComboBox;
    @FXML private Label subcorpusSizeLabel;
    @FXML private ComboBox<Integer> contextRadiusComboBox;
    @FXML private MenuButton textLayerMenuButton;
    @FXML private TextLayerMenu textLayerMenu;
    @FXML private AnnotationCategoryComboBox annotationCategoryComboBox;
    @FXML private Button summaryButton;
    @FXML private CopyableLabel queryLabel;
    @FXML private CopyableLabel filterLabel;
    @FXML private CopyableLabel hitsLabel;
    @FXML private CopyableLabel textsLabel;
    @FXML private Label sampleNotice;
    @FXML private KwicTable table;
    @FXML private ProgressControl searchProgressControl;
    @FXML private ProgressControl filterProgressControl;
    @FXML private ProgressControl sortProgressControl;

    /**
     * Starts BLANK and changes only on the FX thread, through the search methods and the posted
     * callbacks; the sortability, progress and summary bindings all listen to it.
     */
    private final ReadOnlyObjectWrapper<KwicSearchState> searchState = new ReadOnlyObjectWrapper<>(KwicSearchState.BLANK);
    private final KwicStatistics statistics = new KwicStatistics();
    /**
     * Incremented when a filter is set or removed, or when filterability is toggled, and
     * decremented when the table's filtering flag turns false; filteringInProgress is true while
     * the count is above zero.
     */
    private final AtomicCounterProperty filteringProcessCount = new AtomicCounterProperty(0);
    private final BooleanBinding filteringInProgress = filteringProcessCount.greaterThan(0);
    /**
     * Fraction of linesToLoad already in the table, shown as progress only during
     * LOADING_CONCORDANCE.
     */
    private final DoubleProperty concordanceProgress = new SimpleDoubleProperty(0);
    /**
     * Registered on the current corpus's annotations and on the category combo box, so a change to
     * either redraws the annotation marks in the table.
     */
    private final InvalidationListener annotationsListener = observable -> table.refresh();
    private final InvalidationListener annotationColumnsUpdater = observable -> updateAnnotationColumns();
    private KwicConfig config;
    private ToolWrapperView toolWrapperView;
    /**
     * The only task whose callbacks are applied; it is replaced when a stage starts and set to
     * null when a search completes, fails, is cancelled or is cleared.
     */
    private Task<Boolean> taskInProgress;
    private String queryString;
    private List<CorpusExtent> searchFileExtents = List.of();
    /**
     * Number of lines requested from the KWIC task, which is smaller than the hit count when a
     * sample was drawn; it is the denominator of concordanceProgress and the number in the sample
     * notice.
     */
    private int linesToLoad;
    /**
     * Cache for getFilteredSubcorpus, reset whenever the filter statistics are recomputed.
     */
    private Subcorpus filteredSubcorpus;

    @FXML
    public void initialize() {
        // The config shares the live corpus, table, radius and text layer values, so a frozen copy
        // of it captures the current display settings.
        config = new KwicConfig(corpusTextField.corpusProperty, table, contextRadiusComboBox.valueProperty(), textLayerMenu.getValueProperty());
        table.setUp(Optional.of(this), config);

        int maxContextRadius = PreferencesManager.getKwic().getMaxContextRadius();
        // Offers every radius from 0 to the maximum inclusive, for example 11 choices for a
        // maximum of 10, and starts at 5 or at the maximum if that is smaller.
        contextRadiusComboBox.getItems().setAll(IntStream.rangeClosed(0, maxContextRadius).boxed().toList());
        contextRadiusComboBox.setValue(Math.min(5, maxContextRadius));
        // A change of radius or text layer only redraws the table, because each window already
        // holds the maximum radius.
        contextRadiusComboBox.valueProperty().addListener(observable -> table.refresh());
        textLayerMenu.getValueProperty().addListener(observable -> table.refresh());
        textLayerMenu.getItems().addListener((ListChangeListener<Object>) change -> textLayerMenuButton.getItems().setAll(textLayerMenu.getItems()));

        // This listener fires on every change of the flag, so it acts only when filtering has just
        // ended. At that point it updates the filter counts and releases one unit of
        // filteringProcessCount, matching an earlier increment.
        table.getIsFilteringProperty().addListener(observable -> {
            if (!table.isFiltering()) {
                updateFilterStatistics();
                filteringProcessCount.decrement();
                table.refresh();
            }
        });
        // Set up after the filtering listener so that the initial sortability pass already has its
        // decrement counterpart in place.
        setUpSortabilityUpdater();
        setUpProgressControls();
        setUpSearchSummary();
    }

    public void setUp(ToolWrapperView toolWrapperView, Corpus initialCorpus) {
        this.toolWrapperView = toolWrapperView;
        corpusTextField.setUp(toolWrapperView, subcorpusComboBox::requestFocus);
        // The listener is added before the initial corpus is set, so onCorpusChange also runs for
        // the initial corpus, with a null old corpus, and registers its listeners and columns.
        corpusTextField.corpusProperty.addListener(this::onCorpusChange);
        subcorpusComboBox.setUp(toolWrapperView, corpusTextField.corpusProperty);
        annotationCategoryComboBox.setUp(toolWrapperView, corpusTextField.corpusProperty);
        corpusTextField.setCorpus(initialCorpus);
        textLayerMenu.setUp(corpusTextField.corpusProperty);
        // Any change of subcorpus discards the current results, since hits and counts belong to
        // the old subcorpus.
        subcorpusComboBox.actualValueProperty.addListener(observable -> clearSearch());
        subcorpusSizeLabel.textProperty().bind(subcorpusComboBox.getAbbreviatedSubcorpusSizeProperty());
        subcorpusSizeLabel.setTooltip(subcorpusComboBox.getSubcorpusSizeTooltip());
        annotationCategoryComboBox.actualValueProperty.addListener(annotationsListener);
    }

    @Override
    public ToolType getToolType() {
        return ToolType.KWIC;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    public ToolWrapperView getToolWrapperView() {
        return toolWrapperView;
    }

    @Override
    public ReadOnlyObjectProperty<Corpus> getCorpusProperty() {
        return corpusTextField.corpusProperty;
    }

    public void setCorpus(Corpus corpus) {
        corpusTextField.setCorpus(corpus);
    }

    public Subcorpus getSubcorpus() {
        return subcorpusComboBox.getActualValue();
    }

    public void setSubcorpus(Subcorpus subcorpus) {
        subcorpusComboBox.setActualValue(subcorpus);
    }

    /**
     * @return the subcorpus narrowed down by the filters on the text attribute columns, or the subcorpus if there are none
     */
    public Subcorpus getFilteredSubcorpus() {
        // Only filters on proper attribute columns narrow the subcorpus; other column filters
        // leave it unchanged.
        List<AttributeValueTree> conjunctiveTrees = getAttributeValueTrees(table.getConjunctiveColumnFilters());
        List<AttributeValueTree> disjunctiveTrees = getAttributeValueTrees(table.getDisjunctiveColumnFilters());
        if (conjunctiveTrees.isEmpty() && disjunctiveTrees.isEmpty()) {
            return getSubcorpus();
        }
        // The cached subcorpus is rebuilt only after updateFilterStatistics has reset it.
        if (filteredSubcorpus == null) {
            AttributeValueTree subcorpusTree = getSubcorpus().getAttributeValues();
            // Each inner list is a conjunction of trees and the outer list a disjunction. For
            // conjunctive filters A and B and disjunctive filter C over subcorpus S, the result is
            // (A, B, S) or (S, C).
            List<List<AttributeValueTree>> dnfTrees = new ArrayList<>();
            // Once the early return has handled the case of no filters, this adds the conjunctive
            // term only when there are conjunctive trees; a term of the subcorpus tree alone would
            // match all of it and make the disjunctive terms irrelevant.
            if (!conjunctiveTrees.isEmpty() || disjunctiveTrees.isEmpty()) {
                dnfTrees.add(CollectionUtil.withAll(conjunctiveTrees, subcorpusTree));
            }
            disjunctiveTrees.forEach(tree -> dnfTrees.add(List.of(subcorpusTree, tree)));
            Subcorpus subcorpus = new ComplexSubcorpus(new QuasiMutableString(getSubcorpus().getInternationalName() + " " + table.getFilterDisplayString()), dnfTrees);
            try {
                // Computing extents reads the index on the calling thread; its checked exceptions
                // are rethrown unchecked, because this getter declares none.
                subcorpus.computeExtentsAndStatistics(getCorpus().getIndexDir());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            filteredSubcorpus = subcorpus;
        }
        return filteredSubcorpus;
    }

    /**
     * @return the extents of the hits that pass the filters
     */
    public List<CorpusExtent> getFilteredFileExtents() {
        // Without filters these are the search's file extents; with filters they are the node
        // extents of the filtered rows, which cover only the sampled lines when a sample was
        // drawn.
        return table.columnFilters.isEmpty() ? searchFileExtents : CollectionUtil.map(table.filteredRows, ContextWindow::getNodeExtent);
    }

    public ReadOnlyObjectProperty<KwicSearchState> getSearchStateProperty() {
        return searchState.getReadOnlyProperty();
    }

    public BooleanBinding getFilteringInProgressProperty() {
        return filteringInProgress;
    }

    public TableColumn<ContextWindow, List<Token>> getLeftContextColumn() {
        return table.leftContextColumn;
    }

    public TableColumn<ContextWindow, List<Token>> getRightContextColumn() {
        return table.rightContextColumn;
    }

    public int getContextRadius() {
        return config.getContextRadius();
    }

    public String getFilterString() {
        return table.getFilterString();
    }

    /**
     * @return the user annotations of the chosen category, or all of them when no category is chosen
     */
    public List<UserAnnotation> getVisibleAnnotations() {
        AnnotationCategory category = annotationCategoryComboBox.getActualValue();
        // A missing category, or one without a name, shows every uncommitted annotation; otherwise
        // only annotations whose category equals that name are shown.
        return CollectionUtil.filter(getCorpus().getUncommittedUserAnnotations(),
                annotation -> category == null || category.getName() == null || Objects.equals(annotation.getCategory(), category.getName()));
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public void search(String queryString) {
        // startSearch clears the previous search before the index search task is created, so the
        // old task cannot overwrite taskInProgress afterwards.
        startSearch(queryString);
        taskInProgress = new IndexSearchTask(this, queryString, getCorpus(), getSubcorpus().getFileExtents());
        taskInProgress.runInNewThread();
    }

    /**
     * Shows the concordance of hits found elsewhere.
     *
     * @param queryDisplayString the text shown in place of a query
     */
    public void search(String queryDisplayString, IndexSearchResults indexSearchResults) {
        // Skips the index search stage, so the state passes from LOADING_STATS straight to
        // LOADING_CONCORDANCE.
        startSearch(queryDisplayString);
        loadConcordance(indexSearchResults);
    }

    @Override
    public void headlessSearch(List<String> queryStrings, File outputDir) {
        // Each query is bound to the current corpus and subcorpus, and the config is frozen, so
        // later UI changes do not affect the command; it runs on a new thread without touching
        // this view's state.
        List<AugmentedQuery> queries = CollectionUtil.map(queryStrings, query -> new AugmentedQuery(query, getCorpus(), getSubcorpus()));
        CommandInvoker.invokeInNewThread(new HeadlessKwicSearch(queries, config.getFrozenCopy(), outputDir).getCommand());
    }

    @Override
    public void reportIndexSearchResults(IndexSearchResults indexSearchResults, IndexSearchTask indexSearchTask) {
        // Results are applied on the FX thread, and only if this index search is still the current
        // task, so stale results are dropped.
        Platform.runLater(() -> {
            if (indexSearchTask == taskInProgress) {
                loadConcordance(indexSearchResults);
            }
        });
    }

    @Override
    public void reportWindows(List<ContextWindow> contextWindows, KwicSearchTask kwicSearchTask) {
        Platform.runLater(() -> {
            if (kwicSearchTask == taskInProgress) {
                table.unfilteredRows.addAll(contextWindows);
                // Progress is the share of requested lines loaded so far; for example, 250 of 1000
                // lines gives 0.25.
                concordanceProgress.set((double) table.unfilteredRows.size() / linesToLoad);
            }
        });
    }

    @Override
    public void notifyKwicSearchCompleted(KwicSearchTask kwicSearchTask) {
        Platform.runLater(() -> {
            if (kwicSearchTask == taskInProgress) {
                // Clearing the task makes cancelSearch do nothing once the search has finished.
                taskInProgress = null;
                searchState.set(KwicSearchState.COMPLETED);
            }
        });
    }

    @Override
    public void notifySearchCancelled(Task<Boolean> searchTask) {
        Platform.runLater(() -> {
            if (searchTask == taskInProgress) {
                taskInProgress = null;
                // A cancellation during the statistics stage leaves no counts; a later
                // cancellation keeps the hits and texts already set.
                searchState.set(searchState.get() == KwicSearchState.LOADING_STATS ?
                        KwicSearchState.CANCELLED_WITHOUT_STATS : KwicSearchState.CANCELLED_WITH_STATS);
            }
        });
    }

    @Override
    public void notifySearchFailed(Task<Boolean> searchTask, String errorMessage) {
        Platform.runLater(() -> {
            if (searchTask == taskInProgress) {
                taskInProgress = null;
                searchState.set(KwicSearchState.FAILED);
                // The alert blocks until it is dismissed, and includes the message, the query and
                // the index directory.
                Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("tool.searchFailed", errorMessage, queryString, getCorpus().getIndexDir().getAbsolutePath()));
            }
        });
    }

    @Override
    public ObservableList<ContextWindow> getUnfilteredRows() {
        return table.unfilteredRows;
    }

    @Override
    public FilteredListWithProgress<ContextWindow> getFilteredRows() {
        return table.filteredRows;
    }

    @Override
    public <U> ColumnType getColumnType(TableColumn<ContextWindow, U> column) {
        return table.getColumnType(column);
    }

    @Override
    public <U> Function<ContextWindow, U> getColumnValueFactory(TableColumn<ContextWindow, U> column) {
        return table.getColumnValueFactory(column);
    }

    @Override
    public <U> ColumnFilter<?> getFilterForColumn(TableColumn<ContextWindow, U> column) {
        return table.getFilterForColumn(column);
    }

    @Override
    public <F extends ColumnFilter<?>, U> void setFilterForColumn(FilterCreator<F> filterCreator, TableColumn<ContextWindow, U> column) {
        // The count rises on the calling thread before any work starts, so isFiltering turns true
        // at once.
        filteringProcessCount.increment();
        PlatformUtil.runNowOrLaterOffFxThread(() -> {
            ColumnFilter<?> filter = filterCreator.createFilter();
            // The filter is set on the table and waited for before the predicate is computed, so
            // the predicate includes the new filter.
            PlatformUtil.runOnFxThreadAndWait(() -> table.setFilterForColumn(filter, column));
            Predicate<ContextWindow> filterPredicate = computeFilterPredicate();
            // Setting the predicate starts the table's filtering, and its end releases the
            // increment made above.
            Platform.runLater(() -> table.setFilterPredicate(filterPredicate));
        });
    }

    @Override
    public <U> void removeFilterForColumn(TableColumn<ContextWindow, U> column) {
        PlatformUtil.runNowOrLater(() -> {
            // The count is raised only when a filter was actually removed, since only then is a
            // new predicate set and a filtering run started whose end releases it.
            if (table.removeFilterForColumn(column) != null) {
                filteringProcessCount.increment();
                table.setFilterPredicate(computeFilterPredicate());
            }
        });
    }

    @Override
    public boolean isFiltering() {
        // Counts pending filter runs and filterability toggles, not only the table's own filtering
        // flag.
        return filteringProcessCount.get() > 0;
    }

    @Override
    public void shutdown() {
        // Cancels any running task and empties the table and counts.
        clearSearch();
    }

    @Override
    public boolean hasSavableResults() {
        // Results can be saved as long as at least one row remains after filtering and sorting.
        return !table.filteredAndSortedRows.isEmpty();
    }

    @Override
    public void saveResults(File outputDir) {
        Subcorpus subcorpus = getSubcorpus();
        // The header is tab-separated key and value rows. The relative frequency is per million
        // tokens; for example, 50 hits in 2,000,000 tokens gives 25.0. The line count is marked
        // incomplete in any state but COMPLETED, such as after a cancellation with statistics.
        String headerInfo = "Source\tKWIC\n" +
                "Headless\tfalse\n" +
                "Corpus\t" + getCorpus().getName() + "\n" +
                "Subcorpus\t" + subcorpus.getCanonicalName() + "\n" +
                "Subcorpus grammar tokens\t" + subcorpus.getTokenCount() + "\n" +
                "Subcorpus texts\t" + subcorpus.getFileCount() + "\n" +
                "Query\t" + queryString + "\n" +
                "Frequency\t" + statistics.getSearchHits() + "\n" +
                "Relative frequency (per " + StatisticsFormatter.abbreviateTokenCount(1E06) + ")\t" + (1E06 * statistics.getSearchHits() / subcorpus.getTokenCount()) + "\n" +
                "Range\t" + statistics.getSearchFileHits() + "\n" +
                (searchState.get() == KwicSearchState.COMPLETED ? "Concordance lines\t" : "Concordance lines (incomplete)\t") + table.unfilteredRows.size() + "\n";
        // The filter rows are written only while a column filter exists, because the filter counts
        // are null otherwise.
        if (statistics.getFilterHits() != null) {
            headerInfo += "Filter\t" + getFilterString() + "\n" +
                    "Filtered concordance lines\t" + statistics.getFilterHits() + "\n" +
                    "Filtered range\t" + statistics.getFilterFileHits() + "\n";
        }
        // The sorting description and text layer come from the live config, so they describe the
        // table as it is shown when saved.
        headerInfo += "Context radius\t" + getContextRadius() + "\n" +
                "Text layer\t" + config.getTextLayer().getCanonicalName() + "\n" +
                "Table rows\t" + table.filteredAndSortedRows.size() + "\n" +
                "Sorting\t" + config.getSortingDescription() + "\n" +
                "Decimal separator\t" + StatisticsFormatter.getDecimalSeparator() + "\n" +
                "Grouping separator\t" + StatisticsFormatter.getGroupingSeparator() + "\n";
        String filename = I18n.getMessage("kwic.toolName") + " - " + getCorpus().getDisplayName() + " - " + subcorpus.getInternationalName() + " - " + queryString + ".tsv";
        table.writeToFile(FileUtil.cleanTruncateAndNumber(outputDir, filename), headerInfo);
    }

    @FXML
    protected void cancelSearch() {
        // Cancellation only signals the task. Its callback later sets the cancelled state, unless
        // taskInProgress has been replaced or cleared by then, in which case the callback is
        // ignored.
        if (taskInProgress != null) {
            taskInProgress.cancel();
        }
    }

    @FXML
    protected void openSummaryTable() throws IOException {
        // The overlay gets the live statistics and the query label, so it can show the current
        // counts next to the query.
        ControlledFxml<SummaryTableOverlayView, Parent> overlay = new ControlledFxml<>(SummaryTableOverlayView.class, "SummaryTableOverlay.fxml");
        SummaryTableOverlayView overlayView = overlay.getController();
        overlayView.setUp(this, statistics, queryLabel);
        toolWrapperView.setOverlay(overlayView, overlay.getRoot());
    }

    /**
     * Annotates the nodes of the selected lines with the first template of the chosen annotation category.
     */
    @FXML
    protected void annotateSelectedLines() {
        AnnotationCategory category = annotationCategoryComboBox.getActualValue();
        // Nothing is annotated without a named category.
        if (category == null || category.getName() == null) {
            return;
        }
        // Without templates, only the category attribute is set. Otherwise the first template's
        // attributes are used, and one annotation is added over the node extent of each selected
        // line.
        Map<String, String> attributes = category.getTemplates().isEmpty() ?
                Map.of(UserAnnotation.CATEGORY_ATTRIBUTE, category.getName()) : category.getTemplates().get(0).getAttributes();
        getCorpus().getUncommittedUserAnnotations().addAll(CollectionUtil.map(table.getSelectionModel().getSelectedItems(),
                window -> new UserAnnotation(window.getNodeExtent(), attributes)));
    }

    private boolean isLoading() {
        // True during both loading stages, which drive the search progress control and block
        // sorting and filtering.
        return List.of(KwicSearchState.LOADING_STATS, KwicSearchState.LOADING_CONCORDANCE).contains(searchState.get());
    }

    private void startSearch(String queryString) {
        // The overlay is closed and the old search cleared, which sets BLANK, before the new query
        // is stored. The state therefore goes BLANK and then LOADING_STATS, and the query label
        // binding reads the new query on the second change.
        toolWrapperView.closeOverlayIfOpen();
        clearSearch();
        this.queryString = queryString;
        searchState.set(KwicSearchState.LOADING_STATS);
    }

    /**
     * Extracts the concordance lines of the hits, or of a random sample of them if there are more than the preferences allow.
     */
    private void loadConcordance(IndexSearchResults indexSearchResults) {
        // The counts are stored before any sampling, so hits and texts describe the whole search,
        // not just the loaded lines.
        searchFileExtents = indexSearchResults.fileExtents;
        statistics.setSearchHits(indexSearchResults.searchStatistics.hits);
        statistics.setSearchFileHits(indexSearchResults.searchStatistics.fileHits);
        List<IndexDocumentExtent> docExtents = indexSearchResults.docExtents;
        KwicPreferences preferences = PreferencesManager.getKwic();
        // Above the threshold, a random sample is drawn. For example, with a threshold of 10,000,
        // a sample size of 1,000 and 25,000 extents, all 25,000 indexes are shuffled and the first
        // 1,000 are taken. Sorting them keeps the sampled lines in the order of the results, and
        // Math.min covers a sample size larger than the list.
        if (docExtents.size() > preferences.getLargeConcordanceThreshold()) {
            List<Integer> indexes = new ArrayList<>(IntStream.range(0, docExtents.size()).boxed().toList());
            Collections.shuffle(indexes);
            docExtents = CollectionUtil.map(indexes.subList(0, Math.min(indexes.size(), preferences.getLargeConcordanceSampleSize())).stream().sorted().toList(), docExtents::get);
        }
        // linesToLoad is set before the state changes, because the sample notice bindings depend
        // only on searchState and would otherwise read the old count.
        linesToLoad = docExtents.size();
        searchState.set(KwicSearchState.LOADING_CONCORDANCE);
        // The new task replaces the index search task as taskInProgress, so callbacks from the
        // index search task are ignored from here on.
        taskInProgress = new KwicSearchTask(this, getCorpus().getIndexDir(), docExtents, indexSearchResults.docToFilePosition, MAX_QUERY_MATCH_LENGTH);
        taskInProgress.runInNewThread();
    }

    private void clearSearch() {
        // The task is cancelled before the field is cleared, since cancelSearch reaches it only
        // through the field; clearing the field then makes the cancelled task's callbacks be
        // ignored.
        cancelSearch();
        taskInProgress = null;
        searchState.set(KwicSearchState.BLANK);
        queryString = null;
        searchFileExtents = List.of();
        linesToLoad = 0;
        concordanceProgress.set(0);
        statistics.setSearchHits(null);
        statistics.setSearchFileHits(null);
        // Filters and the predicate are dropped before the rows are cleared, and the filter counts
        // and label are reset last.
        table.removeAllFilters();
        table.setFilterPredicate(null);
        table.unfilteredRows.clear();
        updateFilterStatistics();
    }

    private void onCorpusChange(ObservableValue<? extends Corpus> observable, Corpus oldCorpus, Corpus newCorpus) {
        // Sets the corpus colour as a CSS variable on the wrapper's root; newCorpus is
        // dereferenced here, so it must not be null.
        toolWrapperView.getRoot().setStyle("-fx-corpus-color: " + ColorUtils.toRgbaString(newCorpus.getColor()));
        // The annotation listeners are moved from the old corpus to the new one, so edits to the
        // old corpus no longer refresh this table.
        if (oldCorpus != null) {
            oldCorpus.getUncommittedUserAnnotations().removeListener(annotationsListener);
            oldCorpus.getUserAnnotationAttributes().removeListener(annotationColumnsUpdater);
        }
        newCorpus.getUncommittedUserAnnotations().addListener(annotationsListener);
        newCorpus.getUserAnnotationAttributes().addListener(annotationColumnsUpdater);
        clearSearch();
        table.resetTableColumns();
        // The created columns serve only as templates. Each one is rebuilt with this view as its
        // owner so it can be filtered through this view, and is added hidden.
        for (AttributeColumn<ContextWindow> column : KwicTable.createAttributeColumns(newCorpus)) {
            AttributeColumn<ContextWindow> filterableColumn = column instanceof UserAnnotationAttributeColumn ?
                    new UserAnnotationAttributeColumn<>(column.attributeName, Optional.of(this)) :
                    new AttributeColumn<>(column.getText(), column.attributeType, column.elementName, column.attributeName, Optional.of(this));
            filterableColumn.setVisible(false);
            table.addColumn(filterableColumn);
        }
    }

    /**
     * Adds a hidden column for each new attribute of the user annotations and removes the columns of attributes no annotation has.
     */
    private void updateAnnotationColumns() {
        // Brings the annotation columns in line with the corpus's current annotation attributes,
        // keeping existing columns and their filters where the attribute still exists.
        List<String> attributeNames = getCorpus().getUserAnnotationAttributes();
        List<String> columnAttributeNames = new ArrayList<>();
        // The loop runs over a copy because columns are removed from the table while it iterates.
        for (TableColumn<ContextWindow, ?> column : new ArrayList<>(table.getColumns())) {
            if (column instanceof UserAnnotationAttributeColumn<?> annotationColumn) {
                if (attributeNames.contains(annotationColumn.attributeName)) {
                    columnAttributeNames.add(annotationColumn.attributeName);
                } else {
                    // The filter is removed before the column, so the recomputed predicate no
                    // longer refers to a column that is gone.
                    removeFilterForColumn(column);
                    table.removeColumn(column);
                }
            }
        }
        for (String attributeName : attributeNames) {
            if (!columnAttributeNames.contains(attributeName)) {
                UserAnnotationAttributeColumn<ContextWindow> column = new UserAnnotationAttributeColumn<>(attributeName, Optional.of(this));
                column.setVisible(false);
                table.addColumn(column);
            }
        }
    }

    /**
     * Combines the column filters like {@link cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable#computePredicateColumnFiltersCombined()},
     * except that the filters of the token columns test the node extent of a line.
     */
    @SuppressWarnings("unchecked")
    private Predicate<ContextWindow> computeFilterPredicate() {
        // A null predicate means no filtering. Conjunctive filters are joined with AND and the
        // disjunctive ones are then joined with OR onto that result, so A and B with disjunct C
        // give (A and B) or C, and disjuncts C and D alone give C or D.
        if (table.columnFilters.isEmpty()) {
            return null;
        }
        Predicate<ContextWindow> filterPredicate = null;
        for (Map.Entry<TableColumn<ContextWindow, ?>, ColumnFilter<?>> entry : table.getConjunctiveColumnFilters()) {
            filterPredicate = filterPredicate == null ? getRowPredicate(entry) : filterPredicate.and(getRowPredicate(entry));
        }
        for (Map.Entry<TableColumn<ContextWindow, ?>, ColumnFilter<?>> entry : table.getDisjunctiveColumnFilters()) {
            filterPredicate = filterPredicate == null ? getRowPredicate(entry) : filterPredicate.or(getRowPredicate(entry));
        }
        return filterPredicate;
    }

    @SuppressWarnings("unchecked")
    private Predicate<ContextWindow> getRowPredicate(Map.Entry<TableColumn<ContextWindow, ?>, ColumnFilter<?>> columnAndFilter) {
        Predicate<Object> predicate = (Predicate<Object>) columnAndFilter.getValue().predicate;
        TableColumn<ContextWindow, ?> column = columnAndFilter.getKey();
        // Token and context-token columns test the line's node extent rather than the tokens they
        // display.
        if (List.of(ColumnType.TOKENS, ColumnType.CONTEXT_TOKENS).contains(getColumnType(column))) {
            return window -> predicate.test(window.getNodeExtent());
        }
        // Every other column tests the value its column would display for the line.
        Function<ContextWindow, ?> valueFactory = getColumnValueFactory(column);
        return window -> predicate.test(valueFactory.apply(window));
    }

    private List<AttributeValueTree> getAttributeValueTrees(List<Map.Entry<TableColumn<ContextWindow, ?>, ColumnFilter<?>>> columnFilters) {
        // Only filters on proper attribute columns are kept, and their predicate filters are cast
        // to AttributeFilter to read the chosen attribute values.
        return columnFilters.stream()
                .filter(entry -> UserAnnotationAttributeColumn.isProperAttributeColumn(entry.getKey()))
                .map(entry -> ((AttributeFilter) entry.getValue().predicateFilter).attributeValues)
                .toList();
    }

    private void updateFilterStatistics() {
        // The filtered subcorpus is invalidated on every call, so the next getFilteredSubcorpus
        // rebuilds it for the current filters.
        filteredSubcorpus = null;
        if (table.columnFilters.isEmpty()) {
            statistics.setFilterHits(null);
            statistics.setFilterFileHits(null);
            filterLabel.setText(null);
            filterLabel.setCopyText(null);
        } else {
            statistics.setFilterHits(table.filteredRows.size());
            // The filtered text count is the number of distinct item ids among the filtered lines;
            // for example, lines in items 3, 3 and 7 give 2.
            statistics.setFilterFileHits((int) table.filteredRows.stream().mapToInt(window -> window.getNodeExtent().getItemId()).distinct().count());
            filterLabel.setText(table.getFilterDisplayString());
            filterLabel.setCopyText(table.getFilterDisplayString() + "\n" + table.getFilterString());
        }
    }

    /**
     * Rows are added to and cleared from the table only while it can be neither filtered nor sorted.
     */
    private void setUpSortabilityUpdater() {
        // Sorting is blocked while any filter run is pending. While the tool is BLANK or loading,
        // the table is also made unfilterable, and that toggle counts as a filtering run, so rows
        // can be added or cleared. Otherwise the table is first made filterable again, also
        // counted, and made sortable on a later pass once the count is back to zero. The
        // filterability check and toggle are done under the lock of the table's filtering
        // property.
        InvalidationListener sortabilityUpdater = observable -> {
            if (filteringProcessCount.get() > 0) {
                table.setSortable(false);
            } else if (searchState.get() == KwicSearchState.BLANK || isLoading()) {
                table.setSortable(false);
                synchronized (table.getIsFilteringProperty()) {
                    if (table.isFilterable()) {
                        filteringProcessCount.increment();
                        table.setFilterable(false);
                    }
                }
            } else {
                synchronized (table.getIsFilteringProperty()) {
                    if (!table.isFilterable()) {
                        filteringProcessCount.increment();
                        table.setFilterable(true);
                    } else {
                        table.setSortable(true);
                    }
                }
            }
        };
        // The updater re-runs whenever the state, the column list or the pending count changes,
        // and it is called once so the initial BLANK state is applied.
        searchState.addListener(sortabilityUpdater);
        table.getColumns().addListener(sortabilityUpdater);
        filteringProcessCount.addListener(sortabilityUpdater);
        sortabilityUpdater.invalidated(searchState);
    }

    private void setUpProgressControls() {
        // The search progress is determinate only while the concordance loads; the statistics
        // stage shows indeterminate progress.
        searchProgressControl.visibleProperty().bind(Bindings.createBooleanBinding(this::isLoading, searchState));
        searchProgressControl.progressProperty().bind(Bindings.createDoubleBinding(
                () -> searchState.get() == KwicSearchState.LOADING_CONCORDANCE ? concordanceProgress.get() : ProgressIndicator.INDETERMINATE_PROGRESS,
                searchState, concordanceProgress));
        filterProgressControl.visibleProperty().bind(filteringInProgress);
        // The filter progress is indeterminate while a run is counted but the table has not
        // started filtering yet.
        filterProgressControl.progressProperty().bind(Bindings.createDoubleBinding(
                () -> table.isFiltering() ? table.getFilteringProgress() : ProgressIndicator.INDETERMINATE_PROGRESS,
                table.getIsFilteringProperty(), table.getFilteringProgressProperty()));
        sortProgressControl.visibleProperty().bind(table.getIsSortingProperty());
        sortProgressControl.progressProperty().bind(table.getSortingProgressProperty());
    }

    private void setUpSearchSummary() {
        // The query, hits and texts labels are shown for any search, including a failed or
        // cancelled one.
        BooleanBinding hasSearch = searchState.isNotEqualTo(KwicSearchState.BLANK);
        queryLabel.visibleProperty().bind(hasSearch);
        hitsLabel.visibleProperty().bind(hasSearch);
        textsLabel.visibleProperty().bind(hasSearch);
        filterLabel.visibleProperty().bind(statistics.filterHitsProperty.isNotNull());
        summaryButton.disableProperty().bind(statistics.searchHitsProperty.isNull());
        // queryString is not observable, so the binding is tied to searchState. startSearch stores
        // the query before changing the state, so the label is recomputed with it.
        queryLabel.textProperty().bind(Bindings.createStringBinding(() -> queryString, searchState));
        queryLabel.getCopyTextProperty().bind(Bindings.createStringBinding(
                () -> queryString == null ? "" : getSubcorpus().getCopyTextForQueryString(queryString, getCorpus()), searchState));
        LabelUtil.bindTooltipToTextWhenClipped(queryLabel);
        hitsLabel.textProperty().bind(Bindings.createStringBinding(() -> getSearchStatisticString(() -> {
            // Filter counts take priority over search counts once they exist. The relative
            // frequency is computed against the filtered subcorpus, which may mean building it
            // through getFilteredSubcorpus.
            int hits = statistics.getFilterHits() == null ? statistics.getSearchHits() : statistics.getFilterHits();
            return I18n.getMessage("tool.statistics.absoluteAndRelativeFrequency", StatisticsFormatter.formatInteger(hits),
                    StatisticsFormatter.formatRelativeFrequency(hits, getFilteredSubcorpus().getTokenCount()));
        }), searchState, statistics.searchHitsProperty, statistics.filterHitsProperty, PreferencesManager.getLanguagePackProperty()));
        textsLabel.textProperty().bind(Bindings.createStringBinding(() -> getSearchStatisticString(() -> {
            // The text count is shown against the number of texts of the filtered subcorpus, or of
            // the subcorpus when there are no attribute filters.
            int fileHits = statistics.getFilterFileHits() == null ? statistics.getSearchFileHits() : statistics.getFilterFileHits();
            return I18n.getMessage("tool.statistics.textFrequency", StatisticsFormatter.formatInteger(fileHits),
                    StatisticsFormatter.formatInteger(getFilteredSubcorpus().getFileCount()));
        }), searchState, statistics.searchFileHitsProperty, statistics.filterFileHitsProperty, PreferencesManager.getLanguagePackProperty()));
        // The notice appears when the search found more hits than lines were loaded, meaning a
        // sample was drawn; hidden, it also frees its layout space.
        sampleNotice.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> statistics.getSearchHits() != null && statistics.getSearchHits() > linesToLoad, searchState));
        sampleNotice.managedProperty().bind(sampleNotice.visibleProperty());
        sampleNotice.textProperty().bind(Bindings.createStringBinding(
                () -> I18n.getMessage("kwic.sampleNotice", StatisticsFormatter.formatInteger(linesToLoad)),
                searchState, PreferencesManager.getLanguagePackProperty()));
    }

    private String getSearchStatisticString(Supplier<String> statisticString) {
        return switch (searchState.get()) {
            // The labels are hidden while BLANK, so this text is never visible.
            case BLANK -> "Filler";
            case LOADING_STATS -> I18n.getMessage("tool.statistics.loading");
            case FAILED -> I18n.getMessage("tool.statistics.failed");
            case CANCELLED_WITHOUT_STATS -> I18n.getMessage("tool.statistics.cancelled");
            // LOADING_CONCORDANCE, COMPLETED and CANCELLED_WITH_STATS show the statistic once the
            // search hits are known, and an empty text until then.
            default -> statistics.getSearchHits() == null ? "" : statisticString.get();
        };
    }
}
