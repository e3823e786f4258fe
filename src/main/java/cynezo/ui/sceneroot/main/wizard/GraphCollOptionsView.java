/*
 * Builds the graph collocation tool's options panel for the wizard, where the user chooses corpus,
 * subcorpus, token tag, window bounds and queries next to a preview of the collocation table and
 * graph. It reuses the GraphCollFilterable base through setUp, so the preview table and graph act
 * as in the full tool, and fixed rows fill them. Visible columns and the four graph column-name
 * properties are kept in the config. validProperty requires visible columns, valid queries and
 * existing term lists. getHeadlessSearch freezes the queries, config and additional config into a
 * HeadlessGraphCollSearch that writes to the given directory.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;

import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.termlist.TermListFileManager;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.preferences.PreferencesManager;
import cynezo.statisticalmeasures.CollocationMeasureLoader;
import cynezo.ui.node.queryarea.QueryArea;
import cynezo.ui.sceneroot.main.toolwrapper.CorpusTextField;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.TokenTagComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.CollocationGraphView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollAdditionalConfig;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollConfig;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollToolView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.HeadlessGraphCollSearch;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CollocateDistribution;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollFilterable;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollSearchState;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollStatistics;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTable;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;

public class GraphCollOptionsView extends GraphCollFilterable implements ToolOptionsView {

    @FXML
    protected CorpusTextField corpusTextField;
    @FXML
    protected SubcorpusComboBox subcorpusComboBox;
    @FXML
    protected Label subcorpusSizeLabel;
    @FXML
    protected TokenTagComboBox tokenTagComboBox;
    @FXML
    protected ComboBox<Integer> windowStartComboBox;
    @FXML
    protected ComboBox<Integer> windowEndComboBox;
    @FXML
    protected GraphCollTable graphCollTable;
    @FXML
    protected SplitPane splitPane;
    @FXML
    protected VBox queryOptionsVBox;
    @FXML
    protected QueryArea queryArea;
    @FXML
    protected VBox computeTermListsOverlay;
    private CollocationGraphView graphView;

    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper();

    private final StringProperty edgeLengthColumnNameProperty = new SimpleStringProperty();
    private final StringProperty nodeSizeColumnNameProperty = new SimpleStringProperty();
    private final StringProperty nodeColorColumnNameProperty = new SimpleStringProperty();
    private final StringProperty nodePositionColumnNameProperty = new SimpleStringProperty();

    @FXML
    @Override
    public void initialize() {
        // The graph view must exist before the column-name listeners below can fire, because
        // notifyProcessRunning and notifyProcessEnded forward to it.
        graphView = new CollocationGraphView(this);
        splitPane.getItems().add(graphView);

        setUpSubcorpusChooserNodes();
        tokenTagComboBox.setUp(corpusTextField.corpusProperty);
        setUpWindowComboBoxes();

        setUpComputeTermListsOverlay();

        // Remove the number column once, if the table contains it.
        BindingUtil.addTemporaryListenerAndFire(graphCollTable.numberColumn.sortableProperty(), () -> {
            if (graphCollTable.getColumns().contains(graphCollTable.numberColumn)) {
                // The column is taken out of the default column list as well as the table, so it
                // is not among the default columns afterwards.
                graphCollTable.defaultColumns.remove(graphCollTable.numberColumn);
                graphCollTable.removeColumn(graphCollTable.numberColumn);
                return true;
            } else {
                return false;
            }
        });
        // Token tag and window bounds are passed as the live combo box properties, and the sort
        // order as the table's own list, so the config follows later user changes. The default
        // visible column ids are the ones for a table without the number column.
        GraphCollConfig config = new GraphCollConfig(
                FXCollections.observableArrayList(GraphCollToolView.getDefaultVisibleColumnIdsWhenNoNumberColumn()),
                tokenTagComboBox.actualValueProperty,
                windowStartComboBox.valueProperty(),
                windowEndComboBox.valueProperty(),
                graphCollTable.getSortOrder(), false
        );
        // The edge length column defaults to the first loaded collocation measure's column. If no
        // measure is loaded, the property stays null.
        if (!CollocationMeasureLoader.getCollocationMeasures().isEmpty()) {
            edgeLengthColumnNameProperty.set(GraphCollTable.getMeasureColumnName(CollocationMeasureLoader.getCollocationMeasures().get(0)));
        }
        nodeSizeColumnNameProperty.set(TableViewUtil.getColumnName(graphCollTable.collocationFrequencyColumn));
        nodeColorColumnNameProperty.set(TableViewUtil.getColumnName(graphCollTable.subcorpusFrequencyColumn));
        nodePositionColumnNameProperty.set(TableViewUtil.getColumnName(graphCollTable.distributionColumn));
        List.of(
                edgeLengthColumnNameProperty,
                nodeSizeColumnNameProperty,
                nodeColorColumnNameProperty,
                nodePositionColumnNameProperty
        ).forEach(property-> property.addListener(observable-> notifyProcessEnded("graph property update")));
        graphCollTable.setKwicTooltipsEnabled(false);
        // table and searchState, used below, are inherited members of the base class and are not
        // declared here.
        setUp(config, graphCollTable, edgeLengthColumnNameProperty, nodeSizeColumnNameProperty,
                nodeColorColumnNameProperty, nodePositionColumnNameProperty);

        // Sample rows for previewing the table and graph
        table.unfilteredRows.addAll(
                new CollocationRow(
                        "collocate1",
                        new CollocateDistribution(Map.of(
                                -5, List.of(new CorpusExtent(1, 24679, 1)),
                                -4, List.of(new CorpusExtent(1, 2323, 1)),
                                -3, List.of(new CorpusExtent(1, 24677, 1)),
                                4, List.of(
                                        new CorpusExtent(1, 2164, 1),
                                        new CorpusExtent(1, 2228, 1),
                                        new CorpusExtent(621, 10140, 1)
                                ),
                                5, List.of(new CorpusExtent(1, 2354, 1))
                        )),
                        373381
                ),
                new CollocationRow(
                        "collocate2",
                        new CollocateDistribution(Map.of(
                                -4, List.of(new CorpusExtent(530, 36995, 1)),
                                -3, List.of(new CorpusExtent(530, 4803, 1)),
                                4, List.of(new CorpusExtent(530, 5011, 1))
                        )),
                        5023
                ),
                new CollocationRow(
                        "collocate3",
                        new CollocateDistribution(Map.of(
                                1, List.of(
                                        new CorpusExtent(1, 2164, 1),
                                        new CorpusExtent(1, 2228, 1),
                                        new CorpusExtent(1, 2323, 1),
                                        new CorpusExtent(1, 2354, 1),
                                        new CorpusExtent(1, 2393, 1)
                                )
                        )),
                        188
                ),
                new CollocationRow(
                        "collocate4",
                        new CollocateDistribution(Map.of(
                                -5, List.of(new CorpusExtent(132, 20070, 1))
                        )),
                        148
                ),
                new CollocationRow(
                        "collocate5",
                        new CollocateDistribution(Map.of(
                                1, List.of(new CorpusExtent(242, 12788, 1))
                        )),
                        18038
                )
        );
        // Marks the preview as a completed search, so the table and graph show the rows added
        // above as results.
        searchState.set(GraphCollSearchState.COMPLETED);

        // Snapshot of the column order taken once. Visible column ids are indices into this
        // snapshot, so moving columns later does not change an id. For example, if only the third
        // original column is visible, visibleColumnIds becomes [2].
        List<TableColumn<CollocationRow, ?>> originalColumns = new ArrayList<>(table.getColumns());
        BindingUtil.addEagerListenerAndFire(table.getVisibleLeafColumns(), ()->
            config.visibleColumnIds().setAll(CollectionUtil.map(table.getVisibleLeafColumns(), originalColumns::indexOf))
        );

        // Runs once now and again whenever the subcorpus or token tag changes, because term-list
        // availability depends on both.
        BindingUtil.addEagerListenersAndFire(
                this::updateQueryOptionsDisability,
                subcorpusComboBox.actualValueProperty,
                tokenTagComboBox.actualValueProperty
        );
        // The query area sees the chosen corpus as a set that follows corpusProperty.
        queryArea.bindSelectedCorpora(BindingUtil.observableSetFromValues(corpusTextField.corpusProperty));
        // Valid only when at least one column is visible, every query line is valid and the query
        // options are enabled, that is, when term lists exist.
        validProperty.bind(Bindings.createBooleanBinding(
                ()-> !table.getVisibleLeafColumns().isEmpty() && queryArea.isValid() && !queryOptionsVBox.isDisable(),
                table.getVisibleLeafColumns(),
                queryArea.getIsValidProperty(),
                queryOptionsVBox.disableProperty()
        ));
    }

    /**
     * Makes one AugmentedQuery per corrected query line, each tied to the current corpus and
     * subcorpus. An empty query area gives an empty list.
     */
    public List<AugmentedQuery> getQueries() {
        return CollectionUtil.map(queryArea.getCorrectedLines(), queryString->
                new AugmentedQuery(queryString, getCorpus(), getSubcorpus()));
    }

    /**
     * The four column names are copied into new properties, so later changes in this panel do not
     * alter a search already built.
     */
    public GraphCollAdditionalConfig getFrozenAdditionalConfig() {
        return new GraphCollAdditionalConfig(
                table.getFilterString(), table.getTableFilter(),
                new SimpleStringProperty(getEdgeLengthColumnName()),
                new SimpleStringProperty(getNodeSizeColumnName()),
                new SimpleStringProperty(getNodeColorColumnName()),
                new SimpleStringProperty(getNodePositionColumnName()),
                graphView.getGraphFilter()
        );
    }

    @Override
    public ReadOnlyBooleanProperty getValidProperty() {
        return validProperty.getReadOnlyProperty();
    }

    @Override
    public boolean isValid() {
        return validProperty.get();
    }

    @Override
    public HeadlessGraphCollSearch getHeadlessSearch(File outputDir) {
        return new HeadlessGraphCollSearch(getQueries(), getFrozenConfig(), getFrozenAdditionalConfig(), outputDir);
    }

    @Override
    public Corpus getCorpus() {
        return corpusTextField.getCorpus();
    }

    @Override
    public void setCorpus(Corpus corpus) {
        corpusTextField.setCorpus(corpus);
    }

    @Override
    public Subcorpus getSubcorpus() {
        // Reads the subcorpus from the base class, while setSubcorpus writes to the combo box.
        return super.getSubcorpus();
    }

    @Override
    public void setSubcorpus(Subcorpus subcorpus) {
        subcorpusComboBox.setActualValue(subcorpus);
    }

    @Override
    public ObjectProperty<Subcorpus> getSubcorpusProperty() {
        return subcorpusComboBox.actualValueProperty;
    }

    @Override
    public int getSpoofSubcorpusTokenCount() {
        // Returns a constant, whatever subcorpus is chosen.
        return 13_888_271;
    }

    @Override
    public ReadOnlyObjectProperty<Integer> getWindowPositionCountProperty() {
        // Each call returns a new wrapper fixed at 0, so listeners on it never see a change.
        return new ReadOnlyObjectWrapper<>(0).getReadOnlyProperty();
    }

    @Override
    public String getQueryString() {
        return "Node";
    }

    @Override
    public GraphCollStatistics getStatistics() {
        // Every count here is fixed, except filterCollocates, which is bound to the current size
        // of table.filteredRows.
        GraphCollStatistics statistics = new GraphCollStatistics();
        statistics.setSearchHits(21);
        statistics.setSearchFileHits(8);
        statistics.setSearchCollocates(120);
        statistics.setFilterHits(21);
        statistics.setFilterFileHits(8);
        statistics.filterCollocatesProperty.bind(Bindings.createObjectBinding(()->table.filteredRows.size(),
                table.filteredRows));
        return statistics;
    }

    @Override
    public void notifyProcessRunning(Object processRepresentative) {
        graphView.notifyProcessRunning(processRepresentative);
    }

    @Override
    public void notifyProcessEnded(Object processRepresentative) {
        graphView.notifyProcessEnded(processRepresentative);
    }

    @FXML
    protected void computeTermLists() {
        TermListFileManager termListFileManager = new TermListFileManager(getCorpus(), getSubcorpus(), Hopscotch.SINGLE_WORDS_HOPSCOTCH);
        assert !termListFileManager.filesExist(); // should not display tool if term lists exist
        // The token tag and the argument 1 must match the check in updateQueryOptionsDisability.
        // Otherwise the query options stay disabled after the files are created. On success the
        // callback re-enables them.
        termListFileManager.createFilesAndIfSuccessfulForTokenTagThen(getTokenTag(), 1, this::updateQueryOptionsDisability);
    }

    private void setUpSubcorpusChooserNodes() {
        corpusTextField.setUp(subcorpusComboBox::requestFocus);
        subcorpusComboBox.setUp(corpusTextField.corpusProperty);
        // get(0) needs at least one corpus. The first corpus becomes the default.
        corpusTextField.setCorpus(CorporaManager.getCorpora().get(0)); // set default corpus
        subcorpusSizeLabel.textProperty().bind(subcorpusComboBox.getAbbreviatedSubcorpusSizeProperty());
        subcorpusSizeLabel.setTooltip(subcorpusComboBox.getSubcorpusSizeTooltip());
    }

    private void setUpWindowComboBoxes() {
        int maxWindowRadius = PreferencesManager.getGraphColl().getMaxWindowRadius();
        List<Integer> contextPositions = IntStream.rangeClosed(-maxWindowRadius, maxWindowRadius).boxed().collect(Collectors.toList());
        // Removes the value 0 through Integer.valueOf, since remove(int) would remove by index.
        // With a maximum radius of 3, the list is -3, -2, -1, 1, 2, 3.
        contextPositions.remove(Integer.valueOf(0));
        windowStartComboBox.getItems().addAll(contextPositions);
        // The default radius is clamped to the maximum. If the maximum is 3 and the default is
        // larger, start and end become -3 and 3.
        windowStartComboBox.setValue(-Math.min(GraphCollToolView.DEFAULT_WINDOW_RADIUS, maxWindowRadius));
        windowStartComboBox.setCellFactory(listView -> createContextPositionCell());
        // The button cell shows the selected value in the same format as the list cells.
        windowStartComboBox.setButtonCell(createContextPositionCell());
        windowEndComboBox.getItems().addAll(contextPositions);
        windowEndComboBox.setValue(Math.min(GraphCollToolView.DEFAULT_WINDOW_RADIUS, maxWindowRadius));
        windowEndComboBox.setCellFactory(listView->createContextPositionCell());
        windowEndComboBox.setButtonCell(createContextPositionCell());
    }

    private ListCell<Integer> createContextPositionCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(Integer contextPosition, boolean isEmpty) {
                super.updateItem(contextPosition, isEmpty);
                // Cells are reused, and setting the text of a bound property throws. So the old
                // binding is removed before either setting the text or binding it again.
                textProperty().unbind();
                if (contextPosition == null || isEmpty) {
                    setText(null);
                } else {
                    // Binds to a string binding instead of setting fixed text, so the label
                    // follows changes of that binding.
                    textProperty().bind(GraphCollToolView.contextPositionToInternationalString(contextPosition));
                }
            }
        };
    }

    private void updateQueryOptionsDisability() {
        // Disables the query options unless a term list file exists for the current corpus,
        // subcorpus and token tag with the single-word hopscotch and the argument 1.
        queryOptionsVBox.setDisable(!new TermListFileManager(getCorpus(), getSubcorpus(), Hopscotch.SINGLE_WORDS_HOPSCOTCH)
                .fileExistsFor(getTokenTag(), 1));
    }

    private void setUpComputeTermListsOverlay() {
        // show the overlay only while the query options are disabled
        computeTermListsOverlay.managedProperty().bind(queryOptionsVBox.disableProperty());
        // Because the overlay's managed state follows the disable state, a hidden overlay takes no
        // layout space.
        computeTermListsOverlay.visibleProperty().bind(computeTermListsOverlay.managedProperty());
    }
}
