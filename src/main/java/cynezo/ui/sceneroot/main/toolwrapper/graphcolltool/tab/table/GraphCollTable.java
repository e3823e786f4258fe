/*
 * Shows collocation rows in a filterable table with a number column, a collocate column, a
 * distribution chart, two frequency columns and one column per loaded collocation measure. setUp
 * wires the table to a filterable and a config: it rebuilds the measure calculation config
 * whenever its inputs change, orders and hides columns per the config, and installs cell
 * factories, row factories and header indicators. Measure scores are computed lazily through the
 * value factory or in bulk by batchCalculateScores, and both share a cache keyed by row and
 * measure that clearScores empties. Header context menus let the user point each of four graph
 * properties at a column by its name.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.script.ScriptException;

import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.preferences.NumberFilterPreference;
import cynezo.preferences.PreferencesManager;
import cynezo.statisticalmeasures.CollocationMeasure;
import cynezo.statisticalmeasures.CollocationMeasureCalculationConfig;
import cynezo.statisticalmeasures.CollocationMeasureLoader;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.InteractiveTooltip;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.StringOrNumberFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter.NumberFilter;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollConfig;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CollocateDistribution;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollFilterable;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollTabView;
import cynezo.ui.sceneroot.main.wizard.GraphCollOptionsView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.QuasiMutableString;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CachingList;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.ObservableCachingList;

import org.renjin.sexp.DoubleVector;

/**
 * Table displaying the list of rows of collocates and their values for various
 * statistical measures.
 *
 */
public class GraphCollTable extends ColumnFilterTable<CollocationRow> {

    // Labels
    // An immutable text for the frequency column is needed since the displayed text may differ depending on if the
    // subcorpus is the default or not.
    private static final String SUBCORPUS_FREQUENCY_COLUMN_IMMUTABLE_TEXT = "Freq. (subcorpus)";

    // Style classes
    private static final String COLLOCATE_DISTRIBUTION_CHART_CLASS = "collocate-distribution-chart";
    private static final String COLLOCATE_FREQUENCY_AXIS_CLASS = "collocate-frequency-axis";

    // Static fields/methods
    public static TableColumn<CollocationRow, Integer> createNumberColumn() {
        return TableViewUtil.createInternationalColumn("graphColl.numberColumn");
    }

    public static TableColumn<CollocationRow, String> createCollocateColumn() {
        return TableViewUtil.createInternationalColumn("graphColl.collocateColumn");
    }

    public static TableColumn<CollocationRow, CollocateDistribution> createDistributionColumn() {
        return TableViewUtil.createInternationalColumn("graphColl.distributionColumn");
    }

    public static TableColumn<CollocationRow, Integer> createCollocationFrequencyColumn() {
        TableColumn<CollocationRow, Integer> column = TableViewUtil.<CollocationRow, Integer>createInternationalColumn("graphColl.collocationFrequencyColumn");
        TableViewUtil.reverseSorting(column);
        return column;
    }

    /**
     * The fixed text serves as the column's identity, and the paired message property is what is
     * shown; updateSubcorpusFrequencyColumnText may later swap that message.
     */
    public static TableColumn<CollocationRow, Integer> createSubcorpusFrequencyColumn() {
        TableColumn<CollocationRow, Integer> column = TableViewUtil.createQuasiMutableColumn(new QuasiMutableString(SUBCORPUS_FREQUENCY_COLUMN_IMMUTABLE_TEXT,
                I18n.getMessageProperty("graphColl.subcorpusFrequencyColumn")));
        TableViewUtil.reverseSorting(column);
        return column;
    }

    /**
     * Builds a throwaway measure column only to read the name TableViewUtil derives for it, so a
     * measure's column can be found by name without a table instance.
     */
    public static String getMeasureColumnName(CollocationMeasure measure) {
        return TableViewUtil.getColumnName(new CollocationMeasureColumn(measure));
    }

    public final TableColumn<CollocationRow, Integer> numberColumn = createNumberColumn();
    public final TableColumn<CollocationRow, String> collocateColumn = createCollocateColumn();
    public final TableColumn<CollocationRow, CollocateDistribution> distributionColumn = createDistributionColumn();
    public final TableColumn<CollocationRow, Integer> collocationFrequencyColumn = createCollocationFrequencyColumn();
    public final TableColumn<CollocationRow, Integer> subcorpusFrequencyColumn = createSubcorpusFrequencyColumn();

    /**
     * Score cache keyed by row and measure; it is filled lazily by the measure value factory and
     * in bulk by batchCalculateScores, and emptied whenever the calculation config inputs change.
     */
    private final Map<ScoreKey, Double> computedScores = new ConcurrentHashMap<>();
    /**
     * Measures whose scores were batch-computed for every unfiltered row; batchCalculateScores
     * skips these until clearScores runs.
     */
    private final Set<CollocationMeasure> fullyComputedMeasures = new HashSet<>();
    /**
     * Current inputs for score calculation, rebuilt in setUp when the subcorpus, hit count, window
     * position count or window bounds change; each lazy score computation reads it.
     */
    private final ObjectProperty<CollocationMeasureCalculationConfig> measureCalcConfigProperty = new SimpleObjectProperty<>();
    /**
     * Read by the row factory binding; it is true by default, so rows get KWIC tooltips unless
     * they are disabled.
     */
    private final BooleanProperty kwicTooltipsEnabledProperty = new SimpleBooleanProperty(true);

    private GraphCollFilterable graphCollFilterable;
    private GraphCollConfig graphCollConfig;
    /**
     * These four hold the name of the column that edge length, node size, node color and node
     * position are based on, or null; they are assigned only in setUp.
     */
    private StringProperty edgeLengthColumnNameProperty;
    private StringProperty nodeSizeColumnNameProperty;
    private StringProperty nodeColorColumnNameProperty;
    private StringProperty nodePositionColumnNameProperty;

    /**
     * The backing list is chosen once, from the disk-caching preference at construction; changing
     * the preference later does not affect an existing table.
     */
    public GraphCollTable() {
        super(PreferencesManager.getDiskCaching().getEnabled()
                ? new ObservableCachingList<CollocationRow>(new CachingList<>())
                : FXCollections.<CollocationRow>observableArrayList());
    }

    /**
     * Must run once before the table is used; the fields are assigned first because the listeners,
     * header setup and row factory below read them.
     */
    public void setUp(GraphCollFilterable graphCollFilterable, GraphCollConfig graphCollConfig, StringProperty edgeLengthColumnNameProperty,
            StringProperty nodeSizeColumnNameProperty, StringProperty nodeColorColumnNameProperty, StringProperty nodePositionColumnNameProperty) {
        this.graphCollFilterable = graphCollFilterable;
        this.graphCollConfig = graphCollConfig;
        this.edgeLengthColumnNameProperty = edgeLengthColumnNameProperty;
        this.nodeSizeColumnNameProperty = nodeSizeColumnNameProperty;
        this.nodeColorColumnNameProperty = nodeColorColumnNameProperty;
        this.nodePositionColumnNameProperty = nodePositionColumnNameProperty;

        // Scores need to be re-computed when the fields that are used to create measure calculation configs change
        BindingUtil.addEagerListenersAndFire(() -> {
            // Clearing happens before the new config is built, so stale scores are dropped even
            // when building fails.
            clearScores();
            // A NullPointerException from inputs not yet available is swallowed, which leaves the
            // previous config in place while the cache stays empty.
            try {
                // Arguments are token count, search hit count, window position count, window start
                // and window end; an options view supplies its spoofed token count instead of the
                // subcorpus's own.
                measureCalcConfigProperty.set(new CollocationMeasureCalculationConfig(
                        graphCollFilterable instanceof GraphCollOptionsView
                                ? ((GraphCollOptionsView) graphCollFilterable).getSpoofSubcorpusTokenCount()
                                : graphCollFilterable.getSubcorpus().getTokenCount(),
                        graphCollFilterable.getStatistics().getSearchHits().intValue(),
                        graphCollFilterable.getWindowPositionCount(),
                        graphCollConfig.getWindowStart(),
                        graphCollConfig.getWindowEnd()));
            } catch (NullPointerException ignored) {
            }
        }, graphCollFilterable.getSubcorpusProperty(),
                graphCollFilterable.getStatistics().searchHitsProperty,
                graphCollFilterable.getWindowPositionCountProperty(),
                graphCollConfig.observableWindowStart(),
                graphCollConfig.observableWindowEnd());

        // Sets the header text for the current subcorpus now, then again each time the subcorpus
        // changes.
        updateSubcorpusFrequencyColumnText();
        graphCollFilterable.getSubcorpusProperty().addListener(observable -> updateSubcorpusFrequencyColumnText());

        // Make column headers display indicators when a graph property uses them
        List.of(edgeLengthColumnNameProperty, nodeSizeColumnNameProperty, nodeColorColumnNameProperty,
                nodePositionColumnNameProperty).forEach(columnNameProperty ->
                columnNameProperty.addListener(observable -> refreshColumnHeaders()));

        // Set up
        List<TableColumn<CollocationRow, ?>> tempColumns = CollectionUtil.listOf(numberColumn,
                collocateColumn,
                distributionColumn,
                collocationFrequencyColumn,
                subcorpusFrequencyColumn);
        // Index order matters: visibleColumnIds refers to positions 0 number, 1 collocate, 2
        // distribution, 3 collocation frequency and 4 subcorpus frequency, followed by one measure
        // column per loaded measure.
        tempColumns.addAll(createMeasureColumns());
        List<TableColumn<CollocationRow, ?>> columns = reorderAndSetVisibilities(tempColumns, graphCollConfig, numberColumn);
        super.setUp(columns, graphCollFilterable);
        // The number column's value is only a display position, so it is made unsortable after the
        // superclass setup.
        numberColumn.setSortable(false);
        // Every column, visible or hidden, gets its cells through cellFactory.
        columns.forEach(column -> ((TableColumn<CollocationRow, Object>) column).
                setCellFactory(this::cellFactory));
        TableViewUtil.reverseSorting(collocationFrequencyColumn);
        TableViewUtil.reverseSorting(subcorpusFrequencyColumn);

        // Make row tooltips show kwic sentences
        rowFactoryProperty().bind(Bindings.createObjectBinding(() -> {
            // The binding depends on kwicTooltipsEnabledProperty, so toggling it yields a new
            // factory and the table rebuilds its rows with or without tooltips.
            return tableView -> {
                TableRow<CollocationRow> tableRow = new TableRow<CollocationRow>() {
                    @Override
                    public void updateItem(CollocationRow row, boolean isEmpty) {
                        super.updateItem(row, isEmpty);
                        // Empty rows and disabled tooltips get no tooltip, which also drops any
                        // tooltip left from an earlier item when the row is reused.
                        if (row != null && !isEmpty && kwicTooltipsEnabledProperty.get()) {
                            InteractiveTooltip tooltip = new InteractiveTooltip();

                            // The progress indicator also acts as a marker: the task is started on
                            // showing only while the indicator is still the tooltip's graphic.
                            ProgressIndicator progressIndicator = new ProgressIndicator();
                            tooltip.setGraphic(progressIndicator);

                            // Populate tooltip with kwics when it is shown
                            Supplier<PopulateRowTooltipTask> taskSupplier = () -> new PopulateRowTooltipTask(
                                    tooltip,
                                    row,
                                    graphCollFilterable,
                                    graphCollConfig.getWindowStart(),
                                    graphCollConfig.getWindowEnd());
                            // Keep a reference to the task for it to be able to be canceled when the tooltip is hidden
                            ObjectProperty<PopulateRowTooltipTask> populateTooltipTask = new SimpleObjectProperty<>(taskSupplier.get());
                            tooltip.setOnShown(windowEvent -> {
                                if (tooltip.getGraphic() == progressIndicator) {
                                    populateTooltipTask.get().runInNewThread();
                                }
                            });
                            // Cancel the task and make a new one. The new task will only run if there is another
                            // showing event.
                            tooltip.setOnHidden(windowEvent -> {
                                populateTooltipTask.get().cancel();
                                populateTooltipTask.set(taskSupplier.get());
                            });

                            setTooltip(tooltip);
                        } else {
                            setTooltip(null);
                        }
                    }
                };

                // Double-click search needs the tab view's tool and token tag, so rows shown for
                // other filterables get only tooltips.
                if (graphCollFilterable instanceof GraphCollTabView tabView) {
                    makeRowDoubleClickableToSearchItsCollocate(tableRow, tabView);
                }

                return tableRow;
            };
        }, kwicTooltipsEnabledProperty));
    }

    /**
     * Takes effect through the row factory binding set in setUp.
     */
    public void setKwicTooltipsEnabled(boolean isEnabled) {
        kwicTooltipsEnabledProperty.set(isEnabled);
    }

    /**
     * Returns the filter a column starts with; measure columns use the creator of their own
     * measure.
     */
    public <U> FilterCreator<ColumnFilter<Number>> getDefaultFilterCreator(String columnName) {
        TableColumn<CollocationRow, U> column = getColumn(columnName);
        if (column == null) {
            return null;
        }
        if (column instanceof CollocationMeasureColumn measureColumn) {
            return measureColumn.measure.defaultFilterCreator;
        }
        // Frequency columns build a number filter from the min and max stored in preferences, with
        // an empty set; any other column, or a name matching no column, yields null.
        if (collocationFrequencyColumn == column) {
            NumberFilterPreference defaultFilterPreference = PreferencesManager.getGraphColl().
                    getCollocationFrequencyDefaultFilter();
            return FilterCreator.makeSimpleFilterCreator(
                    new ColumnFilter<>(new NumberFilter(
                            defaultFilterPreference.getMin(),
                            defaultFilterPreference.getMax(),
                            Set.of())));
        }
        if (subcorpusFrequencyColumn == column) {
            NumberFilterPreference defaultFilterPreference = PreferencesManager.getGraphColl().
                    getSubcorpusFrequencyDefaultFilter();
            return FilterCreator.makeSimpleFilterCreator(
                    new ColumnFilter<>(new NumberFilter(
                            defaultFilterPreference.getMin(),
                            defaultFilterPreference.getMax(),
                            Set.of())));
        }
        return null;
    }

    public GraphCollTableFilter getTableFilter() {
        return GraphCollTableFilter.newInstance(this);
    }

    /**
     * Determines the scale value of a row based on a column name.
     *
     * @param row        Row to calculate the value of.
     * @param columnName Name of the column whose value the scale value will be based on.
     * @return The scale value of the given row, based on the given column.
     */
    public <U> double getScaleValue(CollocationRow row, String columnName) {
        // An unknown column name yields 0; measure values come through the value factory, so a
        // score may be computed and cached here.
        TableColumn<CollocationRow, U> column = getColumn(columnName);
        if (column == null) {
            return 0;
        }
        U cellValue = getColumnValueFactory(column).apply(row);
        // Distribution cells are reduced to their average; every other value must be a Number, so
        // the collocate column fails the cast.
        if (cellValue instanceof CollocateDistribution) {
            return ((CollocateDistribution) cellValue).getAverage();
        }
        return ((Number) cellValue).doubleValue();
    }

    public <U> TableColumn<CollocationRow, U> getColumn(String columnName) {
        // Compares against the name TableViewUtil derives for each column and returns the first
        // match, or null when none matches; the raw cast lets callers choose U.
        return (TableColumn) CollectionUtil.getFirstOrNull(getColumns(), column -> TableViewUtil.getColumnName(column).equals(columnName));
    }

    public void batchCalculateScores(CollocationMeasure measure) throws ScriptException {
        // Skipped once the measure is marked fully computed; clearScores removes that mark.
        if (!fullyComputedMeasures.contains(measure)) {
            // The result is read by index, so element i must belong to unfilteredRows.get(i); rows
            // hidden by filters get scores too.
            DoubleVector scores = measure.batchCalculate(unfilteredRows, measureCalcConfigProperty.get());
            for (int i = 0; i < unfilteredRows.size(); i++) {
                ScoreKey scoreKey = new ScoreKey(unfilteredRows.get(i), measure);
                // put overwrites any score already cached lazily for the same key.
                computedScores.put(scoreKey, scores.getElementAsDouble(i));
            }
            fullyComputedMeasures.add(measure);
        }
    }

    @Override
    public <U> ColumnType getColumnType(TableColumn<CollocationRow, U> column) {
        // The distribution column has no filterable type and yields null; the number, frequency
        // and measure columns all count as numbers.
        if (column == collocateColumn) {
            return ColumnType.STRING;
        }
        if (column == distributionColumn) {
            return null;
        }
        return ColumnType.NUMBER;
    }

    /**
     * One column per measure, in the order the loader returns them; it is static so setUp and name
     * lookups can share it.
     */
    public static List<CollocationMeasureColumn> createMeasureColumns() {
        List<CollocationMeasureColumn> measureColumns = new ArrayList<>();
        for (CollocationMeasure collocationMeasure : CollocationMeasureLoader.getCollocationMeasures()) {
            measureColumns.add(new CollocationMeasureColumn(collocationMeasure));
        }
        return measureColumns;
    }

    @Override
    public <U> Function<CollocationRow, U> getColumnValueFactory(TableColumn<CollocationRow, U> column) {
        // Uses the table's own cache and config; the overload lets callers supply a separate cache
        // and config.
        return getColumnValueFactory(column, computedScores, measureCalcConfigProperty);
    }

    public <U> Function<CollocationRow, U> getColumnValueFactory(TableColumn<CollocationRow, U> column,
            Map<ScoreKey, Double> measureScores,
            ObjectProperty<CollocationMeasureCalculationConfig> measureCalcConfigProperty) {
        if (column == numberColumn) {
            // Shows the 1-based position in the table's current items, so the third shown row
            // gives 3; a row not in the items gives 0.
            return row -> (U) (Integer) (column.getTableView().getItems().indexOf(row) + 1);
        }
        if (column == collocateColumn) {
            return row -> (U) row.collocate;
        }
        if (column == distributionColumn) {
            return row -> (U) row.distribution;
        }
        if (column == collocationFrequencyColumn) {
            return row -> (U) (Integer) row.collocationFrequency;
        }
        if (column == subcorpusFrequencyColumn) {
            return row -> (U) (Integer) row.subcorpusFrequency;
        }
        // A measure column
        CollocationMeasure measure = ((CollocationMeasureColumn) column).measure;
        // The config is read when a value is requested, not when the factory is made, so a factory
        // stays valid after the config changes; a cached score is returned without being
        // recomputed.
        return row -> {
            ScoreKey scoreKey = new ScoreKey(row, measure);
            CollocationMeasureCalculationConfig measureCalcConfig = measureCalcConfigProperty.get();
            return (U) (Double) measureScores.computeIfAbsent(scoreKey, key -> row.calculateScore(measure, measureCalcConfig));
        };
    }

    public static List<TableColumn<CollocationRow, ?>> reorderAndSetVisibilities(List<TableColumn<CollocationRow, ?>> columns,
            GraphCollConfig graphCollConfig, TableColumn<CollocationRow, Integer> numberColumn) {
        // Listed indices come first, visible and in the listed order. For example, with ids [3, 1]
        // over number, collocate, distribution, the two frequencies and the measures, the list
        // becomes collocation frequency, collocate, and then the rest hidden; the number column is
        // then moved to the front.
        List<TableColumn<CollocationRow, ?>> reorderedColumns = new ArrayList<>();
        for (int i : graphCollConfig.visibleColumnIds()) {
            columns.get(i).setVisible(true);
            reorderedColumns.add(columns.get(i));
        }
        // Columns not listed keep their original relative order and are hidden.
        CollectionUtil.withoutAll(columns, reorderedColumns).forEach(column -> {
            column.setVisible(false);
            reorderedColumns.add(column);
        });
        // The number column always ends up first; if its index was not listed it stays hidden.
        CollectionUtil.moveElement(reorderedColumns, numberColumn, 0);
        return reorderedColumns;
    }

    @Override
    protected <U> String getCellString(TableColumn<CollocationRow, U> column, CollocationRow row) {
        // Text formatting is delegated to the config, which is given the value factory and the
        // row.
        return graphCollConfig.getCellString(getColumnValueFactory(column), row);
    }

    @Override
    public void setSortable(boolean sortable) {
        // Runs on the JavaFX thread, now or later, so it may be called from another thread; the
        // number column is set back to unsortable after the superclass call.
        PlatformUtil.runNowOrLater(() -> {
            super.setSortable(sortable);
            numberColumn.setSortable(false);
        });
    }

    @Override
    protected <U> void setUpColumnHeader(TableColumn<CollocationRow, U> column) {
        StackPane graphic;
        // Number and distribution columns get a plain centered label with a tooltip; the other
        // branch relies on the superclass header graphic being a StackPane.
        if (column == numberColumn || column == distributionColumn) {
            Label label = LabelUtil.createLabel(column.textProperty());
            label.setTooltip(TooltipUtil.createTooltip(column.textProperty()));
            graphic = new StackPane(label);
            StackPane.setAlignment(label, Pos.CENTER);
            column.setGraphic(graphic);
        } else {
            super.setUpColumnHeader(column);
            graphic = (StackPane) column.getGraphic();
        }

        // Indicators are overlaid at the top left; with pickOnBounds false, clicks on empty parts
        // of the box reach the header beneath.
        if (column != numberColumn) {
            HBox graphPropertyIndicators = new HBox();
            graphPropertyIndicators.setPickOnBounds(false);
            graphic.getChildren().add(graphPropertyIndicators);
            StackPane.setAlignment(graphPropertyIndicators, Pos.TOP_LEFT);
            graphPropertyIndicators.getStyleClass().add("graph-property-indicators");

            // The collocate column gets the indicator box but no menu, so it cannot be chosen as a
            // graph property source; each other non-number column gets a fresh context menu with
            // four radio items every time its header is set up.
            if (column != collocateColumn) {
                column.setContextMenu(new ContextMenu());
                addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.edgeLength"), "fas-share-alt", edgeLengthColumnNameProperty, column, graphPropertyIndicators);
                addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.size"), "fas-expand-alt", nodeSizeColumnNameProperty, column, graphPropertyIndicators);
                addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.color"), "fas-palette", nodeColorColumnNameProperty, column, graphPropertyIndicators);
                addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.position"), "fas-crosshairs", nodePositionColumnNameProperty, column, graphPropertyIndicators);
            }
        }
    }

    @Override
    protected <U> Node loadColumnFilterPopupContent(
            TableColumn<CollocationRow, U> column,
            Runnable closePopupMethod) throws IOException {
        // Graph tool tabs get their own popup with access to the tool view; any other filterable
        // gets the generic string or number popup backed by this table.
        if (graphCollFilterable instanceof GraphCollTabView tabView) {
            ControlledFxml<GraphCollColumnFilterPopupView<U>, Parent> filterPopup = new ControlledFxml<>(
                    GraphCollColumnFilterPopupView.class, "GraphCollColumnFilterPopup.fxml");
            GraphCollColumnFilterPopupView<U> filterPopupView = filterPopup.getController();
            filterPopupView.setUp(tabView.getGraphCollToolView(), tabView, column, closePopupMethod);
            return filterPopup.getRoot();
        } else {
            StringOrNumberFilterPopupView<CollocationRow, U> popupView = new StringOrNumberFilterPopupView<>();
            ControlledFxml<StringOrNumberFilterPopupView<CollocationRow, U>, Parent> filterPopup = new ControlledFxml<>(popupView,
                    ColumnFilterPopupView.class.getResource("ColumnFilterPopup.fxml"));
            popupView.setUp(graphCollFilterable, this, column, closePopupMethod);
            return filterPopup.getRoot();
        }
    }

    // Private methods
    private void clearScores() {
        // Both are cleared together, or batchCalculateScores would skip a measure whose cached
        // scores were just removed.
        computedScores.clear();
        fullyComputedMeasures.clear();
    }

    private void updateSubcorpusFrequencyColumnText() {
        // The header reads as corpus frequency for the default subcorpus and as subcorpus
        // frequency otherwise, while the immutable text stays fixed so the column keeps its name.
        boolean isWholeCorpus = graphCollFilterable.isDefaultSubcorpus(graphCollFilterable.getSubcorpus());
        TableViewUtil.setQuasiMutableText(subcorpusFrequencyColumn, new QuasiMutableString(
                SUBCORPUS_FREQUENCY_COLUMN_IMMUTABLE_TEXT,
                I18n.getMessageProperty(isWholeCorpus ? "graphColl.corpusFrequencyColumn" : "graphColl.subcorpusFrequencyColumn")));
    }

    private void refreshColumnHeaders() {
        // Runs whenever any graph property column name changes, so the indicator icons and radio
        // selections follow the newly named column.
        getColumns().forEach(this::setUpColumnHeader);
    }

    /**
     * Picks the cell by column identity: a position cell, a bar chart cell, or a text cell
     * formatted through getCellString.
     */
    private <U> TableCell<CollocationRow, U> cellFactory(TableColumn<CollocationRow, U> column) {
        if (column == numberColumn) {
            return TableViewUtil.createNumberColumnCell();
        } else if (column == distributionColumn) {
            return (TableCell<CollocationRow, U>) createDistributionCell();
        } else {
            return createSimpleCell(column);
        }
    }

    private <U> TableCell<CollocationRow, U> createSimpleCell(TableColumn<CollocationRow, U> column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(U item, boolean isEmpty) {
                super.updateItem(item, isEmpty);
                // Text comes from the row item via getCellString rather than from item, which only
                // decides whether anything is shown; cells whose row has no item show nothing.
                if (item != null && !isEmpty && getTableRow() != null && getTableRow().getItem() != null) {
                    setText(GraphCollTable.this.getCellString(column, (CollocationRow) getTableRow().getItem()));
                } else {
                    setText(null);
                }
            }
        };
    }

    private TableCell<CollocationRow, CollocateDistribution> createDistributionCell() {
        return new TableCell<CollocationRow, CollocateDistribution>() {
            @Override
            protected void updateItem(CollocateDistribution distribution, boolean isEmpty) {
                super.updateItem(distribution, isEmpty);
                // Distribution cells never show text; the bar chart graphic is rebuilt on every
                // update.
                setText(null);
                if (distribution != null && !isEmpty) {
                    setGraphic(createBarChart(distribution));
                } else {
                    setGraphic(null);
                }
            }
        };
    }

    private BarChart<String, Number> createBarChart(CollocateDistribution distribution) {
        CategoryAxis positionAxis = new CategoryAxis();
        // The upper bound is the size of the largest list in the distribution map, or 0 when the
        // map is empty; the tick unit is 0.
        NumberAxis frequencyAxis = new NumberAxis(0,
                distribution.getMap().values().stream().mapToInt(List::size).max().orElse(0),
                0);
        BarChart<String, Number> barChart = new BarChart<>(positionAxis, frequencyAxis);
        // Unmanaged axes are left out of the chart's layout, so the plot area does not shrink to
        // make room for them.
        positionAxis.setManaged(false);
        frequencyAxis.setManaged(false);
        frequencyAxis.getStyleClass().add(COLLOCATE_FREQUENCY_AXIS_CLASS);
        // Calculate size of each category
        int windowStartPosition = graphCollConfig.getWindowStart();
        int windowEndPosition = graphCollConfig.getWindowEnd();
        // Each category gets half a slot of margin. For example, a window from -2 to 3 has 6
        // categories, so a chart 300 wide gets a start margin of 300 / 6 / 2 = 25.
        if (windowEndPosition > windowStartPosition) {
            // More than one category
            positionAxis.setGapStartAndEnd(false);
            positionAxis.startMarginProperty().bind(barChart.widthProperty().divide((windowEndPosition - windowStartPosition) + 1).divide(2));
        } else {
            // Just one category
            positionAxis.setGapStartAndEnd(true);
            positionAxis.setStartMargin(0);
        }
        // The end margin follows the start margin, which keeps the bars centered.
        positionAxis.endMarginProperty().bind(positionAxis.startMarginProperty());

        Series<String, Number> dataSeries = new Series<>();
        // One category per window position, with both ends included; if the end precedes the
        // start, no bars are added.
        for (int i = windowStartPosition; i <= windowEndPosition; ++i) {
            int frequency = distribution.getFrequencyAt(i);
            dataSeries.getData().add(new Data<>(String.valueOf(i), frequency));
        }
        barChart.getData().add(dataSeries);
        barChart.getStyleClass().add(COLLOCATE_DISTRIBUTION_CHART_CLASS);
        return barChart;
    }

    private void makeRowDoubleClickableToSearchItsCollocate(TableRow<CollocationRow> tableRow, GraphCollTabView tabView) {
        tableRow.setOnMouseClicked(mouseEvent -> {
            // Only a double-click on a filled row searches, and only when the tab's token tag can
            // be translated for its corpus; the query is built from the collocate and that tag.
            if (mouseEvent.getClickCount() == 2 && !tableRow.isEmpty() && tableRow.getItem() != null &&
                    tabView.getTokenTag().isTranslatable(tabView.getCorpus())) {
                tabView.getGraphCollToolView().search(QueryParser.createQueryString
                        (tableRow.getItem().collocate,
                                tabView.getTokenTag()));
            }
        });
    }

    private <U> void addGraphPropertyIndicatorForColumn(String label, String iconCode,
            StringProperty columnNameProperty,
            TableColumn<CollocationRow, U> column, HBox graphPropertyIndicators) {
        RadioMenuItem menuItem = new RadioMenuItem(label, new FontSizeFontIcon(iconCode));
        menuItem.setMnemonicParsing(false);
        // The item works as a toggle: selecting it stores this column's name in the property and
        // deselecting stores null; the change then runs refreshColumnHeaders.
        menuItem.setOnAction(actionEvent -> columnNameProperty.set(menuItem.isSelected()
                ? TableViewUtil.getColumnName(column)
                : null));
        column.getContextMenu().getItems().add(menuItem);

        // Pre-selects the item and shows the icon when the property already names this column;
        // since the property holds one name, each icon appears on at most one column.
        if (TableViewUtil.getColumnName(column).equals(columnNameProperty.get())) {
            menuItem.setSelected(true);
            graphPropertyIndicators.getChildren().add(new FontSizeFontIcon(iconCode));
        }
    }
}
