/*
 * Controls a graph-based collocation tool: selectors for corpus, subcorpus, token tag and a
 * context window, a graph view in a split pane, and a tab pane where each tab's GraphCollTabView
 * holds one query's results table. initialize runs first and builds the graph view and the shared
 * config, then setUp connects the selectors to the tool wrapper. The config and four column-name
 * properties are handed to every tab view, and tabViews ties each Tab to its controller. Changes
 * to corpus or subcorpus clear all tabs, while window changes repopulate the usable tabs. Filters,
 * saving and graph settings act across usable tabs only.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.StackPane;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.corpus.termlist.TermListFileManager;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.preferences.PreferencesManager;
import cynezo.statisticalmeasures.CollocationMeasure;
import cynezo.statisticalmeasures.CollocationMeasureLoader;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.CorpusTextField;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.TokenTagComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolView;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollSearchState;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollTabView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTable;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ColorUtils;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.file.FileUtil;

public class GraphCollToolView implements ToolView {

	/**
	 * Starting radius on each side of the node word, capped by the preference maximum when the
	 * window boxes are filled.
	 */
	public static final int DEFAULT_WINDOW_RADIUS = 5;

	public static String contextPositionToCanonicalString(final int contextPosition) {
		return contextPositionToInternationalString(contextPosition).toCanonicalString();
	}

	/**
	 * Negative positions lie to the left and are passed as their magnitude: -3 gives
	 * "context.leftPosition" with 3, and 2 gives "context.rightPosition" with 2. Zero would take
	 * the right branch, but the window boxes never offer it.
	 */
	public static InternationalString contextPositionToInternationalString(final int contextPosition) {
		if (contextPosition < 0) {
			return new InternationalString("context.leftPosition", -contextPosition);
		}
		return new InternationalString("context.rightPosition", contextPosition);
	}

	@FXML
	private StackPane root;
	@FXML
	private CorpusTextField corpusTextField;
	@FXML
	private SubcorpusComboBox subcorpusComboBox;
	@FXML
	private Label subcorpusSizeLabel;
	@FXML
	private TokenTagComboBox tokenTagComboBox;
	@FXML
	private ComboBox<Integer> windowStartComboBox;
	@FXML
	private ComboBox<Integer> windowEndComboBox;
	@FXML
	private SplitPane splitPane;
	@FXML
	private TabPane tabPane;
	/**
	 * Created in initialize rather than injected from FXML.
	 */
	private CollocationGraphView graphView;

	/**
	 * Entries are added in createNewTabAndSearch and removed in closeTab and deleteAllTabs;
	 * iteration order is the HashMap's, not the on-screen tab order.
	 */
	private final Map<Tab, GraphCollTabView> tabViews = new HashMap<>();

	/**
	 * Holds the name of the table column whose values set graph edge length; a change moves
	 * filters and sorting (see the listener in initialize).
	 */
	private final StringProperty edgeLengthColumnNameProperty = new SimpleStringProperty();

	private final StringProperty nodeSizeColumnNameProperty = new SimpleStringProperty();
	private final StringProperty nodeColorColumnNameProperty = new SimpleStringProperty();
	private final StringProperty nodePositionColumnNameProperty = new SimpleStringProperty();

	/**
	 * Shared by every tab view and by the overlay; it is built from the live combo box properties,
	 * so it follows the current token tag and window.
	 */
	private GraphCollConfig config;

	private ToolWrapperView toolWrapperView;

	/**
	 * IDs 0 to 4 are the fixed leading columns and measure i maps to ID i + 5. With three measures
	 * where only index 1 is a default, the result is [0, 1, 2, 3, 4, 6]. The list is observable
	 * and mutable, so callers may extend it.
	 */
	public static List<Integer> getDefaultVisibleColumnIds() {
		final List<Integer> visibleColumnIds = FXCollections.observableArrayList(0, 1, 2, 3, 4);
		final List<CollocationMeasure> collocationMeasures = CollocationMeasureLoader.getCollocationMeasures();
		for (int i = 0; i < collocationMeasures.size(); ++i) {
			if (collocationMeasures.get(i).isADefaultMeasure()) {
				visibleColumnIds.add(i + 5);
			}
		}
		return visibleColumnIds;
	}

	/**
	 * Returns the default visible column IDs as if the {@code '#'} column were not present.
	 */
	public static List<Integer> getDefaultVisibleColumnIdsWhenNoNumberColumn() {
		// Drops ID 0 and shifts the rest down by one: [0, 1, 2, 3, 4, 6] becomes [0, 1, 2, 3, 5].
		return FXCollections.observableArrayList(
				CollectionUtil.map(CollectionUtil.withoutAll(getDefaultVisibleColumnIds(), 0), id -> id - 1));
	}

	@FXML
	public void initialize() {

		graphView = new CollocationGraphView(this);
		splitPane.getItems().add(graphView);

		// The default IDs are copied into a fresh observable list, while the combo box value
		// properties are passed live.
		config = new GraphCollConfig(
				FXCollections.observableArrayList(getDefaultVisibleColumnIds()), tokenTagComboBox.actualValueProperty,
				windowStartComboBox.valueProperty(), windowEndComboBox.valueProperty(), FXCollections.observableArrayList(), true
		);

		// Edge length defaults to the first loaded measure's column; with no measures the name
		// stays null.
		if (!CollocationMeasureLoader.getCollocationMeasures().isEmpty()) {
			edgeLengthColumnNameProperty.set(
					GraphCollTable.getMeasureColumnName(CollocationMeasureLoader.getCollocationMeasures().get(0)));
		}
		// This table is built only to read column names and is never shown.
		final GraphCollTable temporaryTable = new GraphCollTable();
		nodeSizeColumnNameProperty.set(
				TableViewUtil.getColumnName(temporaryTable.collocationFrequencyColumn));
		nodeColorColumnNameProperty.set(
				TableViewUtil.getColumnName(temporaryTable.subcorpusFrequencyColumn));
		nodePositionColumnNameProperty.set(
				TableViewUtil.getColumnName(temporaryTable.distributionColumn));

		// Any change to one of the four graph column names is reported to the graph view through
		// notifyProcessEnded.
		List.of(
				edgeLengthColumnNameProperty, nodeSizeColumnNameProperty,
				nodeColorColumnNameProperty, nodePositionColumnNameProperty
		).forEach(property -> property.addListener(observable -> notifyProcessEnded("graph property update")));


		// On an edge-length change, the old column's filter is removed from every usable tab. The
		// new column's default filter, taken from the first usable tab, is then applied to all of
		// them, and each tab that has the new column is sorted by it. Nothing happens while no tab
		// is usable.
		edgeLengthColumnNameProperty.addListener((observable, oldName, newName) -> {
			final List<GraphCollTabView> completedTabViews = getUsableTabViews();
			if (!completedTabViews.isEmpty()) {
				removeFiltersForColumns(oldName);
				final FilterCreator<ColumnFilter<Number>> defaultFilterCreator = completedTabViews.get(0).
						getDefaultFilterCreator(newName);
				if (defaultFilterCreator != null) {
					setFilterForColumns(defaultFilterCreator, newName);
				}

				for (final GraphCollTabView tabView : completedTabViews) {
					final TableColumn<CollocationRow, ?> sortColumn = tabView.getColumn(newName);
					if (sortColumn != null) {
						tabView.setSorting(sortColumn);
					}
				}
			}
		});

		final int maxWindowRadius = PreferencesManager.getGraphColl().getMaxWindowRadius();
		// With a maximum radius of 3 this yields [-3, -2, -1, 1, 2, 3] after zero is dropped
		// below.
		final List<Integer> contextPositions = IntStream.rangeClosed(-maxWindowRadius, maxWindowRadius).
				boxed().collect(Collectors.toList());
		// Integer.valueOf selects remove(Object); a plain 0 would call remove(int) and drop the
		// first element instead.
		contextPositions.remove(Integer.valueOf(0));

		windowStartComboBox.getItems().addAll(contextPositions);
		// The value is set before the listener is added, so this initial choice does not
		// repopulate tables. With a maximum of 3 the start becomes -3.
		windowStartComboBox.setValue(-Math.min(DEFAULT_WINDOW_RADIUS, maxWindowRadius));
		windowStartComboBox.valueProperty().addListener(observable -> repopulateTables());
		// The cell factory covers the drop-down list; the button cell has to be set separately for
		// the shown value.
		windowStartComboBox.setCellFactory(listView -> createContextPositionCell());
		windowStartComboBox.setButtonCell(createContextPositionCell());

		windowEndComboBox.getItems().addAll(contextPositions);
		windowEndComboBox.setValue(Math.min(DEFAULT_WINDOW_RADIUS, maxWindowRadius));
		windowEndComboBox.valueProperty().addListener(observable -> repopulateTables());
		windowEndComboBox.setCellFactory(listView -> createContextPositionCell());
		windowEndComboBox.setButtonCell(createContextPositionCell());
	}

	/**
	 * Must run after initialize. The corpus listener and the subcorpus box setup come before
	 * setCorpus, so setting the initial corpus already applies the corpus colour and clears tabs,
	 * and the subcorpus box sees that corpus.
	 */
	public void setUp(final ToolWrapperView toolWrapperView, final Corpus initialCorpus) {

		this.toolWrapperView = toolWrapperView;

		corpusTextField.setUp(toolWrapperView, subcorpusComboBox::requestFocus);
		corpusTextField.corpusProperty.addListener(observable ->
				onCorpusChange(toolWrapperView));

		subcorpusComboBox.setUp(toolWrapperView, corpusTextField.corpusProperty);
		corpusTextField.setCorpus(initialCorpus);
		// Results belong to one subcorpus, so changing it discards every tab.
		subcorpusComboBox.actualValueProperty.addListener(observable -> deleteAllTabs());
		subcorpusSizeLabel.textProperty().bind(subcorpusComboBox.getAbbreviatedSubcorpusSizeProperty());
		subcorpusSizeLabel.setTooltip(subcorpusComboBox.getSubcorpusSizeTooltip());

		tokenTagComboBox.setUp(toolWrapperView, corpusTextField.corpusProperty);
		// If a single-word term list already exists for the new tag in the current corpus and
		// subcorpus, the usable tables are recomputed; otherwise all tabs are cleared.
		tokenTagComboBox.actualValueProperty.addListener(observable -> {
			final TermListFileManager termListFileManager = new TermListFileManager(
					getCorpus(), getSubcorpus(), Hopscotch.SINGLE_WORDS_HOPSCOTCH);
			if (termListFileManager.fileExistsFor(getTokenTag(), 1)) {
				repopulateTables();
			} else {
				deleteAllTabs();
			}
		});
	}

	@Override
	public ToolType getToolType() {
		return ToolType.GRAPHCOLL;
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

	public ObjectProperty<Subcorpus> getSubcorpusProperty() {
		return subcorpusComboBox.actualValueProperty;
	}

	public List<TokenTag> getTokenTags() {
		return tokenTagComboBox.getActualItems();
	}

	public TokenTag getTokenTag() {
		return tokenTagComboBox.getActualValue();
	}

	/**
	 * Only tabs that completed, or were cancelled after finding collocations, count as usable;
	 * filtering, saving and repopulation all skip tabs in any other state.
	 */
	public List<GraphCollTabView> getUsableTabViews() {
		return tabViews.values().stream().
				filter(tabView -> List.of(
						GraphCollSearchState.CANCELLED_WITH_COLLOCATIONS,
						GraphCollSearchState.COMPLETED
				).contains(tabView.getSearchState())).collect(Collectors.toList());
	}

	/**
	 * Returns null when no tab is selected.
	 */
	public GraphCollTabView getCurrentTabView() {
		final Tab currentTab = tabPane.getSelectionModel().getSelectedItem();
		return tabViews.get(currentTab);
	}

	/**
	 * Scans the map for the view with this id and throws NoSuchElementException when none matches.
	 */
	public Tab getTab(final int tabId) {
		for (final Map.Entry<Tab, GraphCollTabView> tabAndView : tabViews.entrySet()) {
			if (tabAndView.getValue().id == tabId) {
				return tabAndView.getKey();
			}
		}
		throw new NoSuchElementException(
				"No tab has ID " + tabId + ".");
	}

	public GraphCollTabView getTabView(final int tabId) {
		return tabViews.get(getTab(tabId));
	}

	public void selectTab(final Tab tab) {
		tabPane.getSelectionModel().select(tab);
	}

	/**
	 * For each column of the given table: if every other usable tab agrees on a filter, that
	 * filter is copied, and agreement on no filter adds nothing. If there are no other tabs, or
	 * they disagree, only the collocation-frequency column and the current edge-length column get
	 * their default filter, when one exists.
	 */
	public Map<TableColumn<CollocationRow, ?>, FilterCreator<ColumnFilter<Number>>> getCommonOrDefaultFilters(final GraphCollTable table) {
		final Map<TableColumn<CollocationRow, ?>, FilterCreator<ColumnFilter<Number>>> filters = new HashMap<>();
		for (final TableColumn<CollocationRow, ?> column : table.getColumns()) {
			final String columnName = TableViewUtil.getColumnName(column);

			final ObjectProperty<ColumnFilter<Number>> commonFilter = getCommonFilter(column, columnName);

			if (commonFilter != null) { // If each of the other tabs has the same filter, use it
				if (commonFilter.get() != null) {
					filters.put(column, FilterCreator.makeSimpleFilterCreator(commonFilter.get()));
				}
			} else if (column == table.collocationFrequencyColumn || columnName.equals(edgeLengthColumnNameProperty.get())) {
				// If there are no other tabs or they have different filters, use the default filter
				final FilterCreator<ColumnFilter<Number>> defaultFilterCreator = table.getDefaultFilterCreator(columnName);
				if (defaultFilterCreator != null) {
					filters.put(column, defaultFilterCreator);
				}
			}
		}
		return filters;
	}

	@Override
	public String getQueryString() {
		// Null when there are no tabs; otherwise the selected tab's query.
		return tabViews.isEmpty() ? null : tabViews.get(tabPane.getSelectionModel().getSelectedItem()).getQueryString();
	}

	@Override
	public void search(final String queryString) {

		// The search command may run later on the FX thread if the term list must be created
		// first.
		toolWrapperView.closeOverlayIfOpen();

		ensureTermListExistsThen(() ->
				CommandInvoker.invoke(new GraphCollSearchCommand(this, queryString)));
	}

	@Override
	public void headlessSearch(final List<String> queryStrings, final File outputDir) {

		// Builds a hidden temporary tab only to work out the filters a new tab would get. It then
		// hands the queries, each bound to the current corpus and subcorpus, to
		// HeadlessGraphCollSearch with a frozen copy of the config.
		ensureTermListExistsThen(() ->

				// Set up a temporary tab off the FX thread to collect the filters for the search
				PlatformUtil.runNowOrLaterOffFxThread(() -> {

					final List<AugmentedQuery> queries = CollectionUtil.map(queryStrings,
							queryString -> new AugmentedQuery(queryString, getCorpus(), getSubcorpus()));

					final ControlledFxml<GraphCollTabView, Parent> graphCollTab;
					try {
						graphCollTab = new ControlledFxml<>(GraphCollTabView.class, "GraphCollTab.fxml");
					}
					catch (final IOException e) {
						// Checked loading errors cannot leave the Runnable, so they are rethrown
						// unchecked.
						throw new UncheckedIOException(e);
					}
					final GraphCollTabView tempTabView = graphCollTab.getController();
					tempTabView.setUp(this, config, edgeLengthColumnNameProperty, nodeSizeColumnNameProperty, nodeColorColumnNameProperty,
							nodePositionColumnNameProperty);

					final GraphCollTable tempTable = tempTabView.getTable();
					// Filtering is switched on before any filter is applied to the temporary
					// table.
					tempTable.setFilterable(true);

					final Map<TableColumn<CollocationRow, ?>, FilterCreator<ColumnFilter<Number>>> commonOrDefaultFilters = getCommonOrDefaultFilters(tempTable);
					commonOrDefaultFilters.forEach((column, filterCreator) ->
							tempTabView.setFilterForColumnAndWait(filterCreator, column));

					CommandInvoker.invoke(new HeadlessGraphCollSearch(
							queries, config.getFrozenCopy(),
							new GraphCollAdditionalConfig(
									tempTable.getFilterString(),
									tempTable.getTableFilter(),
									edgeLengthColumnNameProperty,
									nodeSizeColumnNameProperty,
									nodeColorColumnNameProperty,
									nodePositionColumnNameProperty,
									graphView.getGraphFilter()
							), outputDir).getCommand());
				}));
	}

	@Override
	public void shutdown() {
		// Clearing the tabs also shuts down each tab view.
		deleteAllTabs();
	}

	@Override
	public boolean hasSavableResults() {
		return getUsableTabViews().stream().anyMatch(GraphCollTabView::hasSavableResults);
	}

	@Override
	public void saveResults(final File outputDir) {

		// The graph is saved first, then each usable tab writes its own results to the same
		// directory.
		saveGraph(outputDir);
		getUsableTabViews().forEach(tabView ->
				tabView.saveResults(outputDir));
	}

	/**
	 * The representative object identifies the process; closeTab passes the Tab itself, others
	 * pass a descriptive string.
	 */
	public void notifyProcessRunning(final Object processRepresentative) {
		graphView.notifyProcessRunning(processRepresentative);
	}

	public void notifyProcessEnded(final Object processRepresentative) {
		graphView.notifyProcessEnded(processRepresentative);
	}

	/**
	 * Concatenates the column's unfiltered values from all usable tabs in map order; the element
	 * type U is whatever the caller expects.
	 */
	public <U> List<U> getUnfilteredValuesForColumns(final String columnName) {
		final List<U> values = new ArrayList<>();
		for (final GraphCollTabView tabView : getUsableTabViews()) {
			values.addAll(tabView.getUnfilteredValuesForColumn(columnName));
		}
		return values;
	}

	public <U extends ColumnFilter<?>> void setFilterForColumns(final FilterCreator<U> filterCreator, final String columnName) {
		for (final GraphCollTabView tabView : getUsableTabViews()) {
			tabView.setFilterForColumn(filterCreator, columnName);
		}
	}

	public void removeFiltersForColumns(final String columnName) {
		for (final GraphCollTabView tabView : getUsableTabViews()) {
			tabView.removeFilterForColumn(columnName);
		}
	}

	public ToolWrapperView getToolWrapperView() {
		return toolWrapperView;
	}

	/**
	 * The view is put into tabViews before the tab is added and selected, so selection lookups can
	 * find it. Closing the tab by the user goes through CloseGraphCollTabCommand, and the search
	 * starts only after selection.
	 */
	void createNewTabAndSearch(final String queryString) throws IOException {
		final Tab newTab = new Tab(queryString);
		final ControlledFxml<GraphCollTabView, Parent> fxml =
				new ControlledFxml<>(GraphCollTabView.class, "GraphCollTab.fxml");
		final Parent tabContent = fxml.getRoot();
		final GraphCollTabView newTabView = fxml.getController();
		newTabView.setUp(this, config,
				edgeLengthColumnNameProperty, nodeSizeColumnNameProperty, nodeColorColumnNameProperty,
				nodePositionColumnNameProperty);
		newTab.setContent(tabContent);
		tabViews.put(newTab, newTabView);
		tabPane.getTabs().add(newTab);
		newTab.setOnClosed(event ->
				CommandInvoker.invoke(new CloseGraphCollTabCommand(this, newTab)));
		tabPane.getSelectionModel().select(newTab);
		newTabView.search(queryString);
	}

	void closeTab(final Tab tab) {
		// Only unregisters the tab; the view is not shut down here.
		tabViews.remove(tab);
		notifyProcessEnded(tab);
	}

	void openSharedCollocateInfo() throws IOException {
		final ControlledFxml<SharedCollocatesOverlayView, Parent> overlay = new ControlledFxml<>(
				SharedCollocatesOverlayView.class, "SharedCollocatesOverlay.fxml");
		final SharedCollocatesOverlayView overlayView = overlay.getController();
		overlayView.setUp(this, config);
		toolWrapperView.setOverlay(overlayView, overlay.getRoot());
	}

	private void repopulateTables() {
		getUsableTabViews().forEach(GraphCollTabView::repopulateTable);
	}

	private ListCell<Integer> createContextPositionCell() {
		return new ListCell<>() {
			@Override
			protected void updateItem(final Integer contextPosition, final boolean isEmpty) {
				super.updateItem(contextPosition, isEmpty);
				// Cells are reused, so any earlier binding must be dropped before rebinding or
				// calling setText, which fails on a bound property.
				textProperty().unbind();
				if (contextPosition != null && !isEmpty) {
					textProperty().bind(contextPositionToInternationalString(contextPosition));
				} else {
					setText(null);
				}
			}
		};
	}

	private void onCorpusChange(final ToolWrapperView toolWrapperView) {
		// The corpus colour is exposed to CSS as the -fx-corpus-color variable on the wrapper
		// root.
		toolWrapperView.getRoot().setStyle("-fx-corpus-color: " + ColorUtils.toRgbaString(getCorpus().getColor()));
		deleteAllTabs();
	}

	private void deleteAllTabs() {
		// Each view is shut down while still in the map, then both the pane and the map are
		// emptied.
		tabViews.values().forEach(GraphCollTabView::shutdown);
		tabPane.getTabs().clear();
		tabViews.clear();
		notifyProcessEnded("Closed all tabs");
	}

	private ObjectProperty<ColumnFilter<Number>> getCommonFilter(final TableColumn<CollocationRow, ?> column, final String columnName) {
		// The other tabs are usable tabs that do not contain this exact column object, so the
		// column's own tab is excluded. The result is null if there are none or if they disagree;
		// with filters F, F, G it becomes null at index 2. Otherwise the property wraps the shared
		// filter, which may itself be null.
		final List<GraphCollTabView> otherTabViews = CollectionUtil.filter(getUsableTabViews(), tabView ->
				!tabView.getColumns().contains(column));
		ObjectProperty<ColumnFilter<Number>> commonFilter = otherTabViews.isEmpty() ?
				null : new SimpleObjectProperty<>(otherTabViews.get(0).getFilterForColumn(columnName));
		for (int i = 1; i < otherTabViews.size() && commonFilter != null; ++i) {
			final GraphCollTabView tabView = otherTabViews.get(i);
			if (!Objects.equals(tabView.getFilterForColumn(columnName), commonFilter.get())) {
				commonFilter = null;
			}
		}
		return commonFilter;
	}

	/**
	 * Ensures a single-word term list exists for the current tag. If it is missing, onSuccess is
	 * posted to the FX thread only after successful creation; otherwise it runs at once on the
	 * caller's thread.
	 */
	private void ensureTermListExistsThen(final Runnable onSuccess) {
		final TermListFileManager termListFileManager = new TermListFileManager(
				getCorpus(), getSubcorpus(), Hopscotch.SINGLE_WORDS_HOPSCOTCH);
		final TokenTag tokenTag = getTokenTag();
		if (!termListFileManager.fileExistsFor(tokenTag, 1)) {
			termListFileManager.createFilesAndIfSuccessfulForTokenTagThen(tokenTag, 1, () ->
					Platform.runLater(onSuccess));
		} else {
			onSuccess.run();
		}
	}

	/**
	 * Does nothing when the graph yields no SVG. The name joins tool, corpus, subcorpus and the
	 * usable tabs' queries with " - ", so queries "a" and "b" end in "- a - b.svg". Write errors
	 * are shown in an alert with path, type and message and are not rethrown.
	 */
	private void saveGraph(final File outputDir) {
		final String svgString = graphView.getSvgString();
		if (svgString != null) {
			final String proposedSvgFilename = I18n.getMessage("graphColl.toolName") +
					" - " + getCorpus().getDisplayName() + " - " + getSubcorpus().getInternationalName() +
					" - " + getUsableTabViews().stream().map(GraphCollTabView::getQueryString).
							collect(Collectors.joining(" - ")) +
					".svg";

			final File svgFile = FileUtil.cleanTruncateAndNumber(outputDir, proposedSvgFilename);
			try {
				FileUtil.createSvgFileFromEmbeddedSvg(svgFile, svgString);
			} catch (final IOException e) {
				Alerter.showAndWait(Alert.AlertType.ERROR, BindingUtil.concatObservably(
						I18n.getMessageProperty("graphColl.errorSavingGraph"), "\n\t",
						I18n.getMessageProperty("error.proposedFile", svgFile.getAbsolutePath()), "\n\t",
						I18n.getMessageProperty("error.type", e.getClass()), "\n\t",
						I18n.getMessageProperty("error.message", e.getMessage())
				));
			}
		}
	}
}
