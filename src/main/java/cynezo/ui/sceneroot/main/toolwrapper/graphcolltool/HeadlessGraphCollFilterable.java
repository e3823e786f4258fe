/*
 * Renders a collocation graph off-screen for a finished search. The constructor copies corpus,
 * subcorpus, query string and hit counts from its arguments, builds a CollocationGraphView on the
 * FX thread, passes the table and column-name properties to the superclass setUp, and then shows
 * the fixed-size, invisible view in a popup on the main stage. Callers can then register an update
 * listener, add rows with setUnfilteredRows, and read the result with getSvgStringAndRemoveGraph,
 * which also hides the popup. Process notifications go straight to the graph view.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.stage.Popup;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ir.search.indexsearch.SearchStatistics;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.CyneZoXApplication;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollFilterable;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollSearchState;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollStatistics;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTable;
import cynezo.ui.util.PlatformUtil;

/**
 * A headless implementation of {@link GraphCollFilterable}.
 */
public class HeadlessGraphCollFilterable extends GraphCollFilterable {
	private final Corpus corpus;
	private final ObjectProperty<Subcorpus> subcorpusProperty;
	private final ReadOnlyObjectWrapper<Integer> windowPositionCountProperty = new ReadOnlyObjectWrapper<>();
	private final String queryString;
	private final GraphCollStatistics statistics;
	private final CollocationGraphView graphView;
	/**
	 * Assigned inside the FX-thread task at the end of the constructor and read again on the FX
	 * thread when the SVG is taken.
	 */
	private Popup popup;
	
	public HeadlessGraphCollFilterable(
			AugmentedQuery augmentedQuery, int windowPositionCount, SearchStatistics searchStatistics,
			GraphCollConfig config, GraphCollTable table, GraphCollAdditionalConfig additionalConfig) {

		corpus = augmentedQuery.corpus();
		subcorpusProperty = new SimpleObjectProperty<>(augmentedQuery.subcorpus());
		windowPositionCountProperty.set(windowPositionCount);
		queryString = augmentedQuery.queryString();
		
		statistics = new GraphCollStatistics();
		statistics.setSearchHits(searchStatistics.hits);
		statistics.setSearchFileHits(searchStatistics.fileHits);
		// Collocate counts are read from the table once, here; rows added later through
		// setUnfilteredRows do not change these numbers.
		statistics.setSearchCollocates(table.unfilteredRows.size());
		statistics.setFilterCollocates(table.filteredRows.size());
		// The graph view is created on the FX thread
		graphView = PlatformUtil.getValueFromFxThread(() -> new CollocationGraphView(this));
		graphView.setGraphFilter(additionalConfig.graphFilter());
		graphView.setDoFastForward(true);
		
		super.setUp(
				config, table, additionalConfig.edgeLengthColumnNameProperty(), additionalConfig.nodeSizeColumnNameProperty(),
				additionalConfig.nodeColorColumnNameProperty(), additionalConfig.nodePositionColumnNameProperty());
		
		// Size the hidden graph view and attach it to a popup owned by the main stage
		double size = 500d*PreferencesManager.getZoom();
		graphView.setMinWidth(size);
		graphView.setPrefWidth(size);
		graphView.setMaxWidth(size);
		graphView.setMinHeight(size);
		graphView.setPrefHeight(size);
		graphView.setMaxHeight(size);
		// Kept invisible so the popup can be shown for layout without the graph being drawn on
		// screen.
		graphView.setVisible(false);
		// The constructor waits for this task, so the popup exists and is showing by the time it
		// returns.
		PlatformUtil.runOnFxThreadAndWait(() -> {
			popup = new Popup();
			popup.getContent().add(graphView);
			popup.show(CyneZoXApplication.getStage());
		});
	}
	
	public void setOnGraphUpdate(Runnable updateListener) {
		graphView.setOnGraphUpdate(updateListener);
	}

	public void setUnfilteredRows(List<CollocationRow> rows) {
		// Both state changes and the row insertion run in one task, so listeners on searchState
		// see LOADING_TABLE and then COMPLETED, with the rows already in the table.
		PlatformUtil.runNowOrLater(() -> {
			searchState.set(GraphCollSearchState.LOADING_TABLE);
			this.table.unfilteredRows.addAll(rows);
			searchState.set(GraphCollSearchState.COMPLETED);
		});
	}
	
	public String getSvgStringAndRemoveGraph() throws InterruptedException {
		// Reads the SVG before hiding the popup, so the view is still attached when it is
		// serialized; an interrupt while waiting raises InterruptedException.
		return PlatformUtil.getValueInterruptiblyFromFxThread(() -> {
			String svgString = graphView.getSvgString();
			popup.hide();
			return svgString;
		});
	}
	
	@Override
	public Corpus getCorpus() {
		return corpus;
	}

	@Override
	public ObjectProperty<Subcorpus> getSubcorpusProperty() {
		return subcorpusProperty;
	}

	@Override
	public ReadOnlyObjectProperty<Integer> getWindowPositionCountProperty() {
		// Hands out only the read-only side, so the count set in the constructor cannot be changed
		// from outside.
		return windowPositionCountProperty.getReadOnlyProperty();
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public GraphCollStatistics getStatistics() {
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
}
