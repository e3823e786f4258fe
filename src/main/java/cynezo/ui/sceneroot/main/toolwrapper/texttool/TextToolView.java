/*
 * Runs a text-inspection tool: it loads the text list of the chosen corpus and subcorpus into a
 * table, opens either an overview row (the table) or one text (a TextPresenter), and draws the
 * filtered rows as a graph in a WebView page. A search runs in a background IndexSearchTask. Its
 * results arrive through reportIndexSearchResults, become subcorpusHitIterator, and from that the
 * per-text frequencies, the per-text hit iterator and the hit navigation are derived. The state
 * property moves through BLANK, LOADING, LOADED, SEARCHING, SEARCHED, CANCELLED and FAILED, and
 * most visibility and label bindings hang off it. currentProcessCount tracks running work, and the
 * graph is rebuilt each time it falls back to zero. setUp depends on the config, table and
 * bindings created in initialize, so it must run after FXML injection.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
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
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Popup;
import javafx.util.Pair;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.textlist.TextDatum;
import cynezo.corpus.textlist.TextListFileManager;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.SearchStatistics;
import cynezo.ir.search.indexsearch.query.PunctuationExtent;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.CopyableLabel;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.ProgressControl;
import cynezo.ui.node.SearchableComboBox;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.CorpusTextField;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.FilterableToolView;
import cynezo.ui.sceneroot.main.toolwrapper.IndexSearchReceiver;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.firstntablefilterpopup.FirstNTableFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.firstntablefilterpopup.FirstNTableFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.IndexSearchTask;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.TextLayerMenu;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ColorUtils;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.NullUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.WebViewLogger;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.CombinedObservableList;
import cynezo.util.collection.FilteredListWithProgress;
import cynezo.util.concurrent.AtomicCounterProperty;
import cynezo.util.concurrent.AtomicObjectCounterProperty;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.SystemUtils;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;

/**
 * Acts both as the tool view shown in a tool wrapper and as the receiver of index search
 * callbacks. Those callbacks may arrive from a worker thread, so each one hops to the FX thread
 * before touching any state.
 */
public class TextToolView implements FilterableToolView<TextRow>, IndexSearchReceiver {

    /**
     * Sentinel row compared only by identity (==), never by equals. It always sorts first in the
     * text combo box, and selecting it shows the table instead of a single text. Its datum carries
     * -1 ids and a one-element list holding -1, so it does not coincide with any row built from
     * the text list.
     */
    private static final TextRow OVERVIEW_TEXT_ROW = new TextRow(new TextDatum(-1, I18n.getMessage("textTool.overview"), -1, List.of(-1), Map.of()), -1);
    /**
     * Set on the expand/collapse button while the open text has no folded sections. While it is
     * set, pressing the button folds everything; otherwise it unfolds everything.
     */
    private static final PseudoClass COLLAPSE_PSEUDO_CLASS = PseudoClass.getPseudoClass("collapse");
    
    @FXML public StackPane root;
    @FXML private CorpusTextField corpusTextField;
    @FXML private SubcorpusComboBox subcorpusComboBox;
    @FXML private Label subcorpusSizeLabel;
    @FXML private SplitPane splitPane;
    @FXML private SearchableComboBox<TextRow> textComboBox;
    @FXML private MenuButton textLayerMenuButton;
    @FXML private TextLayerMenu textLayerMenu;
    @FXML private GridPane searchSummaryGrid;
    @FXML private CopyableLabel queryLabel;
    @FXML private FontSizeFontIcon textCountIcon;
    @FXML private CopyableLabel hitsLabel;
    @FXML private Label textCountLabel;
    @FXML private CopyableLabel textHitsLabel;
    @FXML private Button previousHitButton;
    @FXML private Button nextHitButton;
    @FXML private CopyableLabel textsLabel;
    @FXML private Button clearSearchButton;
    @FXML private Button expandOrCollapseAllButton;
    @FXML private ScrollPane textScrollPane;
    @FXML private TextsTable table;
    @FXML private Button graphFilterButton;
    @FXML private Button autoZoomButton;
    @FXML private WebView webView;
    @FXML private ProgressControl searchProgressControl;
    @FXML private ProgressControl filterProgressControl;
    @FXML private ProgressControl sortProgressControl;
    @FXML private VBox computeTextListOverlay;
    
    /**
     * Null while the overview row is selected, and also after a presenter failed to build in
     * setTextPresenter.
     */
    private final ObjectProperty<TextPresenter> textPresenter = new SimpleObjectProperty<>(null);
    /**
     * Every hit of the current search across the searched subcorpus, or null when there are no
     * results. Any change recomputes the per-text frequency columns.
     */
    private final ObjectProperty<FiniteExtentIterator> subcorpusHitIterator = new SimpleObjectProperty<>();
    /**
     * Only the hits that fall inside the currently open text, cut from subcorpusHitIterator. Null
     * for the overview row or when there is no search.
     */
    private final ObjectProperty<FiniteExtentIterator> textHitIterator = new SimpleObjectProperty<>();
    /**
     * -1 means no hit is selected. The value is a double, and previous/next round with ceil/floor:
     * from 2.5, previous gives 2 and next gives 3. From -1, next gives 0.
     */
    private final DoubleProperty selectedHitIndexProperty = new SimpleDoubleProperty(-1);
    /**
     * Starts BLANK (no text list file). Read-only outside this class through the wrapper.
     */
    private final ReadOnlyObjectWrapper<TextToolState> state = new ReadOnlyObjectWrapper<>(TextToolState.BLANK);
    /**
     * Counts running processes, each keyed by a representative object such as a state constant or
     * a string. The listener in initialize redraws the graph when the count returns to zero.
     */
    private final AtomicObjectCounterProperty currentProcessCount = new AtomicObjectCounterProperty();
    /**
     * Incremented when filtering is switched on or off, or when a column filter is set or removed,
     * and decremented when the table reports its filtering has ended. A value above zero blocks
     * sorting.
     */
    private final AtomicCounterProperty filteringProcessCount = new AtomicCounterProperty(0);
    private final TextToolStatistics statistics = new TextToolStatistics();
    private final JsToolBridge jsToolBridge = new JsToolBridge();
    /**
     * Exposed to the page as window.autoZoomEnabled. The auto-zoom button is disabled while this
     * is true, so it only acts as a way to re-enable zoom.
     */
    private final BooleanProperty autoZoomEnabled = new SimpleBooleanProperty(true);
    /**
     * Rows highlighted in the graph, exposed to the page as window.highlightedTextRows. It is
     * always replaced with a new set rather than mutated, so its listener fires.
     */
    private final ObjectProperty<Set<TextRow>> graphHighlights = new SimpleObjectProperty<>(new HashSet<>());
    /**
     * Name of the column whose scaled value sizes each graph node. This one and the next two are
     * filled in by the table and read in createTextGraphNodes.
     */
    private final StringProperty sizeColumnNameProperty = new SimpleStringProperty();
    private final StringProperty colorColumnNameProperty = new SimpleStringProperty();
    private final StringProperty positionColumnNameProperty = new SimpleStringProperty();
    /**
     * Limits which filtered rows become graph nodes. Null means every filtered and sorted row is
     * drawn.
     */
    private final ObjectProperty<FirstNTableFilter<TextRow>> graphFilterProperty = new SimpleObjectProperty<>();
    private TextToolConfig config;
    private ToolWrapperView toolWrapperView;
    /**
     * The task whose callbacks are still accepted. Each callback compares against it by identity,
     * so results from a cancelled or superseded task are dropped. Reset to null when a search
     * finishes or is cleared.
     */
    private Task<Boolean> searchTaskInProgress;
    /**
     * Captured at search start, together with the corpus and subcorpus below, and read by the
     * summary labels and when saving. clearSearch resets the query and subcorpus but keeps
     * searchCorpus.
     */
    private String queryString;
    private Corpus searchCorpus;
    private Subcorpus searchSubcorpus;
    /**
     * The array last handed to the page as window.textNodes.
     */
    private TextGraphNode[] textGraphNodes;

    @FXML
    public void initialize() {
        // The listener is an invalidation listener and defers to the FX thread. It redraws only
        // once the counter has returned to zero, so overlapping processes produce a single redraw
        // when the last one ends.
        currentProcessCount.addListener(observable -> Platform.runLater(() -> {
            if (currentProcessCount.get() == 0) {
                updateGraph();
            }
        }));

        // Bundles the live corpus and subcorpus properties with the table. Headless searches take
        // a frozen copy of it, and saveTable reads its sorting description.
        config = new TextToolConfig(corpusTextField.corpusProperty, subcorpusComboBox.actualValueProperty, table);
        table.setUp(this, config, sizeColumnNameProperty, colorColumnNameProperty, positionColumnNameProperty);
        // A change to any graph column choice reports to currentProcessCount, so the counter's
        // listener can redraw the graph with the new scales.
        List.of(sizeColumnNameProperty, colorColumnNameProperty, positionColumnNameProperty).forEach(property -> property.addListener(observable -> notifyProcessEnded("graph property update")));
        // Pairs with every increment of filteringProcessCount: each time the table reports its
        // filtering has stopped, one unit is released and the rows are redrawn.
        table.getIsFilteringProperty().addListener(observable -> {
            if (!table.isFiltering()) {
                filteringProcessCount.decrement();
                table.refresh();
            }
        });
        // The table shows only for the overview row and the text pane only otherwise. Managed is
        // bound together with visible, so the hidden one takes no layout space.
        table.managedProperty().bind(textComboBox.valueProperty.isEqualTo(OVERVIEW_TEXT_ROW));
        table.visibleProperty().bind(table.managedProperty());
        textScrollPane.managedProperty().bind(table.managedProperty().not());
        textScrollPane.visibleProperty().bind(textScrollPane.managedProperty());

        setUpSearchSummary();

        // Also disabled at -1, so previous cannot move from "no selection" into negative indices.
        previousHitButton.disableProperty().bind(selectedHitIndexProperty.lessThanOrEqualTo(0));
        // With 3 hits the valid indices are 0..2, so next is disabled at 2. With no per-text
        // iterator, or 0 hits (count 0, so -1 >= -1), it is disabled outright.
        nextHitButton.disableProperty().bind(Bindings.createBooleanBinding(
            () -> textHitIterator.get() == null || selectedHitIndexProperty.get() >= textHitIterator.get().getExtentCount() - 1,
            selectedHitIndexProperty,
            textHitIterator
        ));
        // The shortcut text shown in each tooltip matches the key combinations tested in
        // isNextHitKeyCombination and isPreviousHitKeyCombination for the same platform.
        previousHitButton.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("textTool.previousHit", SystemUtils.IS_OS_MAC ? "Ctrl+Shift+G" : "Shift+F3")));
        nextHitButton.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("textTool.nextHit", SystemUtils.IS_OS_MAC ? "Ctrl+G" : "F3")));
        // Registered on root, so it catches key presses anywhere in the tool. It checks the
        // buttons' disabled state, so the shortcuts obey the same limits as the buttons, and it
        // consumes matched events.
        root.addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> {
            if (!nextHitButton.isDisable() && isNextHitKeyCombination(keyEvent)) {
                selectNextHit();
                keyEvent.consume();
            } else if (!previousHitButton.isDisable() && isPreviousHitKeyCombination(keyEvent)) {
                selectPreviousHit();
                keyEvent.consume();
            }
        });

        // The class is removed first and then re-added, so "active" appears at most once and only
        // while a filter is set. The process notification then triggers a graph redraw.
        graphFilterProperty.addListener((observable, oldFilter, newFilter) -> {
            graphFilterButton.getStyleClass().remove("active");
            if (newFilter != null) {
                graphFilterButton.getStyleClass().add("active");
            }
            notifyProcessEnded("Graph filter update");
        });
        // Called after the listener is registered, so the button starts out marked active.
        setDefaultGraphFilter();
        autoZoomButton.disableProperty().bind(autoZoomEnabled);
        webView.setContextMenuEnabled(false);
        WebEngine webEngine = webView.getEngine();
        // Runs on every load-state change, not only on success. Each time it re-registers the Java
        // objects on window and routes the page's console.log into the Java logger before
        // signalling that a redraw may proceed.
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            JSObject window = (JSObject) webEngine.executeScript("window");
            window.setMember("systemOut", WebViewLogger.newInstance());
            webEngine.executeScript("console.log = function(message) { systemOut.println(message); };");
            window.setMember("autoZoomEnabled", autoZoomEnabled);
            window.setMember("highlightedTextRows", graphHighlights);
            window.setMember("textTool", jsToolBridge);

            notifyProcessEnded("WebView page loaded");
            
        });
        // Only switching auto-zoom on runs a script here; switching it off runs nothing on this
        // side.
        autoZoomEnabled.addListener((observable, wasEnabled, isEnabled) -> {
            if (isEnabled) {
                webEngine.executeScript("chart.autoZoom()");
            }
        });
        // Highlights are pushed only once the page has loaded; before that there is no chart to
        // update.
        graphHighlights.addListener(observable -> {
            if (webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                PlatformUtil.runNowOrLater(() -> webEngine.executeScript("chart.updateHighlights()"));
            }
        });
        table.getSelectionModel().getSelectedItems().addListener((InvalidationListener) observable -> updateGraphHighlights());
        // The page comes from the classpath resource text-graph.html, and loading it starts the
        // state changes handled above.
        webEngine.load(String.valueOf(Thread.currentThread().getContextClassLoader().getResource("text-graph.html")));

        searchProgressControl.visibleProperty().bind(state.isEqualTo(TextToolState.SEARCHING));
        filterProgressControl.visibleProperty().bind(filteringProcessCount.greaterThan(0));
        sortProgressControl.visibleProperty().bind(table.getIsSortingProperty());
        // The search indicator spins while searching, shows full once searched and shows empty
        // otherwise.
        searchProgressControl.progressProperty().bind(Bindings.createDoubleBinding(() -> {
            switch (state.get()) {
                case SEARCHING:
                    return ProgressIndicator.INDETERMINATE_PROGRESS;
                case SEARCHED:
                    return 1d;
                default:
                    return 0d;
            }
        }, state));
        // While no table filtering is running but the filtering count is still above zero, for
        // example while filtering is being toggled, the indicator stays indeterminate.
        filterProgressControl.progressProperty().bind(Bindings.createDoubleBinding(() -> table.isFiltering() ? table.getFilteringProgress() : ProgressIndicator.INDETERMINATE_PROGRESS, table.getIsFilteringProperty(), table.getFilteringProgressProperty()));
        sortProgressControl.progressProperty().bind(table.getSortingProgressProperty());
        // The overlay offering to compute a text list appears only in BLANK, which refresh sets
        // when no text list file exists. The split pane stays disabled for as long as it is shown.
        computeTextListOverlay.managedProperty().bind(state.isEqualTo(TextToolState.BLANK));
        computeTextListOverlay.visibleProperty().bind(computeTextListOverlay.managedProperty());
        splitPane.disableProperty().bind(computeTextListOverlay.managedProperty());
    }

    public void setUp(ToolWrapperView toolWrapperView, Corpus initialCorpus) {
        this.toolWrapperView = toolWrapperView;
        corpusTextField.setUp(toolWrapperView, subcorpusComboBox::requestFocus);
        // Registered before setCorpus, so the initial corpus colour is applied to the wrapper.
        corpusTextField.corpusProperty.addListener(this::onCorpusChange);
        subcorpusComboBox.setUp(toolWrapperView, corpusTextField.corpusProperty);
        corpusTextField.setCorpus(initialCorpus);
        // Added after setCorpus, so setting up the initial corpus does not trigger
        // clearSearchAndRefresh. The explicit refresh at the end of setUp loads the first text
        // list instead.
        subcorpusComboBox.actualValueProperty.addListener(observable -> clearSearchAndRefresh());
        subcorpusSizeLabel.textProperty().bind(subcorpusComboBox.getAbbreviatedSubcorpusSizeProperty());
        subcorpusSizeLabel.setTooltip(subcorpusComboBox.getSubcorpusSizeTooltip());

        // Both listener groups are installed before refresh, so the first LOADING transition is
        // counted and locks sorting.
        setUpSortabilityUpdater();
        setUpProcessCountListeners();
        
        // Rebuilt when the language pack changes, so the overview label is re-translated. All
        // other rows display their file name.
        textComboBox.converter.bind(Bindings.createObjectBinding(() -> textRow -> textRow == null ? null : (textRow == OVERVIEW_TEXT_ROW) ? I18n.getMessage("textTool.overview") : textRow.getFileName(), PreferencesManager.getLanguagePackProperty()));
        textComboBox.cellGraphicFactoryProperty.bind(Bindings.createObjectBinding(() -> textRow -> {
            HBox graphic = new HBox(new Label(textComboBox.converter.get().apply(textRow)));
            graphic.setMaxWidth(Double.MAX_VALUE);
            if (textRow == OVERVIEW_TEXT_ROW) {
                graphic.getStyleClass().add("special");
            }
            return graphic;
        }, textComboBox.converter));
        // Each item is given 25 pixels plus 14 overall; for example, three items give 3 * 25 + 14
        // = 89.
        textComboBox.listViewHeightSupplier.set(() -> textComboBox.getListViewItems().size() * 25 + 14d);
        // The overview row followed by the unfiltered table rows, so the combo box lists every
        // text whatever table filters are active.
        CombinedObservableList<TextRow> textComboBoxItems = new CombinedObservableList<>();
        textComboBoxItems.sublists.setAll(List.of(OVERVIEW_TEXT_ROW), table.unfilteredRows);
        textComboBox.setUp(textComboBoxItems, textLayerMenuButton::requestFocus);
        
        Comparator<TextRow> defaultOrdering = textComboBox.itemOrderingProperty.get();
        // Pins the overview row in front of everything and otherwise keeps the combo box's default
        // order. For example, comparing it with any text row gives -1, and the reverse gives 1.
        textComboBox.itemOrderingProperty.set((item1, item2) -> {
            // Note that this also prevents equality between accidentally identical items
            if (item1 == OVERVIEW_TEXT_ROW) {
                return item2 == OVERVIEW_TEXT_ROW ? 0 : -1;
            } else if (item2 == OVERVIEW_TEXT_ROW) {
                return 1;
            }
            return defaultOrdering.compare(item1, item2);
        });
        textComboBox.valueProperty.addListener(change -> refreshCurrentText());

        setUpTextLayerMenuButton();
        // Recomputes the per-text frequencies whenever search results appear or are cleared.
        subcorpusHitIterator.addListener(change -> updateTextRowFrequencies());
        refresh();
    }
    
    @Override
    public ToolType getToolType() {
        return ToolType.TEXT;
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
    
    @Override
    public String getQueryString() {
        return queryString;
    }

    public TextRow getCurrentText() {
        return textComboBox.getValue();
    }
    
    public void setCurrentText(TextRow textToOpen) {
        textComboBox.setValue(textToOpen);
    }

    @Override
    public ObservableList<TextRow> getUnfilteredRows() {
        return table.unfilteredRows;
    }

    @Override
    public FilteredListWithProgress<TextRow> getFilteredRows() {
        return table.filteredRows;
    }
    
    @Override
    public void search(String queryString) {
        // Without a text list there are no rows to count hits against, so the search is refused.
        // Otherwise it goes through CommandInvoker as a TextToolSearchCommand.
        if (state.get() == TextToolState.BLANK) {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("textTool.searchWithoutTextList"));
        } else {
            CommandInvoker.invoke(new TextToolSearchCommand(this, queryString));
        }
    }

    @Override
    public void headlessSearch(List<String> queryStrings, File outputDir) {
        // Each query is bound to the corpus and subcorpus selected right now. The frozen config
        // and the new thread keep the export apart from the live view.
        List<AugmentedQuery> queries = CollectionUtil.map(queryStrings, queryString -> new AugmentedQuery(queryString, getCorpus(), getSubcorpus()));
        CommandInvoker.invokeInNewThread(new HeadlessTextToolSearch(queries, config.getFrozenCopy(), outputDir).getCommand());
    }
    
    @Override
    public void reportIndexSearchResults(IndexSearchResults indexSearchResults, IndexSearchTask indexSearchTask) {
        // Work is moved to the FX thread. The order matters: setting the hit iterator recomputes
        // frequencies, statistics and the per-text hits come next, and only then does SEARCHED
        // refresh the labels that read them.
        Platform.runLater(() -> {
            if (indexSearchTask == searchTaskInProgress) {
                this.subcorpusHitIterator.set(new FiniteExtentIterator(indexSearchResults.fileExtents));
                SearchStatistics searchStatistics = indexSearchResults.searchStatistics;
                statistics.setSearchHits(searchStatistics.hits);
                statistics.setSearchFileHits(searchStatistics.fileHits);
                refreshCurrentTextHits();
                state.set(TextToolState.SEARCHED);
                noteAsFinished();
            }
        });
    }

    @Override
    public void notifySearchCancelled(Task<Boolean> searchTask) {
        // A cancel from a task that is no longer current is ignored, so it cannot overwrite the
        // state of a newer search.
        Platform.runLater(() -> {
            if (searchTask == searchTaskInProgress) {
                state.set(TextToolState.CANCELLED);
                noteAsFinished();
            }
        });
    }

    @Override
    public void notifySearchFailed(Task<Boolean> searchTask, String errorMessage) {
        Platform.runLater(() -> {
            if (searchTask == searchTaskInProgress) {
                // FAILED is set before the alert blocks, so the labels already show the failure
                // while the dialog is open.
                state.set(TextToolState.FAILED);
                Alerter.showAndWait(
                    Alert.AlertType.ERROR,
                    I18n.getMessageProperty(
                        "tool.searchFailed",
                        errorMessage,
                        queryString,
                        searchCorpus.getIndexDir().getAbsolutePath()
                    )
                );
                noteAsFinished();
            }
        });
    }

    @Override
    public boolean hasSavableResults() {
        // Anything past loading can be saved, including a loaded list with no search.
        return !List.of(TextToolState.BLANK, TextToolState.LOADING).contains(state.get());
    }

    @Override
    public void saveResults(File outputDir) {
        // The graph is always attempted. The overview row then saves the table, and any other row
        // saves the open text.
        saveGraph(outputDir);
        if (getCurrentText() == OVERVIEW_TEXT_ROW) {
            saveTable(outputDir);
        } else {
            saveText(outputDir);
        }
    }

    @Override
    public <U> ColumnType getColumnType(TableColumn<TextRow, U> column) {
        return table.getColumnType(column);
    }

    @Override
    public <U> Function<TextRow, U> getColumnValueFactory(TableColumn<TextRow, U> column) {
        return table.getColumnValueFactory(column);
    }
    
    @Override
    public <U> ColumnFilter<?> getFilterForColumn(TableColumn<TextRow, U> column) {
        return table.getFilterForColumn(column);
    }
    
    @Override
    public <F extends ColumnFilter<?>, U> void setFilterForColumn(FilterCreator<F> filterCreator, TableColumn<TextRow, U> column) {
        // The counter is passed to the shared helper so that this change blocks sorting until the
        // table finishes filtering.
        Filterable.setFilterForColumn(filterCreator, table, column, filteringProcessCount);
    }

    @Override
    public <U> void removeFilterForColumn(TableColumn<TextRow, U> column) {
        Filterable.removeFilterForColumn(table, column, filteringProcessCount);
    }

    @Override
    public boolean isFiltering() {
        return filteringProcessCount.get() > 0;
    }

    @Override
    public void shutdown() {
        // Cancelling also clears results, which passes through LOADING and LOADED.
        cancelSearchAndClearResults();
    }

    public TextLayer getTextLayer() {
        return textLayerMenu.getValue();
    }

    public void notifyProcessRunning(Object processRepresentative) {
        currentProcessCount.increment(processRepresentative);
    }
    
    public void notifyProcessEnded(Object processRepresentative) {
        currentProcessCount.decrement(processRepresentative);
    }
    
    /**
     * Cancels before clearing, so a running task cannot report into freshly cleared state; its
     * callbacks also fail the identity check once the reference is reset.
     */
    @FXML protected void cancelSearchAndClearResults() {
        cancelSearchIfInProgress();
        clearSearch();
    }
    
    @FXML protected void openGraphFilterPopup() throws IOException {
        Popup filterPopup = new Popup();
        filterPopup.setAutoHide(true);
        // The popup's apply, clear and close actions are wired in loadGraphFilterPopupContent;
        // auto-hide closes it on an outside click.
        Node popupContent = loadGraphFilterPopupContent(filterPopup::hide);
        popupContent.styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
        filterPopup.getContent().add(popupContent);
        // Anchored at the top-right corner of the button and nudged 4 pixels up and left.
        Point2D point = graphFilterButton.localToScreen(graphFilterButton.getWidth(), 0);
        filterPopup.show(graphFilterButton.getScene().getWindow(), point.getX() - 4, point.getY() - 4);
    }
    
    @FXML protected void selectPreviousHit() {
        selectedHitIndexProperty.set(Math.ceil(selectedHitIndexProperty.get() - 1));
    }
    
    @FXML protected void selectNextHit() {
        selectedHitIndexProperty.set(Math.floor(selectedHitIndexProperty.get() + 1));
    }
    
    @FXML protected void expandOrCollapseAllFoldableSections() {
        // The pseudo-class is set while the text has no folded sections, so in that case this
        // folds everything.
        if (expandOrCollapseAllButton.getPseudoClassStates().contains(COLLAPSE_PSEUDO_CLASS)) {
            textPresenter.get().foldAll();
        } else {
            textPresenter.get().unfoldAll();
        }
    }
    
    @FXML protected void enableAutoZoom() {
        autoZoomEnabled.set(true);
    }
    
    @FXML protected void cancelSearch() {
        cancelSearchIfInProgress();
    }
    
    @FXML protected void computeTextList() {
        // Assumes no list file exists yet, since the overlay offering this only shows in BLANK.
        // Once the file is written, refresh runs on the FX thread and loads it.
        TextListFileManager textListFileManager = new TextListFileManager(getCorpus(), getSubcorpus());
        assert !textListFileManager.fileExists();
        textListFileManager.createFileAndThen(() -> Platform.runLater(this::refresh));
    }

    void startSearch(String queryString) {
        // Clearing first passes through LOADING and LOADED, so any previous results and counters
        // are released before SEARCHING begins.
        cancelSearchAndClearResults();
        toolWrapperView.closeOverlayIfOpen();
        this.queryString = queryString;
        this.searchCorpus = getCorpus();
        this.searchSubcorpus = subcorpusComboBox.getActualValue();
        state.set(TextToolState.SEARCHING);
        // The task reports back to this view and searches only the file extents of the chosen
        // subcorpus.
        searchTaskInProgress = new IndexSearchTask(this, queryString, searchCorpus, searchSubcorpus.getFileExtents());
        searchTaskInProgress.runInNewThread();
    }

    private void setUpTextLayerMenuButton() {
        // The button mirrors the menu's items on every change. The listener is attached before
        // setUp, so the initial items are copied as well.
        textLayerMenu.getItems().addListener((ListChangeListener<Object>) change -> textLayerMenuButton.getItems().setAll(textLayerMenu.getItems()));
        textLayerMenu.setUp(corpusTextField.corpusProperty);
    }
    
    private void setUpSearchSummary() {
        setUpSearchSummaryGrid();
        setUpSearchSummaryLabels();
    }

    private void setUpSearchSummaryGrid() {
        BooleanBinding isSearchingSearchedCancelledOrFailed = state.isEqualTo(TextToolState.SEARCHING).or(state.isEqualTo(TextToolState.SEARCHED)).or(state.isEqualTo(TextToolState.CANCELLED)).or(state.isEqualTo(TextToolState.FAILED));
        searchSummaryGrid.getChildren().forEach(child -> {
            // GridPane returns null when no row index was set, which lays the node out in row 0.
            // Both cases are hidden outside the search states.
            Integer rowIndex = GridPane.getRowIndex(child);
            if (rowIndex == null || rowIndex == 0) {
                child.managedProperty().bind(isSearchingSearchedCancelledOrFailed);
                child.visibleProperty().bind(isSearchingSearchedCancelledOrFailed);
            }
        });
        // Pinning min, pref and max of row 0 to 0 collapses the row entirely when no search is
        // shown.
        DoubleBinding heightBinding = Bindings.createDoubleBinding(() -> isSearchingSearchedCancelledOrFailed.get() ? Region.USE_COMPUTED_SIZE : 0, isSearchingSearchedCancelledOrFailed);
        searchSummaryGrid.getRowConstraints().get(0).prefHeightProperty().bind(heightBinding);
        searchSummaryGrid.getRowConstraints().get(0).minHeightProperty().bind(heightBinding);
        searchSummaryGrid.getRowConstraints().get(0).maxHeightProperty().bind(heightBinding);
    }

    @SuppressWarnings("java:S1192")
    private void setUpSearchSummaryLabels() {
        BooleanBinding isSearchedCancelledOrFailed = state.isEqualTo(TextToolState.SEARCHED).or(state.isEqualTo(TextToolState.CANCELLED)).or(state.isEqualTo(TextToolState.FAILED));
        BooleanBinding isSearchingSearchedCancelledOrFailed = state.isEqualTo(TextToolState.SEARCHING).or(isSearchedCancelledOrFailed);
        // True from LOADED onward, including all search states.
        BooleanBinding hasLoaded = state.isNotEqualTo(TextToolState.BLANK).and(state.isNotEqualTo(TextToolState.LOADING));
        queryLabel.visibleProperty().bind(isSearchingSearchedCancelledOrFailed);
        textCountIcon.visibleProperty().bind(textComboBox.valueProperty.isEqualTo(OVERVIEW_TEXT_ROW).and(hasLoaded));
        hitsLabel.visibleProperty().bind(isSearchingSearchedCancelledOrFailed);
        textCountLabel.visibleProperty().bind(textCountIcon.visibleProperty());
        textHitsLabel.visibleProperty().bind(textComboBox.valueProperty.isNotEqualTo(OVERVIEW_TEXT_ROW).and(isSearchingSearchedCancelledOrFailed));
        // Shown only with a single text open, a finished search and a hit count other than zero.
        previousHitButton.visibleProperty().bind(textComboBox.valueProperty.isNotEqualTo(OVERVIEW_TEXT_ROW).and(isSearchedCancelledOrFailed).and(statistics.textHitsProperty.isNotEqualTo(0)));
        nextHitButton.visibleProperty().bind(previousHitButton.visibleProperty());
        textsLabel.visibleProperty().bind(isSearchingSearchedCancelledOrFailed);
        clearSearchButton.visibleProperty().bind(isSearchedCancelledOrFailed);
        clearSearchButton.managedProperty().bind(clearSearchButton.visibleProperty());
        // Follows whichever presenter is current; with no presenter the button is hidden.
        expandOrCollapseAllButton.visibleProperty().bind(BindingUtil.mapToCollapsedProperty(textPresenter, tp -> tp == null ? new SimpleBooleanProperty(false) : tp.getHasFoldableSectionsProperty()));
        expandOrCollapseAllButton.managedProperty().bind(expandOrCollapseAllButton.visibleProperty());
        ReadOnlyObjectProperty<Boolean> textHasFoldedSectionsProperty = BindingUtil.mapToCollapsedProperty(textPresenter, tp -> tp == null ? new SimpleBooleanProperty(false) : tp.getHasFoldedSectionsProperty());
        textHasFoldedSectionsProperty.addListener(observable ->
            expandOrCollapseAllButton.pseudoClassStateChanged(COLLAPSE_PSEUDO_CLASS, !textHasFoldedSectionsProperty.get())
        );
        expandOrCollapseAllButton.tooltipProperty().bind(Bindings.createObjectBinding(
            () -> TooltipUtil.createTooltip(I18n.getMessageProperty(textHasFoldedSectionsProperty.get() ? "textTool.expandAll" : "textTool.collapseAll")),
            textHasFoldedSectionsProperty
        ));
        // queryString is a plain field, so the label depends on state; startSearch assigns the
        // field before switching to SEARCHING.
        queryLabel.textProperty().bind(Bindings.createStringBinding(() -> queryString, state));
        queryLabel.getCopyTextProperty().bind(Bindings.createStringBinding(() -> isSearchingSearchedCancelledOrFailed.get() ? generateCopyTextForQueryString() : "", state));
        LabelUtil.bindTooltipToTextWhenClipped(queryLabel);
        // The database icon shows while no column filter is set and the filter icon otherwise. It
        // is re-evaluated whenever filtering starts or stops.
        textCountIcon.iconCodeProperty().bind(Bindings.createObjectBinding(
            () -> FontAwesomeSolid.findByDescription(table.columnFilters.isEmpty() ? "fas-database" : "fas-filter"),
            table.getIsFilteringProperty()
        ));
        hitsLabel.textProperty().bind(Bindings.createStringBinding(
            () -> {
                switch (state.get()) {
                    case SEARCHING:
                        return I18n.getMessage("tool.statistics.loading");
                    case SEARCHED:
                        // The relative frequency is taken against the token count of the searched
                        // subcorpus.
                        int searchHits = statistics.getSearchHits();
                        return I18n.getMessage(
                            "tool.statistics.absoluteAndRelativeFrequency",
                            StatisticsFormatter.formatInteger(searchHits),
                            StatisticsFormatter.formatRelativeFrequency(searchHits, searchSubcorpus.getTokenCount())
                        );
                    case FAILED:
                        return I18n.getMessage("tool.statistics.failed");
                    case CANCELLED:
                        return I18n.getMessage("tool.statistics.cancelled");
                    default:
                        return "Filler";
                }
            },
            state,
            statistics.searchHitsProperty,
            PreferencesManager.getLanguagePackProperty()
        ));
        hitsLabel.tooltipProperty().bind(Bindings.createObjectBinding(
            () -> {
                if (state.get() == TextToolState.SEARCHED) {
                    String formattedRelativeFrequency = StatisticsFormatter.formatRelativeFrequency(statistics.getSearchHits(), searchSubcorpus.getTokenCount());
                    // Identity against the corpus's default subcorpus decides whether the tooltip
                    // speaks of the whole corpus. The multiplier shown is per million tokens.
                    String messageKey = (searchSubcorpus == searchCorpus.getDefaultSubcorpus()) ?
                        "tool.statistics.frequencyTooltip.wholeCorpus" :
                        "tool.statistics.frequencyTooltip.subcorpus";
                    return TooltipUtil.createTooltip(I18n.getMessageProperty(messageKey, formattedRelativeFrequency, StatisticsFormatter.abbreviateTokenCount(1E06)));
                } else {
                    return null;
                }
            },
            state,
            statistics.searchHitsProperty
        ));
        // The table's row count is re-read each time filtering starts or stops.
        textCountLabel.textProperty().bind(Bindings.createStringBinding(
            () -> StatisticsFormatter.formatInteger(table.filteredAndSortedRows.size()),
            table.getIsFilteringProperty()
        ));
        textHitsLabel.textProperty().bind(Bindings.createStringBinding(
            () -> {
                switch (state.get()) {
                    case SEARCHING:
                        return I18n.getMessage("tool.statistics.loading");
                    case SEARCHED:
                        // Null while the overview row is open, because refreshCurrentTextHits then
                        // clears the per-text count.
                        Integer textHits = statistics.getTextHits();
                        return textHits == null ?
                            "Filler" :
                            I18n.getMessage(
                                "tool.statistics.absoluteAndRelativeFrequency",
                                StatisticsFormatter.formatInteger(textHits),
                                StatisticsFormatter.formatRelativeFrequency(textHits, getCurrentText().getTokenCount())
                            );
                    case FAILED:
                        return I18n.getMessage("tool.statistics.failed");
                    case CANCELLED:
                        return I18n.getMessage("tool.statistics.cancelled");
                    default:
                        return "Filler";
                }
            },
            state,
            statistics.textHitsProperty,
            PreferencesManager.getLanguagePackProperty()
        ));
        textHitsLabel.tooltipProperty().bind(Bindings.createObjectBinding(
            () -> {
                if (state.get() == TextToolState.SEARCHED && statistics.textHitsProperty.get() != null) {
                    String formattedRelativeFrequency = StatisticsFormatter.formatRelativeFrequency(statistics.getTextHits(), getCurrentText().getTokenCount());
                    String messageKey =
                        (searchSubcorpus == searchCorpus.getDefaultSubcorpus()) ?
                        "textTool.textFrequencyTooltip.wholeCorpus" :
                        "textTool.textFrequencyTooltip.subcorpus";
                    return TooltipUtil.createTooltip(I18n.getMessageProperty(messageKey, formattedRelativeFrequency, StatisticsFormatter.abbreviateTokenCount(1E06)));
                } else {
                    return null;
                }
            },
            state,
            statistics.textHitsProperty
        ));
        textsLabel.textProperty().bind(Bindings.createStringBinding(
            () -> {
                switch (state.get()) {
                    case SEARCHING:
                        return I18n.getMessage("tool.statistics.loading");
                    case SEARCHED:
                        return I18n.getMessage(
                            "tool.statistics.textFrequency",
                            StatisticsFormatter.formatInteger(statistics.getSearchFileHits()),
                            StatisticsFormatter.formatInteger(searchSubcorpus.getFileCount())
                        );
                    case FAILED:
                        return I18n.getMessage("tool.statistics.failed");
                    case CANCELLED:
                        return I18n.getMessage("tool.statistics.cancelled");
                    default:
                        return "Filler";
                }
            },
            state,
            statistics.searchFileHitsProperty,
            PreferencesManager.getLanguagePackProperty()
        ));
    }

    private String generateCopyTextForQueryString() {
        // Uses the subcorpus and corpus captured at search time, not the current selection.
        return searchSubcorpus.getCopyTextForQueryString(queryString, searchCorpus);
    }

    private void updateGraph() {
        WebEngine webEngine = webView.getEngine();
        // Nodes are built only once the page has loaded. The state is checked again inside the
        // deferred block, since the page may have reloaded in between.
        if (webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
            textGraphNodes = createTextGraphNodes();
            PlatformUtil.runNowOrLater(() -> {
                if (webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                    JSObject window = (JSObject) webEngine.executeScript("window");
                    window.setMember("textNodes", textGraphNodes);
                    webEngine.executeScript("updateGraph(textNodes);");
                }
            });
        }
    }

    private TextGraphNode[] createTextGraphNodes() {
        // Without a graph filter every filtered and sorted row is drawn; otherwise the filter
        // selects rows from the table.
        Stream<TextRow> filteredRows =
            graphFilterProperty.get() == null ?
            table.filteredAndSortedRows.stream() :
            graphFilterProperty.get().apply(table);
        return filteredRows.map(textRow -> {
            String tooltipText = I18n.getMessage(
                "textGraph.nodeTooltip",
                textRow.getFileName(),
                StatisticsFormatter.formatInteger(textRow.getTokenCount())
            );
            // Each node gets the row's scaled value for the size, colour and position columns,
            // plus a fresh Math.random() value in [0, 1).
            return new TextGraphNode(
                textRow,
                tooltipText,
                table.getScaleValue(textRow, sizeColumnNameProperty.get()),
                table.getScaleValue(textRow, colorColumnNameProperty.get()),
                table.getScaleValue(textRow, positionColumnNameProperty.get()),
                Math.random()
            );
        }).toArray(TextGraphNode[]::new);
    }
    
    /**
     * These combinations must stay in step with the tooltip text set in initialize.
     */
    private boolean isNextHitKeyCombination(KeyEvent keyEvent) {
        if (SystemUtils.IS_OS_MAC) {
            return new KeyCodeCombination(KeyCode.G, KeyCombination.CONTROL_DOWN).match(keyEvent);
        } else {
            return new KeyCodeCombination(KeyCode.F3).match(keyEvent);
        }
    }
    
    private boolean isPreviousHitKeyCombination(KeyEvent keyEvent) {
        if (SystemUtils.IS_OS_MAC) {
            return new KeyCodeCombination(KeyCode.G, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN).match(keyEvent);
        } else {
            return new KeyCodeCombination(KeyCode.F3, KeyCombination.SHIFT_DOWN).match(keyEvent);
        }
    }

    private void setDefaultGraphFilter() {
        // The default graph filter keeps the first 1000 rows, so a long text list is not drawn in
        // full.
        graphFilterProperty.set(new FirstNTableFilter<>(null, 1000));
    }

    private void onCorpusChange(ObservableValue<? extends Corpus> observable, Corpus oldCorpus, Corpus newCorpus) {
        // Publishes the corpus colour as the CSS variable -fx-corpus-color on the whole wrapper.
        toolWrapperView.getRoot().setStyle("-fx-corpus-color: " + ColorUtils.toRgbaString(newCorpus.getColor()));
    }

    private void clearSearchAndRefresh() {
        cancelSearchAndClearResults();
        refresh();
    }

    private void setUpSortabilityUpdater() {
        // There are three cases. While filtering is running, sorting is off. While loading or
        // searching, sorting is off and filtering is switched off. Otherwise filtering is switched
        // back on, and sorting returns on a later pass. For example, after SEARCHED the table is
        // not filterable, so the count goes to 1; when the table reports filtering done, the count
        // drops to 0, this runs again, takes the filterable branch and sets sortable.
        InvalidationListener sortabilityUpdater = observable -> {
            if (filteringProcessCount.get() > 0) {
                table.setSortable(false);
            } else if (state.get() == TextToolState.LOADING || state.get() == TextToolState.SEARCHING) {
                table.setSortable(false);
                // Locking the filtering property makes the check and the flip of filterability one
                // step with respect to other code locking the same object. The increment is
                // released when the table's filtering flag next turns false.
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
        state.addListener(sortabilityUpdater);
        table.getColumns().addListener(sortabilityUpdater);
        filteringProcessCount.addListener(sortabilityUpdater);
        // Applied once right away so the table starts in the right mode before any change arrives.
        sortabilityUpdater.invalidated(state);
    }
    
    private void setUpProcessCountListeners() {
        // Each loading or searching phase counts as one process, keyed by its state constant.
        // Leaving it ends that process, so the graph redraws once loading or searching is over.
        state.addListener((observable, oldState, newState) -> {
            if (newState == TextToolState.LOADING || newState == TextToolState.SEARCHING) {
                notifyProcessRunning(newState);
            }
            if (oldState == TextToolState.LOADING || oldState == TextToolState.SEARCHING) {
                notifyProcessEnded(oldState);
            }
        });
        // Any amount of filtering counts as a single process, keyed by the counter itself: it
        // starts on the change from 0 and ends on the change back to 0.
        filteringProcessCount.addListener((observable, oldCount, newCount) -> {
            if (newCount.equals(0)) {
                notifyProcessEnded(filteringProcessCount);
            } else if (oldCount.equals(0) && newCount.intValue() > 0) {
                notifyProcessRunning(filteringProcessCount);
            }
        });
        List.of(sizeColumnNameProperty, colorColumnNameProperty, positionColumnNameProperty).forEach(property -> property.addListener(observable -> notifyProcessEnded("graph property update")));
    }

    private void saveGraph(File outputDir) {
        String svgString = getSvgString();
        // Null means the page never finished loading, and then no file is written.
        if (svgString != null) {
            File svgFile = getSvgOutputFile(outputDir);
            try {
                FileUtil.createSvgFileFromEmbeddedSvg(svgFile, svgString);
            } catch (IOException e) {
                // A write failure is shown together with the file path that was proposed.
                Alerter.showErrorAndWait(BindingUtil.concatObservably(I18n.getMessageProperty("textGraph.errorSaving"), "\n\t", I18n.getMessageProperty("error.proposedFile", svgFile.getAbsolutePath())), e);
            }
        }
    }
    
    private String getSvgString() {
        WebEngine webEngine = webView.getEngine();
        return webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED ? (String) webEngine.executeScript("getSvgString();") : null;
    }
    
    private File getSvgOutputFile(File outputDir) {
        // The name combines the localised label, the corpus display name and the subcorpus name,
        // then goes through FileUtil.cleanTruncateAndNumber.
        String filename = I18n.getMessage("textTool.texts") + " - " + getCorpus().getDisplayName() + " - " + getSubcorpus().getInternationalName() + ".svg";
        return FileUtil.cleanTruncateAndNumber(outputDir, filename);
    }
    
    private void saveTable(File outputDir) {
        File outputFile = getTableOutputFile(outputDir);
        String abbreviatedRelativeFrequencyMultiplier = StatisticsFormatter.abbreviateTokenCount(1E06);
        // The header is a block of tab-separated key/value lines written ahead of the table rows.
        String headerInfo =
            "Source\tText list" +
            "\nHeadless\tfalse" +
            "\nCorpus\t" + getCorpus().getName() +
            "\nSubcorpus\t" + getSubcorpus().getCanonicalName() +
            "\nSubcorpus grammar tokens\t" + getSubcorpus().getTokenCount() +
            "\nSubcorpus texts\t" + getSubcorpus().getFileCount();
        // The filter lines appear only when at least one column filter is set.
        if (!table.columnFilters.isEmpty()) {
            headerInfo +=
                "\nFilter\t" + table.getFilterString() +
                "\nFiltered texts\t" + table.filteredAndSortedRows.size();
        }
        // The search lines appear only in SEARCHED. The relative frequency is per million; for
        // example, 50 hits in 2,000,000 tokens give 1E06 * 50 / 2000000 = 25.0.
        if (state.get() == TextToolState.SEARCHED) {
            headerInfo +=
                "\nQueries\t" + queryString +
                "\nExpanded queries\t" + getSubcorpus().getExpandedQueryString(queryString) +
                "\nFrequencies\t" + statistics.getSearchHits() +
                "\nRelative frequencies (per " + abbreviatedRelativeFrequencyMultiplier + ")\t" + (1E06 * statistics.getSearchHits() / getSubcorpus().getTokenCount()) +
                "\nRanges\t" + statistics.getSearchFileHits();
        }
        headerInfo +=
            "\nTable rows\t" + table.filteredAndSortedRows.size() +
            "\nSorting\t" + config.getSortingDescription() +
            "\nDecimal separator\t" + StatisticsFormatter.getDecimalSeparator() +
            "\nGrouping separator\t" + StatisticsFormatter.getGroupingSeparator() +
            "\n";
        table.writeToFile(outputFile, headerInfo);
    }
    
    private File getTableOutputFile(File outputDir) {
        String filename = I18n.getMessage("textTool.texts") + " - " + getCorpus().getDisplayName() + " - " + getSubcorpus().getInternationalName() + ".tsv";
        return FileUtil.cleanTruncateAndNumber(outputDir, filename);
    }
    
    private void saveText(File outputDir) {
        // With no presenter (overview or failed load), nothing is saved. A null text from the
        // presenter also writes nothing.
        if (textPresenter.get() != null) {
            File outputFile = getTextOutputFile(outputDir);
            try {
                String text = textPresenter.get().getTextForSaving();
                if (text != null) {
                    FileUtil.createTextFileFromString(outputFile, text);
                }
            } catch (IOException e) {
                Alerter.showErrorAndWait(BindingUtil.concatObservably(I18n.getMessageProperty("textTool.errorSavingText"), "\n\t", I18n.getMessageProperty("error.proposedFile", outputFile.getAbsolutePath())), e);
            }
        }
    }
    
    private File getTextOutputFile(File outputDir) {
        String filename = getCurrentText().getFileName() + " - " + getCorpus().getDisplayName() + " - " + getSubcorpus().getInternationalName() + ".txt";
        return FileUtil.cleanTruncateAndNumber(outputDir, filename);
    }
    
    private Node loadGraphFilterPopupContent(Runnable closePopupMethod) throws IOException {
        FirstNTableFilterPopupView<TextRow> popupView = new FirstNTableFilterPopupView<>();
        ControlledFxml<FirstNTableFilterPopupView<TextRow>, Parent> popup = new ControlledFxml<>(
            popupView,
            FilterPopupView.class.getResource("FilterPopup.fxml")
        );
        // Apply replaces the graph filter with the one built from the popup, and clear sets it to
        // null so every filtered row is drawn. Both go through graphFilterProperty, whose listener
        // marks the button and redraws.
        popupView.setUp(
            graphFilterProperty.get(),
            table.getColumns(),
            graphFilterView -> graphFilterProperty.set(graphFilterView.createFilter()),
            () -> graphFilterProperty.set(null),
            closePopupMethod
        );
        return popup.getRoot();
    }

    private void cancelSearchIfInProgress() {
        // Only a task that is still SEARCHING is cancelled; finished tasks have already released
        // the reference.
        if (state.get() == TextToolState.SEARCHING && searchTaskInProgress != null) {
            searchTaskInProgress.cancel();
        }
    }

    private void clearSearch() {
        // Passing through LOADING to LOADED lets the process counter and the sortability updater
        // see one complete load cycle.
        state.set(TextToolState.LOADING);
        clearStatistics();
        searchTaskInProgress = null;
        queryString = null;
        searchSubcorpus = null;
        // Setting this to null hides the frequency columns through updateTextRowFrequencies.
        subcorpusHitIterator.set(null);
        selectedHitIndexProperty.set(-1);
        textHitIterator.set(null);
        state.set(TextToolState.LOADED);
    }

    private void refresh() {
        state.set(TextToolState.LOADING);
        // Filters and rows are dropped before reading the file, so a subcorpus without a list file
        // ends up with an empty table in BLANK.
        table.removeAllFilters();
        table.setFilterPredicate(null);
        table.unfilteredRows.clear();
        if (new TextListFileManager(getCorpus(), getSubcorpus()).fileExists()) {
            refreshTableForSubcorpus();
            refreshCurrentText();
            state.set(TextToolState.LOADED);
        } else {
            state.set(TextToolState.BLANK);
        }
    }

    /**
     * A load failure is reported in an alert and leaves the table empty; the caller still moves on
     * to LOADED.
     */
    private void refreshTableForSubcorpus() {
        try {
            table.resetTableColumns();
            Pair<List<TextDatum>, List<String>> textsAndAttributes = new TextListFileManager(getCorpus(), getSubcorpus()).getTextListAndAttributeNames();
            List<TextDatum> textList = textsAndAttributes.getKey();
            List<String> attributeNames = textsAndAttributes.getValue();
            // Every row starts with frequency 0, until search results fill it in.
            table.unfilteredRows.setAll(CollectionUtil.map(textList, textDatum -> new TextRow(textDatum, 0)));
            // Only attribute columns present in the list file are added, hidden at first. Rows
            // then sort by token count and the graph filter returns to its default.
            TextsTable.createTextAttributeColumns(getCorpus(), this).stream()
                .filter(column -> attributeNames.contains(column.attributeName))
                .forEachOrdered(column -> {
                    column.setVisible(false);
                    table.addColumn(column);
                });
            table.getSortOrder().setAll(table.tokenCountColumn);
            setDefaultGraphFilter();
        } catch (IOException | InterruptedException e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("textList.couldNotLoad", getSubcorpus().getInternationalNameProperty()), e);
        }
    }

    @SuppressWarnings("java:S1181")
    private void refreshCurrentText() {
        // Deferred to the FX thread when needed. A selected row that is no longer among the items,
        // for example one from a previous list, keeps the old content and only refreshes hits and
        // highlights.
        PlatformUtil.runNowOrLater(() -> {
            TextRow textRow = getCurrentText();
            if (textComboBox.getItems().contains(textRow)) {
                try {
                    setTextPresenter(textRow);
                    // textPresenter is null for the overview row, so its node is read through
                    // NullUtil.convertNpeToNull.
                    textScrollPane.setContent(NullUtil.convertNpeToNull(() -> textPresenter.get().getNode()));
                } catch (IOException e) {
                    // On failure a plain label takes the place of the text, and an alert names the
                    // file.
                    textScrollPane.setContent(new VBox(LabelUtil.createLabel(I18n.getMessageProperty("textTool.couldNotRetrieveText"))));
                    Alerter.showErrorAndWait(I18n.getMessageProperty("textTool.couldNotRetrieveText.alert", textRow.getFileName()), e);
                }
            }
            refreshCurrentTextHits();
            updateGraphHighlights();
        });
    }
    
    private void updateTextRowFrequencies() {
        // Counts hits per item id; for example, hits in files 4, 4 and 7 give {4: 2, 7: 1}. Rows
        // missing from the map get 0.
        Map<Integer, Integer> textFrequencyMap = new HashMap<>();
        FiniteExtentIterator hitIterator = subcorpusHitIterator.get();
        if (hitIterator != null) {
            // The iterator is shared with the per-text cut, so it is rewound before it is walked.
            hitIterator.rewind();
            for (CorpusExtent hit : hitIterator) {
                textFrequencyMap.put(hit.getItemId(), textFrequencyMap.getOrDefault(hit.getItemId(), 0) + 1);
            }
            table.frequencyColumn.setVisible(true);
            table.relativeFrequencyColumn.setVisible(true);
            // With results, the table re-sorts by relative frequency.
            table.getSortOrder().setAll(table.relativeFrequencyColumn);
        } else {
            table.frequencyColumn.setVisible(false);
            table.relativeFrequencyColumn.setVisible(false);
        }
        for (TextRow textRow : table.unfilteredRows) {
            textRow.setFrequency(0, textFrequencyMap.getOrDefault(textRow.getFileId(), 0));
        }
        table.refresh();
    }

    private void refreshCurrentTextHits() {
        // A change of text or results always drops the hit selection back to none.
        selectedHitIndexProperty.set(-1);
        if (subcorpusHitIterator.get() != null && getCurrentText() != OVERVIEW_TEXT_ROW) {
            textHitIterator.set(getExtentsWithItemId(subcorpusHitIterator.get(), getCurrentText().getFileId()));
            // The count of hits inside this text, which drives textHitsLabel and the hit buttons.
            statistics.setTextHits(textHitIterator.get().getExtentCount());
        } else {
            textHitIterator.set(null);
            statistics.setTextHits(null);
        }
    }

    private void updateGraphHighlights() {
        TextRow currentText = getCurrentText();
        // On the overview the highlights are the table's selected rows, copied into a new set; for
        // a single text it is that text alone.
        PlatformUtil.runNowOrLater(() ->
            graphHighlights.set(currentText == OVERVIEW_TEXT_ROW ? new HashSet<>(table.getSelectionModel().getSelectedItems()) : CollectionUtil.setOf(currentText))
        );
    }
    
    private void setTextPresenter(TextRow textRow) throws IOException {
        try {
            // The old presenter is shut down before a new one replaces it, including when
            // switching to the overview.
            if (textPresenter.get() != null) {
                textPresenter.get().shutdown();
            }
            if (textRow == OVERVIEW_TEXT_ROW) {
                textPresenter.set(null);
            } else {
                TextDatum textDatum = textRow.getTextDatum();
                int fileId = textDatum.fileId();
                Subcorpus subcorpus = getSubcorpus();
                // For the default subcorpus the whole text is one extent, spanning positions 1 to
                // tokenCount + 1. Otherwise only this file's extents in the subcorpus are shown.
                FiniteExtentIterator extents =
                    subcorpus == getCorpus().getDefaultSubcorpus() ?
                        new FiniteExtentIterator(new PunctuationExtent(fileId, -1, 1, textDatum.tokenCount() + 1, 0)) :
                        getExtentsWithItemId(subcorpus.getFileExtents(), fileId);
                List<Pair<String, String>> attributesToDisplay =
                    CollectionUtil.map(TextsTable.createTextAttributeColumns(getCorpus(), this), column -> new Pair<>(column.attributeName, column.getText()));
                // The presenter shares the text layer, the per-text hits and the selected hit
                // index, so hit navigation moves within it.
                textPresenter.set(new TextPresenter(
                    getCorpus(),
                    textDatum,
                    extents,
                    attributesToDisplay,
                    textLayerMenu.getValueProperty(),
                    textHitIterator,
                    selectedHitIndexProperty
                ));
            }
        } catch (Throwable e) {
            // Whatever fails, the property never keeps a presenter that has already been shut
            // down.
            textPresenter.set(null);
            throw e;
        }
    }

    /**
     * extentIterator is assumed to be in sorted order
     */
    private FiniteExtentIterator getExtentsWithItemId(FiniteExtentIterator extentIterator, int itemId) {
        List<CorpusExtent> extents = new ArrayList<>();
        extentIterator.rewind();
        // Position (itemId, -2) lies before any position in the item, so after advancing, the
        // current extent is the item's first one, if it has any.
        extentIterator.advanceTo(new CorpusPosition(itemId, -2));
        // Collects consecutive extents of this item and stops at the end or at the first extent of
        // another item. For example, item ids 3, 5, 5, 8 with itemId 5 yield two extents.
        while (true) {
            CorpusExtent extent = extentIterator.getCurrentExtent();
            if (extent == null || extent.getItemId() != itemId) {
                break;
            } else {
                extents.add(extent);
                extentIterator.advance();
            }
        }
        return new FiniteExtentIterator(extents);
    }
    
    private void noteAsFinished() {
        // Releasing the reference makes later callbacks from the same task fail the identity
        // check.
        searchTaskInProgress = null;
    }
    
    private void clearStatistics() {
        // Null rather than 0, so the labels fall back to their filler text.
        statistics.setSearchHits(null);
        statistics.setSearchFileHits(null);
        statistics.setTextHits(null);
    }

    /**
     * Its public methods are reachable from the page script as window.textTool, which initialize
     * registers.
     */
    public class JsToolBridge {

        public void selectRowInTable(TextRow textRow) {
            // Switches to the overview first, so the table is visible before the row is scrolled
            // to and selected.
            if (getCurrentText() != OVERVIEW_TEXT_ROW) {
                setCurrentText(OVERVIEW_TEXT_ROW);
            }
            table.scrollToRowAndSelect(textRow);
        }
        
        public void openText(TextRow textRow) {
            setCurrentText(textRow);
        }
    }
}
