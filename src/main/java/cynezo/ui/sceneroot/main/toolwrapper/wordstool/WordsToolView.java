/*
 * Drives the words tool: a table of terms read from a stored term list for the chosen corpus,
 * subcorpus, token tag and n-gram or skip-gram type, beside a graph drawn in an embedded web page.
 * Any change to those choices calls reload, which clears the tool and, when a term list file
 * exists, starts a background task whose callback fills the table and moves the state from
 * LOADING_TABLE to COMPLETED or CANCELLED. A process counter keyed by representative objects
 * tracks loading, filtering and page loads, and whenever it changes and reads zero the graph is
 * rebuilt from the table. A second counter tracks pending filter passes and holds sorting off
 * while any are pending. Frequency filters may not go below the stored term list's minimum
 * frequency; such attempts prompt to recompute the term list instead.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Popup;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermListFileManager;
import cynezo.corpus.termlist.TermUtil;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.CopyableLabel;
import cynezo.ui.node.ProgressControl;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.CorpusTextField;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.FilterableToolView;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.TokenTagComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter.NumberFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.firstntablefilterpopup.FirstNTableFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.firstntablefilterpopup.FirstNTableFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.HopscotchComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.keywordsoverlay.KeyWordsOverlayView;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ColorUtils;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.WebViewLogger;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.UncheckedInterruptedException;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.FilteredListWithProgress;
import cynezo.util.concurrent.AtomicCounterProperty;
import cynezo.util.concurrent.AtomicObjectCounterProperty;
import cynezo.util.file.FileUtil;

import netscape.javascript.JSObject;

/**
 * View class for the words tool.
 */
public class WordsToolView implements FilterableToolView<TermDatum> {
    /**
     * Set on the switch-graph button while the lollipop graph is shown, so its style can offer the
     * word cloud as the next graph.
     */
    private static final PseudoClass WORD_CLOUD_PSEUDO_CLASS = PseudoClass.getPseudoClass("word-cloud");

    /**
     * Converts a query string to a list of regexes.
     * @param queryString - a query string
     * @return - a list of regexes
     */
    public static List<String> queryStringToRegexes(String queryString) {
        // Splits on single whitespace characters, so each space-separated word becomes one regex,
        // matched against one unit of a term.
        List<String> queryParts = Arrays.asList(queryString.split("\\s"));
        // Each word is cut at every '*' with limit -1 so trailing empty pieces are kept; the
        // pieces are quoted literally and rejoined with ".*". For example, "a*b c" gives the two
        // regexes \Qa\E.*\Qb\E and \Qc\E, and "run*" gives \Qrun\E.*\Q\E, which matches "run" and
        // "runs".
        return CollectionUtil.map(queryParts, queryPart ->
                Arrays.stream(queryPart.split("\\*", -1))
                        .map(Pattern::quote)
                        .collect(Collectors.joining(".*")));
    }

    /**
     * Determines whether the regexes completely match consecutive units in a term.
     * @param regexes - the regexes
     * @param termDatum - a term from the table
     * @param hopscotch - the current n-gram or skip-gram type
     * @return - whether the regexes completely match consecutive units in the term
     */
    public static boolean regexesMatchWithinTerm(List<String> regexes, TermDatum termDatum, Hopscotch hopscotch) {
        // Breaks the displayed term into units at single spaces; the regexes are compared with
        // these units, not with the raw term.
        List<String> termParts = Arrays.asList(TermUtil.getTermDisplayString(termDatum.getTerm(), hopscotch).split(" "));
        boolean matches = false;
        // Slides a window of regexes.size() units across the term and stops at the first start
        // that matches. If there are more regexes than units the loop never runs and the result is
        // false. For example, the term "the big dog" with regexes big and d.* fails at start 0 and
        // matches at start 1.
        for (int start = 0; start <= termParts.size() - regexes.size() && !matches; start++) {
            List<String> termPartsSubList = CollectionUtil.subListFrom(termParts, start);
            // Every regex must match its unit completely (String.matches), so "bi" alone does not
            // match "big" without a trailing '*'.
            matches = IntStream.range(0, regexes.size())
                                .allMatch(index -> termPartsSubList.get(index)
                                                                    .matches(regexes.get(index)));
        }
        return matches;
    }

    // FXML root

    @FXML
    private StackPane root;

    // Toolbar

    @FXML
    private CorpusTextField corpusTextField;
    @FXML
    private SubcorpusComboBox subcorpusComboBox;
    @FXML
    private Label subcorpusSizeLabel;
    @FXML
    private TokenTagComboBox tokenTagComboBox;
    @FXML
    private HopscotchComboBox hopscotchComboBox;

    // Split pane

    @FXML
    private SplitPane splitPane;
    @FXML
    private GridPane summaryGrid;
    @FXML
    private CopyableLabel filterLabel;
    @FXML
    private CopyableLabel termsLabel;
    @FXML
    private CopyableLabel filterTermsLabel;
    @FXML
    private Button keyWordsButton;
    @FXML
    private WordsTable table;

    // Graph region

    @FXML
    private HBox cancelledNotice;
    @FXML
    private Label cancelledNoticeNumber;
    @FXML
    private WebView webView;
    @FXML
    private Button switchGraphButton;
    @FXML
    private HBox wordCloudControls;
    @FXML
    private Button wordCloudFilterButton;
    @FXML
    private Button autoZoomButton;
    @FXML
    private ProgressControl loadProgressControl;
    @FXML
    private ProgressControl filterProgressControl;
    @FXML
    private ProgressControl sortProgressControl;

    @FXML
    private VBox computeTermListsOverlay;

    @FXML
    public void initialize() {
        // Redraws the graph only once every tracked process has ended. Other code signals
        // "something changed, redraw" by calling notifyProcessEnded with a label, so the redraw
        // always passes through this zero check.
        currentProcessCount.addListener(observable -> Platform.runLater(() -> {
            if (currentProcessCount.get() == 0) {
                updateGraph();
            }
        }));
        // Built here because it needs the FXML-injected controls; headlessSearch hands its
        // getFrozenCopy() to background searches.
        this.config = new WordsToolConfig(corpusTextField.corpusProperty,
                                           subcorpusComboBox.actualValueProperty,
                                           table,
                                           tokenTagComboBox.actualValueProperty,
                                           hopscotchComboBox.actualValueProperty);
        table.setUp(this, config, positionColumnNameProperty, sizeColumnNameProperty, colorColumnNameProperty);
        table.getSelectionModel()
                .getSelectedItems()
                .addListener((InvalidationListener) observable -> {
                    // The word cloud applies highlights in the page on its own through the
                    // graphHighlights listener. The lollipop graph has no such path, so a
                    // selection change is reported as an ended process to force a full redraw.
                    updateGraphHighlights();
                    if (graphIsLollipop.get())
                        notifyProcessEnded("table selection update");
                });
        // Changing which column drives position, size or colour goes through the process counter,
        // which rebuilds the graph if nothing else is running.
        List.of(positionColumnNameProperty, sizeColumnNameProperty, colorColumnNameProperty)
                .forEach(property -> property.addListener(observable -> notifyProcessEnded("graph property update")));
        setUpSummary();
        setUpFilteringFinishedListener();
        setUpWebView();

        // The pseudo class reflects graphIsLollipop at once and on every change, so the button's
        // look always matches the graph it would switch to.
        BindingUtil.addListenerAndFire(graphIsLollipop, observable ->
                switchGraphButton.pseudoClassStateChanged(WORD_CLOUD_PSEUDO_CLASS, graphIsLollipop.get()));
        switchGraphButton.tooltipProperty()
                .bind(Bindings.createObjectBinding(() ->
                        TooltipUtil.createTooltip(I18n.getMessageProperty(graphIsLollipop.get()
                                ? "words.switchToWordCloud" : "words.switchToLollipopGraph")),
                        graphIsLollipop));
        // Filter and zoom controls exist only for the word cloud. Binding visible to managed also
        // frees their layout space under the lollipop graph.
        wordCloudControls.managedProperty().bind(graphIsLollipop.not());
        wordCloudControls.visibleProperty().bind(wordCloudControls.managedProperty());
        // The "active" class is removed before it is added back so it never appears twice. A null
        // filter leaves the button inactive and the word cloud unfiltered.
        wordCloudFilterProperty.addListener((observable, oldFilter, newFilter) -> {
            wordCloudFilterButton.getStyleClass().remove("active");
            if (newFilter != null) {
                wordCloudFilterButton.getStyleClass().add("active");
            }
            notifyProcessEnded("Graph filter update");
        });
        // Called after the listener above is registered, so the default filter also marks the
        // button active.
        setDefaultWordCloudFilter();
        // The button is disabled while auto zoom is on; the same property is handed to the page as
        // autoZoomEnabled, so the page can turn it off and re-enable the button.
        autoZoomButton.disableProperty().bind(autoZoomEnabled);

        cancelledNotice.visibleProperty().bind(state.isEqualTo(WordsToolState.CANCELLED));
        // Shows how many rows were loaded before cancelling, with grouping separators from
        // String.format, for example 12,345 in an English locale.
        cancelledNoticeNumber.textProperty()
                .bind(Bindings.createStringBinding(
                        () -> String.format("%,d", table.unfilteredRows.size()),
                        table.unfilteredRows));

        // In BLANK no term list is loaded, so the table and graph are disabled and the overlay
        // offering computeTermLists takes their place.
        splitPane.disableProperty().bind(state.isEqualTo(WordsToolState.BLANK));
        computeTermListsOverlay.managedProperty().bind(state.isEqualTo(WordsToolState.BLANK));
        computeTermListsOverlay.visibleProperty().bind(computeTermListsOverlay.managedProperty());
    }

    /**
     * Moves BLANK to LOADING_TABLE in populateTable, then to COMPLETED or CANCELLED in the task
     * callback; clearTool returns it to BLANK. Sorting, filtering, labels, buttons and progress
     * controls are all bound or listening to it.
     */
    private final ObjectProperty<WordsToolState> state = new SimpleObjectProperty<>(WordsToolState.BLANK);

    private void setUpSummary() {
        setUpSummaryGrid();
        setUpSummaryLabels();
    }

    private void setUpSummaryGrid() {
        summaryGrid.getChildren().forEach(child -> {
            // Row 1 holds the filtered-terms line; it is shown only while filterTermsLabel has
            // text, and that text is null whenever no column filter is set.
            if (Objects.equals(GridPane.getRowIndex(child), 1)) {
                child.managedProperty().bind(filterTermsLabel.textProperty().isNotNull());
                child.visibleProperty().bind(filterTermsLabel.textProperty().isNotNull());
            }
        });
        // Without a second row the gap is zeroed, and with one a slight negative gap pulls the two
        // rows together.
        summaryGrid.styleProperty().bind(Bindings.createStringBinding(
                () -> filterTermsLabel.getText() == null ? "-fx-vgap: 0" : "-fx-vgap: -0.25em",
                filterTermsLabel.textProperty())
        );
        // 0.0 collapses row 1 when it is hidden, and -1.0 is JavaFX's USE_COMPUTED_SIZE, letting
        // the row size itself. Binding pref, min and max together pins the row fully. The grid
        // must declare at least two row constraints.
        var heightBinding = Bindings.createDoubleBinding(
                () -> filterTermsLabel.getText() == null ? 0.0 : -1.0,
                filterTermsLabel.textProperty()
        );
        summaryGrid.getRowConstraints().get(1).prefHeightProperty().bind(heightBinding);
        summaryGrid.getRowConstraints().get(1).minHeightProperty().bind(heightBinding);
        summaryGrid.getRowConstraints().get(1).maxHeightProperty().bind(heightBinding);
    }

    private void setUpSummaryLabels() {
        // The text is never visible in BLANK, so the BLANK case's "Filler" value is not shown.
        termsLabel.visibleProperty().bind(state.isNotEqualTo(WordsToolState.BLANK));
        termsLabel.textProperty().bind(
                Bindings.createStringBinding(
                    () -> switch (state.get()) {
                        case BLANK -> "Filler";
                        case LOADING_TABLE -> I18n.getMessage("tool.statistics.loading");
                        // A cancelled load shows the loaded row count next to the full term count
                        // stored with the term list.
                        case CANCELLED -> I18n.getMessage("words.partialTermCount",
                                StatisticsFormatter.formatInteger(table.unfilteredRows.size()),
                                StatisticsFormatter.formatInteger(new TermListFileManager(getCorpus(), getSubcorpus(), getHopscotch())
                                        .getFullTermCount(getTokenTag())));
                        case COMPLETED -> {
                            var termListFileManager = new TermListFileManager(getCorpus(), getSubcorpus(), getHopscotch());
                            yield StatisticsFormatter.formatInteger(termListFileManager.getFullTermCount(getTokenTag()));
                        }
                    },
                    state,
                    PreferencesManager.getLanguagePackProperty())
        );
        // The tooltip follows the copy text, which holds both the readable filter and the raw
        // filter string; null copy text gives no tooltip.
        filterLabel.tooltipProperty()
                .bind(BindingUtil.mapToPropertyHandlingNull(filterLabel.getCopyTextProperty(), Tooltip::new));
        filterTermsLabel.textProperty().bind(
                Bindings.createStringBinding(
                    () -> {
                        // While any filter pass is pending the count would be stale, so a loading
                        // message is shown instead.
                        if (filteringProcessCount.get() > 0)
                            return I18n.getMessage("tool.statistics.loading");
                        else
                            return switch (state.get()) {
                                case BLANK, LOADING_TABLE -> null;
                                // Null when no filter is set, which also hides grid row 1 through
                                // setUpSummaryGrid.
                                case CANCELLED, COMPLETED -> table.columnFilters.isEmpty()
                                                                ? null
                                                                : StatisticsFormatter.formatInteger(table.filteredRows.size());
                            };
                    },
                    filteringProcessCount,
                    state,
                    PreferencesManager.getLanguagePackProperty())
        );
    }

    private void setUpFilteringFinishedListener() {
        // Reacts only when the table's filtering flag turns false, meaning one filter pass has
        // finished.
        table.getIsFilteringProperty().addListener(observable -> {
            if (!table.isFiltering()) {
                if (table.columnFilters.isEmpty()) {
                    filterLabel.setText(null);
                    filterLabel.setCopyText(null);
                } else {
                    filterLabel.setText(table.getFilterDisplayString());
                    // The copy text puts the readable filter on the first line and the raw filter
                    // string on the second.
                    filterLabel.setCopyText(table.getFilterDisplayString() + "\n" + table.getFilterString());
                }
                // Ends one pending pass. Every increment of filteringProcessCount must end in
                // exactly one finished pass or an explicit decrement, or sorting stays off and the
                // graph never redraws.
                filteringProcessCount.decrement();
                table.refresh();
            }
        });
    }

    private void setUpWebView() {
        webView.setContextMenuEnabled(false);
        WebEngine webEngine = webView.getEngine();
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            // Each new page gets a fresh window object, so the logger, the auto-zoom flag, the
            // highlight set and the bridge are set again on every load-state change.
            JSObject window = (JSObject) webEngine.executeScript("window");
            window.setMember("systemOut", WebViewLogger.newInstance());
            window.setMember("autoZoomEnabled", autoZoomEnabled);
            window.setMember("highlightedTermDatums", graphHighlights);
            window.setMember("wordsTool", jsToolBridge);
            // Sends the page's console.log output to the Java-side logger, because a WebView has
            // no visible console.
            webEngine.executeScript("console.log = function(message) { systemOut.println(message); };");
            // Pairs with notifyProcessRunning(webView) in loadNewGraph, so the first redraw waits
            // for the page.
            notifyProcessEnded(webView);
        });
        // Only the switch to enabled calls the page; turning auto zoom off is handled in the page
        // itself.
        autoZoomEnabled.addListener((observable, wasEnabled, isEnabled) -> {
            if (isEnabled)
                webEngine.executeScript("chart.autoZoom()");
        });
        // Word cloud only, and only once the page has loaded. The script must run on the FX
        // thread, since WebEngine may only be used there.
        graphHighlights.addListener(observable -> {
            if (!graphIsLollipop.get()
                    && webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                PlatformUtil.runNowOrLater(() -> webEngine.executeScript("chart.updateHighlights()"));
            }
        });
        loadNewGraph();
    }

    /**
     * Counts running processes per representative object: the state, filteringProcessCount, the
     * web view, and string labels used to request redraws.
     */
    private final AtomicObjectCounterProperty currentProcessCount = new AtomicObjectCounterProperty();
    /**
     * Number of filter passes requested but not yet finished; greater than zero means results are
     * in flux.
     */
    private final AtomicCounterProperty filteringProcessCount = new AtomicCounterProperty(0);
    private final JsToolBridge jsToolBridge = new JsToolBridge();
    private final BooleanProperty graphIsLollipop = new SimpleBooleanProperty(true);
    /**
     * Limits the word cloud to a first-N selection of table rows; null draws it from the
     * unfiltered choice.
     */
    private final ObjectProperty<FirstNTableFilter<TermDatum>> wordCloudFilterProperty = new SimpleObjectProperty<>();
    private final BooleanProperty autoZoomEnabled = new SimpleBooleanProperty(true);

    /**
     * Marks the web view as running until the load-state listener reports it ended, so no redraw
     * is attempted against a page still loading.
     */
    private void loadNewGraph() {
        notifyProcessRunning(webView);
        WebEngine webEngine = webView.getEngine();
        // Picks the page for the current graph type from the classpath and loads it by URL.
        webEngine.load(String.valueOf(Thread.currentThread()
                                                    .getContextClassLoader()
                                                    .getResource(graphIsLollipop.get() ? "lollipop-graph.html" : "word-cloud.html")));
    }

    private void setDefaultWordCloudFilter() {
        // The default word cloud uses the first 300 rows by the frequency column.
        wordCloudFilterProperty.set(new FirstNTableFilter<>(table.frequencyColumn, 300));
    }

    /**
     * Names of the columns that set each graph item's position, size and colour. They are passed
     * to the table in initialize and read when graph data is built in updateGraph.
     */
    private final StringProperty positionColumnNameProperty = new SimpleStringProperty();
    private final StringProperty sizeColumnNameProperty = new SimpleStringProperty();
    private final StringProperty colorColumnNameProperty = new SimpleStringProperty();

    // Table loading task and graph highlights

    private final ObjectProperty<PopulateWordsTableTask> populateTableTask = new SimpleObjectProperty<>();
    /**
     * Replaced with a new set rather than mutated, so the property fires; the page reads it as
     * highlightedTermDatums.
     */
    private final ObjectProperty<Set<TermDatum>> graphHighlights = new SimpleObjectProperty<>(new HashSet<>());

    // State

    private ToolWrapperView toolWrapperView;
    /**
     * Lowest frequency stored in the current term list for the token tag. Values above 1 mean
     * rarer terms were not stored, which the frequency-filter guards rely on; clearTool resets it
     * to 1.
     */
    private Integer minFrequency = null;
    private LollipopGraphData lollipopGraphData;
    private WordCloudData wordCloudNodes;

    private WordsToolConfig config;

    /**
     * toolWrapperView must be stored before the header controls are set up, since they receive it;
     * reload runs last, once every listener is in place.
     */
    public void setUp(ToolWrapperView toolWrapperView, Corpus initialCorpus) {
        this.toolWrapperView = toolWrapperView;
        setUpToolHeader(initialCorpus);
        setUpSortabilityUpdater();
        setUpProcessCountListeners();
        // Key words need loaded rows, so the button is enabled only in COMPLETED or CANCELLED.
        keyWordsButton.disableProperty().bind(state.isNotEqualTo(WordsToolState.COMPLETED)
                .and(state.isNotEqualTo(WordsToolState.CANCELLED)));
        setUpProgressControls();
        reload();
    }

    @Override
    public ToolType getToolType() {
        return ToolType.WORDS;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @Override
    public ReadOnlyObjectProperty<Corpus> getCorpusProperty() {
        return corpusTextField.corpusProperty;
    }

    public Subcorpus getSubcorpus() {
        return subcorpusComboBox.getActualValue();
    }

    public TokenTag getTokenTag() {
        return tokenTagComboBox.getActualValue();
    }

    public Hopscotch getHopscotch() {
        return hopscotchComboBox.getActualValue();
    }

    public ToolWrapperView getToolWrapperView() {
        return toolWrapperView;
    }

    @Override
    public String getQueryString() {
        return null;
    }

    @Override
    public ObservableList<TermDatum> getUnfilteredRows() {
        return table.unfilteredRows;
    }

    @Override
    public FilteredListWithProgress<TermDatum> getFilteredRows() {
        return table.filteredRows;
    }

    @Override
    public void search(String queryString) {
        // Searching selects matching rows, so it is refused until rows are loaded or loading was
        // cancelled.
        if (state.get() != WordsToolState.COMPLETED && state.get() != WordsToolState.CANCELLED)
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("words.cannotSearchYet"));
        else
            CommandInvoker.invoke(new WordsSearchCommand(this, queryString));
    }

    @Override
    public void headlessSearch(List<String> queryStrings, File outputDir) {
        // Each query string is paired with the current corpus and subcorpus. The search runs on a
        // new thread with the config's frozen copy, not the live config.
        List<AugmentedQuery> queries = CollectionUtil.map(queryStrings, queryString ->
                new AugmentedQuery(queryString, getCorpus(), getSubcorpus()));
        var headless = new HeadlessWordsToolSearch(queries, config.getFrozenCopy(), outputDir);
        CommandInvoker.invokeInNewThread(headless.getCommand());
    }

    @Override
    public boolean hasSavableResults() {
        // Results count as savable only while at least one row passes filtering.
        return !table.filteredAndSortedRows.isEmpty();
    }

    @Override
    public void saveResults(File outputDir) {
        saveGraph(outputDir);
        saveTable(outputDir);
    }

    @Override
    public <U> ColumnType getColumnType(TableColumn<TermDatum, U> column) {
        return table.getColumnType(column);
    }

    @Override
    public <U> Function<TermDatum, U> getColumnValueFactory(TableColumn<TermDatum, U> column) {
        return table.getColumnValueFactory(column);
    }

    @Override
    public <U> ColumnFilter<?> getFilterForColumn(TableColumn<TermDatum, U> column) {
        return table.getFilterForColumn(column);
    }

    @Override
    public <F extends ColumnFilter<?>, U> void setFilterForColumn(FilterCreator<F> filterCreator, TableColumn<TermDatum, U> column) {
        // Counted before the work leaves the FX thread, so sorting is switched off and progress
        // shown at once.
        filteringProcessCount.increment();
        PlatformUtil.runNowOrLaterOffFxThread(() -> {
            var filter = filterCreator.createFilter();
            // Refuses a frequency minimum below the term list's own minimum, since those terms
            // were never stored. For example, with minFrequency 3 a filter of 2 to infinity lands
            // here; no filter pass runs, so the count is taken back by hand before prompting.
            if (column == table.frequencyColumn
                    && minFrequency > 1
                    && filter.predicateFilter instanceof NumberFilter numberFilter
                    && numberFilter.min < minFrequency) {
                // Filter is less than minFrequency for table frequency column
                filteringProcessCount.decrement();
                Platform.runLater(this::promptToComputeLowerFrequencyTermList);
            } else {
                // Installs the column filter on the FX thread and waits, so the combined predicate
                // below already includes it; the combining itself runs off the FX thread.
                PlatformUtil.runOnFxThreadAndWait(() -> table.setFilterForColumn(filter, column));
                var tableFilter = table.computePredicateColumnFiltersCombined();
                // Applying the predicate starts the pass whose end the filtering-finished listener
                // counts down.
                Platform.runLater(() -> table.setFilterPredicate(tableFilter));
            }
        });
    }

    @Override
    public <U> void removeFilterForColumn(TableColumn<TermDatum, U> column) {
        // Removing the frequency filter while minFrequency is above 1 would hide that the list
        // lacks rarer terms, so the user is offered a recomputed term list instead.
        if (column == table.frequencyColumn
                && minFrequency > 1 ) {
            // Minimum frequency is greater than 1 for table frequency column
            promptToComputeLowerFrequencyTermList();
        } else {
            Filterable.removeFilterForColumn(table, column, filteringProcessCount);
        }
    }

    @Override
    public boolean isFiltering() {
        return filteringProcessCount.get() > 0;
    }

    @Override
    public void shutdown() {
        clearTool();
    }

    public void notifyProcessRunning(Object processRepresentative) {
        currentProcessCount.increment(processRepresentative);
    }

    public void notifyProcessEnded(Object processRepresentative) {
        currentProcessCount.decrement(processRepresentative);
    }

    @FXML
    protected void computeTermLists() {
        var termListFileManager = new TermListFileManager(getCorpus(), getSubcorpus(), getHopscotch());
        assert !termListFileManager.filesExist();
        // Builds the term list files and, only on success, fills the table on the FX thread.
        termListFileManager.createFilesAndIfSuccessfulForTokenTagThen(getTokenTag(), () -> Platform.runLater(this::populateTable));
    }

    @FXML
    protected void cancelLoading() {
        var task = populateTableTask.get();
        if (task != null) {
            try {
                // Blocks the caller until the task has finished. The task's completion callback
                // clears populateTableTask, which the assertion checks. An interrupt is rethrown
                // unchecked.
                task.cancelOnceStartedAndWaitUntilFinished();
                assert populateTableTask.get() == null;
            } catch (InterruptedException e) {
                throw new UncheckedInterruptedException(e);
            }
        }
    }

    @FXML
    protected void openKeyWordsOverlay() {
        CommandInvoker.invoke(new OpenKeyWordsOverlayCommand(this));
    }

    @FXML
    protected void switchGraph() {
        graphIsLollipop.set(!graphIsLollipop.get());
        loadNewGraph();
    }

    @FXML
    protected void openWordCloudFilterPopup() throws IOException {
        var filterPopup = new Popup();
        // Auto-hide lets a click outside close the popup; the content also gets a hide callback
        // for its own buttons.
        filterPopup.setAutoHide(true);
        Node popupContent = loadWordCloudFilterPopupContent(filterPopup::hide);
        popupContent.styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
        filterPopup.getContent().add(popupContent);
        // Anchors the popup at the button's top-right corner in screen coordinates, moved 4 pixels
        // up and left.
        Point2D point = wordCloudFilterButton.localToScreen(wordCloudFilterButton.getWidth(), 0);
        filterPopup.show(wordCloudFilterButton.getScene().getWindow(),
                point.getX() - 4,
                point.getY() - 4);
    }

    @FXML
    protected void enableAutoZoom() {
        autoZoomEnabled.set(true);
    }

    void doSearch(String queryString) {
        toolWrapperView.closeOverlayIfOpen();
        Hopscotch hopscotch = getHopscotch();
        List<String> regexes = queryStringToRegexes(queryString);
        boolean wasFound = false;
        // A query with more words than hopscotch.size() cannot fit a term, so nothing is tried and
        // the no-match alert follows.
        if (regexes.size() <= hopscotch.size()) {
            // A wildcard or a shorter query can match many rows, so every match is selected. A
            // full-length exact query stops at its first hit. For example, with size 2, "the"
            // selects every row containing the unit "the", while "the cat" selects one row.
            boolean findMultipleHits = queryString.contains("*")
                    || regexes.size() < hopscotch.size();
            // Walks the rows in displayed order, so i is also the index used for scrolling and
            // selection.
            for (int i = 0; i < table.filteredAndSortedRows.size(); i++) {
                if (regexesMatchWithinTerm(regexes, table.filteredAndSortedRows.get(i), getHopscotch())) {
                    // The first hit scrolls into view and replaces any earlier selection; later
                    // hits are added to it.
                    if (!wasFound) {
                        table.scrollTo(i);
                        table.getSelectionModel().clearSelection();
                        wasFound = true;
                    }
                    table.getSelectionModel().select(i);
                    if (!findMultipleHits)
                        break;
                }
            }
        }
        if (!wasFound)
            Alerter.showAndWait(Alert.AlertType.INFORMATION,
                    I18n.getMessageProperty("words.noQueryMatches", queryString));
    }

    void openKeyWordsTable() throws IOException, InterruptedException {
        ControlledFxml<KeyWordsOverlayView, Parent> overlay = new ControlledFxml<>(KeyWordsOverlayView.class, "KeyWordsOverlay.fxml");
        KeyWordsOverlayView overlayView = overlay.getController();
        overlayView.setUp(this);
        toolWrapperView.setOverlay(overlayView, overlay.getRoot());
    }

    private void updateGraphHighlights() {
        // Copies the selection into a new set so the graphHighlights property fires and the page
        // sees a stable snapshot.
        PlatformUtil.runNowOrLater(() -> graphHighlights.set(new HashSet<>(table.getSelectionModel().getSelectedItems())));
    }

    /**
     * Set on the page's window as wordsTool so a click in the graph can select the term's row;
     * JavaScript can only call public members. The selection change then updates highlights
     * through the listener in initialize.
     */
    public class JsToolBridge {
        public void selectRowInTable(TermDatum termDatum) {
            table.scrollToRowAndSelect(termDatum);
        }
    }

    private void setUpToolHeader(Corpus initialCorpus) {
        corpusTextField.setUp(toolWrapperView, subcorpusComboBox::requestFocus);
        // Registered before setCorpus, so the initial corpus colour is applied too.
        corpusTextField.corpusProperty.addListener(observable -> onCorpusChange());
        subcorpusComboBox.setUp(toolWrapperView, corpusTextField.corpusProperty);
        corpusTextField.setCorpus(initialCorpus);
        // Added after the initial corpus is set, so setting it does not trigger a reload; setUp
        // calls reload itself at the end.
        subcorpusComboBox.actualValueProperty.addListener((observable, oldSubcorpus, newSubcorpus) -> reload());
        subcorpusSizeLabel.textProperty().bind(subcorpusComboBox.getAbbreviatedSubcorpusSizeProperty());
        subcorpusSizeLabel.setTooltip(subcorpusComboBox.getSubcorpusSizeTooltip());
        tokenTagComboBox.setUp(toolWrapperView, corpusTextField.corpusProperty);
        tokenTagComboBox.actualValueProperty.addListener(observable -> reload());
        hopscotchComboBox.setUp(toolWrapperView);
        table.setHopscotch(hopscotchComboBox.getActualValue());
        hopscotchComboBox.actualValueProperty.addListener(observable -> reload());
    }

    private void onCorpusChange() {
        // Sets a CSS variable on the whole tool wrapper for styles that use the corpus colour.
        toolWrapperView.getRoot().setStyle("-fx-corpus-color: " + ColorUtils.toRgbaString(getCorpus().getColor()));
    }

    private void setUpSortabilityUpdater() {
        InvalidationListener sortabilityUpdater = observable -> {
            // Any pending filter pass keeps sorting off; this listener also fires on count
            // changes, so it runs again when the count drops.
            if (filteringProcessCount.get() > 0) {
                table.setSortable(false);
            } else {
                switch (state.get()) {
                    // Without rows, sorting and filtering are switched off. The count is raised
                    // before the toggle so sorting stays off until that change is counted down.
                    case BLANK, LOADING_TABLE -> {
                        table.setSortable(false);
                        synchronized (table.getIsFilteringProperty()) {
                            if (table.isFilterable()) {
                                filteringProcessCount.increment();
                                table.setFilterable(false);
                            }
                        }
                    }
                    // After loading, filtering is switched on first, counted as a pending pass.
                    // When the count returns to zero this listener runs again, finds the table
                    // filterable and only then enables sorting. The check and toggle hold the lock
                    // on the table's filtering property.
                    case CANCELLED, COMPLETED -> {
                        synchronized (table.getIsFilteringProperty()) {
                            if (!table.isFilterable()) {
                                filteringProcessCount.increment();
                                table.setFilterable(true);
                            } else {
                                table.setSortable(true);
                            }
                        }
                    }
                }
            }
        };
        state.addListener(sortabilityUpdater);
        table.getColumns().addListener(sortabilityUpdater);
        filteringProcessCount.addListener(sortabilityUpdater);
        // Runs once at setup so the table starts in the state's sortability.
        sortabilityUpdater.invalidated(state);
    }

    private void setUpProcessCountListeners() {
        // Loading counts as one running process keyed by the state, and any other state ends it,
        // so the graph redraws after loading.
        state.addListener(observable -> {
            if (state.get() == WordsToolState.LOADING_TABLE)
                notifyProcessRunning(state);
            else
                notifyProcessEnded(state);
        });
        // The whole filtering phase counts as one process: it starts when the count leaves zero
        // and ends when it returns there.
        filteringProcessCount.addListener((observable, oldCount, newCount) -> {
            if (newCount.equals(0)) {
                notifyProcessEnded(filteringProcessCount);
            } else if (oldCount.equals(0) && newCount.intValue() > 0) {
                notifyProcessRunning(filteringProcessCount);
            }
        });
        List.of(positionColumnNameProperty, sizeColumnNameProperty, colorColumnNameProperty)
                .forEach(property -> property.addListener(observable -> notifyProcessEnded("graph property update")));
    }

    private void setUpProgressControls() {
        loadProgressControl.visibleProperty().bind(state.isEqualTo(WordsToolState.LOADING_TABLE));
        filterProgressControl.visibleProperty().bind(filteringProcessCount.greaterThan(0));
        sortProgressControl.visibleProperty().bind(table.getIsSortingProperty()
                .and(state.isEqualTo(WordsToolState.COMPLETED)
                        .or(state.isEqualTo(WordsToolState.CANCELLED))));
        // Follows the current task's progress, or -1.0 when there is no task.
        loadProgressControl.progressProperty()
                .bind(BindingUtil.mapToCollapsedProperty(populateTableTask,
                        task -> task == null
                                ? new SimpleDoubleProperty(-1.0)
                                : task.progressProperty()));
        // Shows the table's filtering progress only during a pass, and -1.0 otherwise.
        filterProgressControl.progressProperty()
                .bind(Bindings.createDoubleBinding(
                        () -> table.isFiltering() ? table.getFilteringProgress() : -1.0,
                        table.getIsFilteringProperty(),
                        table.getFilteringProgressProperty()));
        sortProgressControl.progressProperty()
                .bind(table.getSortingProgressProperty());
    }

    private void reload() {
        // Everything is cleared first, so a failed check below leaves the tool BLANK with the
        // compute overlay showing.
        PlatformUtil.runNowOrLater(() -> {
            clearTool();
            table.setHopscotch(getHopscotch());
            // Loads only when the selected subcorpus belongs to the current corpus and the token
            // tag is among the box's offered items.
            if (getCorpus().getSubcorporaIncludingDefault().contains(getSubcorpus())
                    && tokenTagComboBox.getActualItems().contains(getTokenTag())) {
                TermListFileManager termListFileManager = new TermListFileManager(getCorpus(), getSubcorpus(), getHopscotch());
                if (termListFileManager.fileExistsFor(getTokenTag()))
                    populateTable();
            }
        });
    }

    private void clearTool() {
        // BLANK is set before cancelling, so the cancelled task's callback sees a state other than
        // LOADING_TABLE and discards its rows.
        state.set(WordsToolState.BLANK);
        table.clear();
        minFrequency = 1;
        cancelLoading();
    }

    private void populateTable() {
        state.set(WordsToolState.LOADING_TABLE);
        TermListFileManager termListFileManager = new TermListFileManager(getCorpus(), getSubcorpus(), getHopscotch());
        // Read before loading, so the frequency guards and setMinFrequencyFilter use this list's
        // cutoff.
        minFrequency = termListFileManager.getMinFrequency(getTokenTag());
        var task = new PopulateWordsTableTask(termListFileManager, getTokenTag(), (wasCompleted, termList) -> {
            // Rows are kept only if no clear or reload happened during loading; the task reference
            // is released either way.
            if (state.get() == WordsToolState.LOADING_TABLE) {
                table.unfilteredRows.addAll(termList);
                state.set(wasCompleted ? WordsToolState.COMPLETED : WordsToolState.CANCELLED);
                // Applied after the state change, which is what makes the table filterable again.
                setMinFrequencyFilter();
            }
            populateTableTask.set(null);
        });
        populateTableTask.set(task);
        task.runInNewThread();
    }

    private void setMinFrequencyFilter() {
        if (minFrequency > 1) {
            // The filter runs from minFrequency to infinity, so its min equals minFrequency and
            // passes the guard in setFilterForColumn. It appears as an ordinary frequency filter
            // that can't be lowered or removed without recomputing.
            var minFrequencyFilter = new NumberFilter(minFrequency, Double.POSITIVE_INFINITY, Set.of());
            setFilterForColumn(FilterCreator.makeSimpleFilterCreator(new ColumnFilter<>(minFrequencyFilter)), table.frequencyColumn);
        }
    }

    private void updateGraph() {
        Platform.runLater(() -> {
            WebEngine webEngine = webView.getEngine();
            // Skipped while the page is not loaded; the load-state listener reports the page
            // ended, which brings a redraw once it is ready.
            if (webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                JSObject window = (JSObject) webEngine.executeScript("window");
                if (graphIsLollipop.get()) {
                    // Graph data is rebuilt from the table with the current column choices and
                    // held in a field, then handed to the page as graphData.
                    lollipopGraphData = new LollipopGraphData(table, getHopscotch(), positionColumnNameProperty.get(), sizeColumnNameProperty.get(), colorColumnNameProperty.get());
                    window.setMember("graphData", lollipopGraphData);
                } else {
                    // The word cloud also applies its first-N filter.
                    wordCloudNodes = new WordCloudData(table, getHopscotch(), wordCloudFilterProperty.get(), positionColumnNameProperty.get(), sizeColumnNameProperty.get(), colorColumnNameProperty.get());
                    window.setMember("graphData", wordCloudNodes);
                }
                webEngine.executeScript("updateGraph(graphData);");
            }
        });
    }

    private void saveGraph(File outputDir) {
        String svgString = getSvgString();
        // Null while the page is not loaded; then no graph file is written and only the table is
        // saved.
        if (svgString != null) {
            String proposedSvgFilename = I18n.getMessage("wordsTool.toolName")
                    + " - "
                    + getCorpus().getDisplayName()
                    + " - "
                    + getSubcorpus().getInternationalName()
                    + " - "
                    + getTokenTag().getCanonicalName()
                    + ".svg";
            // The proposed name is passed through cleanTruncateAndNumber in the output directory
            // before writing.
            File svgFile = FileUtil.cleanTruncateAndNumber(outputDir, proposedSvgFilename);
            try {
                FileUtil.createSvgFileFromEmbeddedSvg(svgFile, svgString);
            } catch (IOException e) {
                // The error shows the intended path, the exception type and its message, each on
                // its own indented line.
                Alerter.showAndWait(Alert.AlertType.ERROR, BindingUtil.concatObservably(
                        I18n.getMessageProperty("words.errorSavingGraph"), "\n\t",
                        I18n.getMessageProperty("error.proposedFile", svgFile.getAbsolutePath()), "\n\t",
                        I18n.getMessageProperty("error.type", e.getClass()), "\n\t",
                        I18n.getMessageProperty("error.message", e.getMessage())
                ));
            }
        }
    }


    private String getSvgString() {
        WebEngine webEngine = webView.getEngine();
        // The page's getSvgString function returns the current chart as SVG text.
        if (webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED)
            return (String) webEngine.executeScript("getSvgString();");
        else
            return null;
    }

    private void saveTable(File outputDir) {
        File outputFile = getNewResultsOutputFile(outputDir);
        // Tab-separated header lines describing source, corpus, subcorpus, unit, n-gram or
        // skip-gram type and term counts.
        String headerInfo = "Source\tTerm list\n"
                + "Headless\tfalse\n"
                + "Corpus\t" + getCorpus().getName() + "\n"
                + "Subcorpus\t" + getSubcorpus().getCanonicalName() + "\n"
                + "Subcorpus grammar tokens\t" + getSubcorpus().getTokenCount() + "\n"
                + "Subcorpus texts\t" + getSubcorpus().getFileCount() + "\n"
                + "Unit\t" + getTokenTag().getCanonicalName() + "\n"
                + "N-gram/Skip-gram\t" + getHopscotch().name() + "\n"
                + "Terms\t" + new TermListFileManager(getCorpus(), getSubcorpus(), getHopscotch()).getFullTermCount(getTokenTag()) + "\n"
                + "Terms loaded" + "\t" + table.unfilteredRows.size();
        // Filter lines appear only when a column filter is set.
        if (!table.columnFilters.isEmpty())
            headerInfo += "\n"
                    + "Filter\t" + table.getFilterString() + "\n"
                    + "Filtered loaded terms" + "\t" + table.filteredAndSortedRows.size();
        // The header always ends with row count, sorting and the number separators, then a newline
        // before the table rows.
        headerInfo += "\n"
                + "Table rows\t" + table.filteredAndSortedRows.size() + "\n"
                + "Sorting\t" + config.getSortingDescription() + "\n"
                + "Decimal separator\t" + StatisticsFormatter.getDecimalSeparator() + "\n"
                + "Grouping separator\t" + StatisticsFormatter.getGroupingSeparator() + "\n";
        table.writeToFile(outputFile, headerInfo);
    }

    private File getNewResultsOutputFile(File outputDir) {
        String filename = I18n.getMessage("wordsTool.toolName") + " - " + getCorpus().getDisplayName()
                + " - " + getSubcorpus().getInternationalName()
                + " - " + getTokenTag().getCanonicalName()
                + ".tsv";
        // Uses the same naming pattern as the SVG but with a .tsv extension.
        return FileUtil.cleanTruncateAndNumber(outputDir, filename);
    }

    private void promptToComputeLowerFrequencyTermList() {
        // Tells the user the current minimum frequency, then recomputes the term list and reloads
        // on success.
        Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("termList.minFrequencyNotice",
                StatisticsFormatter.formatInteger(minFrequency)));
        var termListFileManager = new TermListFileManager(getCorpus(), getSubcorpus(), getHopscotch());
        termListFileManager.createFilesAndIfSuccessfulForTokenTagThen(getTokenTag(), this::reload);
    }

    private Node loadWordCloudFilterPopupContent(Runnable closePopupMethod) throws IOException {
        var popupView = new FirstNTableFilterPopupView<TermDatum>();
        ControlledFxml<FirstNTableFilterPopupView<TermDatum>, Parent> popup
                = new ControlledFxml<>(popupView, FilterPopupView.class.getResource("FilterPopup.fxml"));
        // Starts from the current word cloud filter. Applying sets a new filter and clearing sets
        // null; both go through the filter listener in initialize, which restyles the button and
        // requests a redraw.
        popupView.setUp(wordCloudFilterProperty.get(),
                table.getColumns(),
                wordCloudFilterView -> wordCloudFilterProperty.set(wordCloudFilterView.createFilter()),
                () -> wordCloudFilterProperty.set(null),
                closePopupMethod);
        return popup.getRoot();
    }

}
