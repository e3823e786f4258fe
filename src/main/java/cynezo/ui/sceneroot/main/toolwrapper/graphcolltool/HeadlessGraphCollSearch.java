/*
 * Runs a batch of collocation searches with no interactive tab, writing one TSV table and one SVG
 * graph per query into the output directory. execute loops over the queries and, for each one,
 * runs an index search whose callback starts a KWIC search, whose completion starts row creation,
 * whose completion scores, filters, sorts and saves. Every stage runs nested inside the previous
 * stage's callback on the calling thread, so the current-query fields are shared across the
 * callbacks and reset after each query. The lists of successful and failed queries drive both the
 * progress value and the final alert.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;

import javax.script.ScriptException;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.SearchStatistics;
import cynezo.statisticalmeasures.CollocationMeasure;
import cynezo.statisticalmeasures.CollocationMeasureCalculationConfig;
import cynezo.ui.node.SavableTextArea;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.HeadlessSearch;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CollocateDistribution;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CreateCollocationRowsTask;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollTabView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationMeasureColumn;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTable;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTableFilter;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.ScoreKey;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.IndexSearchTask;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicSearchReceiver;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicSearchTask;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.concurrent.Channel;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;
import cynezo.util.file.TsvUtil;

import org.renjin.sexp.DoubleVector;

public class HeadlessGraphCollSearch extends HeadlessSearch implements KwicSearchReceiver, CollocationRowsReceiver {

	private final TableColumn<CollocationRow, Integer> numberColumn = GraphCollTable.createNumberColumn();
	private final TableColumn<CollocationRow, String> collocateColumn = GraphCollTable.createCollocateColumn();
	private final TableColumn<CollocationRow, CollocateDistribution> distributionColumn = GraphCollTable.createDistributionColumn();
	private final TableColumn<CollocationRow, Integer> collocationFrequencyColumn = GraphCollTable.createCollocationFrequencyColumn();
	private final TableColumn<CollocationRow, Integer> subcorpusFrequencyColumn = GraphCollTable.createSubcorpusFrequencyColumn();

	/**
	 * Column names are cached so that getColumnValueFactory can map a column back to a row field
	 * by comparing names.
	 */
	private final String collocateColumnName = TableViewUtil.getColumnName(collocateColumn);
	private final String distributionColumnName = TableViewUtil.getColumnName(distributionColumn);
	private final String collocationFrequencyColumnName = TableViewUtil.getColumnName(collocationFrequencyColumn);
	private final String subcorpusFrequencyColumnName = TableViewUtil.getColumnName(subcorpusFrequencyColumn);

	private final List<AugmentedQuery> queries;

	private final GraphCollConfig graphCollConfig;
	private final GraphCollAdditionalConfig additionalConfig;
	private final File outputDir;
	private final List<TableColumn<CollocationRow, ?>> columns;

	/**
	 * Collects one summary per failure; getErrorLogContainer appends it to the error log shown at
	 * the end.
	 */
	private final StringBuilder errorLogBuilder = new StringBuilder();
	private final List<AugmentedQuery> successfulQueries = new ArrayList<>();
	private final List<AugmentedQuery> failedQueries = new ArrayList<>();

	private AugmentedQuery currentQuery;
	/**
	 * Holds the stage that is running now. The callbacks assert against it, cancel forwards to it,
	 * and notifySearchFailed uses its type to name the failed stage.
	 */
	private Task<Boolean> subtaskInProgress;
	private File currentTableOutputFile;
	private File currentGraphOutputFile;

	private SearchStatistics currentSearchStatistics;
	private CollocationRecorder collocationRecorder;
	private List<CollocationRow> currentUnfilteredRows;
	private List<CollocationRow> currentFilteredAndSortedRows;

	public HeadlessGraphCollSearch(List<AugmentedQuery> queries,
								   GraphCollConfig graphCollConfig, GraphCollAdditionalConfig additionalConfig,
								   File outputDir) {
		this.queries = queries;
		this.graphCollConfig = graphCollConfig;
		this.additionalConfig = additionalConfig;
		this.outputDir = outputDir;

		var tempColumns = CollectionUtil.<TableColumn<CollocationRow, ?>>listOf(numberColumn, collocateColumn,
				distributionColumn, collocationFrequencyColumn, subcorpusFrequencyColumn);

		// The number column is removed here when it is not allowed, and it is also filtered out of
		// the final list below. The written table therefore never contains it, but it is still
		// passed to reorderAndSetVisibilities.
		if (!graphCollConfig.isNumberColumnAllowed()) {
			tempColumns.remove(numberColumn);
		}
		tempColumns.addAll(GraphCollTable.createMeasureColumns());

		columns = CollectionUtil.filter(
				GraphCollTable.reorderAndSetVisibilities(tempColumns, graphCollConfig, numberColumn),
				column -> column.isVisible() && column != numberColumn);
	}

	@Override
	public Command getCommand() {
		return new HeadlessGraphCollSearchCommand(this, queries);
	}

	@Override
	public ToolType getToolType() {
		return ToolType.GRAPHCOLL;
	}

	@Override
	protected Boolean execute() {
		try {
			try {
				for (var query : queries) {
					// Resets the per-query fraction; the private updateProgress adds the count of
					// finished queries on top of it.
					updateProgress(0.0);
					throwInterruptedExceptionIfCancelled();

					currentQuery = query;
					var queryString = query.queryString();
					var corpus = query.corpus();
					var subcorpus = query.subcorpus();

					// Extents must be computed before the search because getFileExtents is passed
					// to it; the subcorpus token count is also read later for scores and the
					// header.
					subcorpus.computeExtentsAndStatistics(corpus.getIndexDir());
					throwInterruptedExceptionIfCancelled();

					// The table and the graph share one base name, so each TSV pairs with its SVG.
					var filenameWithoutExtension = I18n.getMessage("graphColl.collocatesFilename.start") + " - " + corpus.getDisplayName() + " - "
							+ subcorpus.getInternationalName() + " - " + graphCollConfig.getTokenTag().getCanonicalName() + " - " + queryString;
					currentTableOutputFile = FileUtil.cleanTruncateAndNumber(outputDir, filenameWithoutExtension + ".tsv");
					currentGraphOutputFile = FileUtil.cleanTruncateAndNumber(outputDir, filenameWithoutExtension + ".svg");

					subtaskInProgress = new IndexSearchTask(this, query.queryString(), corpus, subcorpus.getFileExtents());
					// run is synchronous, and the KWIC and row-creation stages run inside its
					// callbacks. When it returns, the query has been saved, has failed, or has
					// been cancelled.
					subtaskInProgress.run();
					subtaskInProgress = null;

					// Clears the per-query state so that nothing from this query leaks into the
					// next one.
					currentSearchStatistics = null;
					collocationRecorder = null;
					currentUnfilteredRows = null;
					currentFilteredAndSortedRows = null;
					currentTableOutputFile = null;
					currentGraphOutputFile = null;
				}
				alertFinished();
				// Returns true unless every query failed. For example, one failure out of three
				// gives true, and three out of three gives false.
				return failedQueries.size() < queries.size();

			} catch (InterruptedException e) {
				// An interrupt that is not caused by cancellation is rethrown and reported by the
				// outer catch as an unexpected error.
				if (!isCancelled()) throw e;
				alertCancelled();
			}

		} catch (Throwable e) {
			Alerter.showErrorAndWait(I18n.getMessageProperty("headlessGraphCollSearch.unexpectedError"), e);
		}
		return false;
	}

	@Override
	public void reportIndexSearchResults(IndexSearchResults indexSearchResults, IndexSearchTask indexSearchTask) {
		assert indexSearchTask == subtaskInProgress;

		currentSearchStatistics = indexSearchResults.searchStatistics;
		collocationRecorder = new CollocationRecorder(currentQuery.corpus(), List.of(graphCollConfig.getTokenTag()));

		// The context width passed is the larger absolute window bound, so a window of -5 to 3
		// requests 5 positions on each side.
		subtaskInProgress = new KwicSearchTask(this, indexSearchTask.corpus.getIndexDir(),
				GraphCollTabView.getAdjustedDocExtents(indexSearchResults, indexSearchTask.corpus),
				indexSearchResults.docToFilePosition, 100,
				Math.max(Math.abs(graphCollConfig.getWindowStart()), Math.abs(graphCollConfig.getWindowEnd())));
		subtaskInProgress.run();
	}

	@Override
	public void notifySearchCancelled(Task<Boolean> searchTask) {}

	@Override
	public void notifySearchFailed(Task<Boolean> searchTask, String errorMessage) {
		assert searchTask == subtaskInProgress;

		// Only failures are recorded here; a cancelled stage is counted neither as a success nor
		// as a failure.
		failedQueries.add(currentQuery);
		// Any stage other than the index search, including row creation, is reported as the text
		// retrieval stage.
		errorLogBuilder.append("\n\n\n").append(I18n.getMessage("headlessSearch.errorLogSummary",
				currentQuery.corpus().getName(), currentQuery.subcorpus().getInternationalName(),
				currentQuery.queryString(), I18n.getMessage(subtaskInProgress instanceof IndexSearchTask
						? "searchStage.indexSearch" : "searchStage.textRetrieval"), errorMessage));
	}

	@Override
	public void reportWindows(List<ContextWindow> contextWindows, KwicSearchTask kwicSearchTask) {
		assert kwicSearchTask == subtaskInProgress;

		collocationRecorder.recordForWindows(contextWindows);
		// Recording windows fills the first half of the query's progress. For example, 200 windows
		// out of 400 hits gives 0.25.
		updateProgress(0.5 * collocationRecorder.getWindowsRecorded() / currentSearchStatistics.hits);
	}

	@Override
	public void notifyKwicSearchCompleted(KwicSearchTask searchTask) {
		assert searchTask == subtaskInProgress;

		// The list must exist before the task runs, because reportRows appends each batch into it.
		currentUnfilteredRows = new ArrayList<>();
		final var createRowsTask = new CreateCollocationRowsTask(this, currentQuery.corpus(), currentQuery.subcorpus(),
				graphCollConfig, collocationRecorder.getCollocationDistributions());
		// Maps the row task's progress from 0..1 onto 0.5..1, which is the second half of the
		// query.
		BindingUtil.addEagerListenerAndFire(createRowsTask.progressProperty(),
				() -> updateProgress(0.5 + createRowsTask.getProgress() * 0.5));

		subtaskInProgress = createRowsTask;
		subtaskInProgress.run();
	}

	@Override
	public void reportRows(CreateCollocationRowsTask task, List<CollocationRow> rows) {
		assert task == subtaskInProgress;
		currentUnfilteredRows.addAll(rows);
	}

	@Override
	public void notifyRowsCreationCompleted(CreateCollocationRowsTask task) {
		assert task == subtaskInProgress;

		var measureCalcConfig = new CollocationMeasureCalculationConfig(currentQuery.subcorpus().getTokenCount(),
				currentSearchStatistics.hits, collocationRecorder.getWindowPositionCount(), graphCollConfig);
		// Scores are computed before filtering and sorting because the measures work on the
		// unfiltered rows in their original order. The scores are keyed by row, so the reordering
		// that follows does not break lookups.
		var collocationScores = computeCollocationScores(measureCalcConfig);

		if (additionalConfig.tableFilter() == null) {
			// With no filter this is the same list object, so the sort below also reorders
			// currentUnfilteredRows.
			currentFilteredAndSortedRows = currentUnfilteredRows;
		} else {
			var tableFilter = additionalConfig.tableFilter();
			tableFilter.setPreComputedMeasureScores(collocationScores);
			tableFilter.setMeasureCalcConfig(measureCalcConfig);
			currentFilteredAndSortedRows = CollectionUtil.filter(currentUnfilteredRows, tableFilter);
		}
		// Sorting is applied only when the config supplies a comparator. The comparator reads cell
		// values, including measure scores, through the same value factories used for the output
		// cells.
		graphCollConfig.getComparator(column -> getColumnValueFactory(column, collocationScores)).ifPresent(currentFilteredAndSortedRows::sort);

		// The graph is saved only if the table was saved. If either step fails, both files are
		// deleted, even though the graph file may not exist yet.
		var success = saveTable(task, collocationScores) && saveGraph(task);
		if (success) {
			updateProgress(1.0);
			successfulQueries.add(currentQuery);

		} else {
			currentTableOutputFile.delete();
			currentGraphOutputFile.delete();
		}
	}

	@Override
	public void notifyRowsCreationCancelled(Task<Boolean> searchTask) {
		notifySearchCancelled(searchTask);
	}

	@Override
	public void notifyRowsCreationFailed(Task<Boolean> searchTask, String errorMessage) {
		notifySearchFailed(searchTask, errorMessage);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// A local copy is used because the worker thread can set subtaskInProgress to null between
		// the check and the call.
		var task = subtaskInProgress;
		if (task != null) {
			task.cancel(mayInterruptIfRunning);
		}
		return super.cancel(mayInterruptIfRunning);
	}

	/**
	 * Batch-calculates each visible measure over all unfiltered rows, giving a vector aligned with
	 * the row indices, then flattens the vectors into a map keyed by row and measure. For example,
	 * 3 rows and 2 measures give 6 entries.
	 */
	private Map<ScoreKey, Double> computeCollocationScores(CollocationMeasureCalculationConfig measureCalcConfig) {
		var measures = CollectionUtil.mapAndFilterOutNull(columns,
				column -> column instanceof CollocationMeasureColumn measureColumn ? measureColumn.measure : null);

		Map<CollocationMeasure, DoubleVector> measureScores = new HashMap<>();
		measures.forEach(measure -> measureScores.put(measure, computeCollocationScores(measure, measureCalcConfig)));

		Map<ScoreKey, Double> collocationScores = new HashMap<>();
		IntStream.range(0, currentUnfilteredRows.size()).forEach(i -> measures.forEach(measure -> {
			var scoreKey = new ScoreKey(currentUnfilteredRows.get(i), measure);
			collocationScores.put(scoreKey, measureScores.get(measure).getElementAsDouble(i));
		}));

		return collocationScores;
	}

	private DoubleVector computeCollocationScores(CollocationMeasure measure, CollocationMeasureCalculationConfig measureCalcConfig) {
		try {
			return measure.batchCalculate(currentUnfilteredRows, measureCalcConfig);

		} catch (ScriptException e) {
			// A script failure in a measure is rethrown unchecked out of the row-creation
			// callback.
			throw new RuntimeException(e);
		}
	}

	private boolean saveTable(CreateCollocationRowsTask task, Map<ScoreKey, Double> collocationScores) {
		try {
			var abbreviatedRelativeFrequencyMultiplier = StatisticsFormatter.abbreviateTokenCount(1_000_000.0);
			// The header is a set of tab-separated key and value lines. The relative frequency is
			// hits per million tokens, so 50 hits in 2,000,000 tokens gives 25.0.
			String headerInfo = "Source" + '\t' + "GraphColl collocates" + "\n" +
					"Headless" + '\t' + "true" + "\n" +
					"Corpus" + '\t' + currentQuery.corpus().getName() + "\n" +
					"Subcorpus" + '\t' + currentQuery.subcorpus().getCanonicalName() + "\n" +
					"Subcorpus grammar tokens" + '\t' + currentQuery.subcorpus().getTokenCount() + "\n" +
					"Subcorpus texts" + '\t' + currentQuery.subcorpus().getFileCount() + "\n" +
					"Unit" + '\t' + graphCollConfig.getTokenTag().getCanonicalName() + "\n" +
					"Collocation window" + '\t' + GraphCollToolView.contextPositionToCanonicalString(graphCollConfig.getWindowStart()) + "-" +
						GraphCollToolView.contextPositionToCanonicalString(graphCollConfig.getWindowEnd()) + "\n" +
					"Query" + '\t' + currentQuery.queryString() + "\n" +
					"Expanded query" + '\t' + currentQuery.subcorpus().getExpandedQueryString(currentQuery.queryString()) + "\n" +
					"Frequency" + '\t' + currentSearchStatistics.hits + "\n" +
					"Relative frequency (per " + abbreviatedRelativeFrequencyMultiplier + ")" + '\t' +
						1_000_000.0 * currentSearchStatistics.hits / currentQuery.subcorpus().getTokenCount() + "\n" +
					"Range" + '\t' + currentSearchStatistics.fileHits + "\n" +
					"Collocates" + '\t' + currentUnfilteredRows.size();

			// The filter lines appear only when a filter is set; the line for table rows is
			// written in every case.
			if (additionalConfig.tableFilter() != null) {
				headerInfo += "\n" +
					"Filter" + '\t' + additionalConfig.filterString() + "\n" +
					"Filtered collocates" + '\t' + currentFilteredAndSortedRows.size();
			}

			headerInfo += "\n" +
					"Table rows" + '\t' + currentFilteredAndSortedRows.size() + "\n" +
					"Sorting" + '\t' + graphCollConfig.getSortingDescription() + "\n" +
					"Decimal separator" + '\t' + StatisticsFormatter.getDecimalSeparator() + "\n" +
					"Grouping separator" + '\t' + StatisticsFormatter.getGroupingSeparator() + "\n";

			// Cells are formatted by the config through the same value factories that sorting
			// uses.
			TsvUtil.writeTableToFile(currentTableOutputFile, headerInfo, columns, currentFilteredAndSortedRows,
					(column, row) -> graphCollConfig.getCellString(getColumnValueFactory(column, collocationScores), row));
			return true;

		} catch (IOException | InterruptedException e) {
			// An interrupt caused by cancellation is not logged as a failure. It still returns
			// false, so the files are deleted.
			if (!(e instanceof InterruptedException) || !isCancelled()) {
				notifySearchFailed(task, I18n.getMessage("headlessGraphCollSearch.errorSavingCollocates",
						currentTableOutputFile.getAbsolutePath(), e.getMessage()));
			}
		}
		return false;
	}

	private boolean saveGraph(CreateCollocationRowsTask task) {
		var table = new GraphCollTable();
		// The graph is produced by a headless filterable over a fresh table, given the already
		// filtered and sorted rows.
		var headlessFilterable = new HeadlessGraphCollFilterable(currentQuery, collocationRecorder.getWindowPositionCount(),
				currentSearchStatistics, graphCollConfig, table, additionalConfig);

		String svgString;
		try (var graphUpdateChannel = new Channel<Boolean>()) {
			// The update listener is registered before the rows are set, both on the FX thread, so
			// the first graph update cannot be missed.
			PlatformUtil.runOnFxThreadAndWaitInterruptibly(() -> {
				headlessFilterable.setOnGraphUpdate(() -> graphUpdateChannel.put(true));
				headlessFilterable.setUnfilteredRows(currentFilteredAndSortedRows);
			});
			// Blocks this worker thread until the FX thread signals that the graph has been drawn.
			graphUpdateChannel.takeInterruptibly(); // We only await the first graph update
			svgString = headlessFilterable.getSvgStringAndRemoveGraph();

		} catch (InterruptedException e) {
			if (!isCancelled()) {
				notifySearchFailed(task, I18n.getMessage("headlessGraphCollSearch.graphInterruption", e.getMessage()));
			}
			// On cancellation this returns false without recording a failure, so the caller
			// deletes the files and the query counts as neither success nor failure.
			return false;
		}

		try {
			FileUtil.createSvgFileFromEmbeddedSvg(currentGraphOutputFile, svgString);
			return true;

		} catch (IOException e) {
			notifySearchFailed(task, I18n.getMessage("headlessGraphCollSearch.errorSavingGraph",
					currentGraphOutputFile.getAbsolutePath(), e.getMessage()));
			return false;
		}
	}

	/**
	 * Overall progress is the number of finished queries plus the current fraction, out of the
	 * total. For example, with 2 of 4 queries done and the current one at 0.5, the value is 2.5 of
	 * 4.
	 */
	private void updateProgress(double progressThroughCurrentQuery) {
		assert 0 <= progressThroughCurrentQuery && progressThroughCurrentQuery <= 1;
		updateProgress(successfulQueries.size() + failedQueries.size() + progressThroughCurrentQuery, queries.size());
	}

	/**
	 * Picks the message from the counts of successes and failures. When any query failed, a
	 * summary label is put above the error log.
	 */
	private void alertCancelled() {
		var errorLogContainer = getErrorLogContainer();
		if (failedQueries.isEmpty()) {
			if (queries.size() == 1) {
				Alerter.show(Alert.AlertType.INFORMATION, I18n.getMessageProperty("headlessSearch.searchCancelled"),
						I18n.getMessageProperty("headlessGraphCollSearch.searchCancelled"));
			} else if (successfulQueries.isEmpty()) {
				Alerter.show(Alert.AlertType.INFORMATION, I18n.getMessageProperty("headlessSearch.searchesCancelled"),
						I18n.getMessageProperty("headlessGraphCollSearch.searchesCancelled"));
			} else {
				Alerter.show(Alert.AlertType.INFORMATION, I18n.getMessageProperty("headlessSearch.searchesCancelled"),
						I18n.getMessageProperty("headlessGraphCollSearch.cancelledWithCompletions", successfulQueries.size()));
			}

		} else {
			if (successfulQueries.isEmpty()) { // && failures > 0
				errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty(
						"headlessGraphCollSearch.cancelledWithFailures", failedQueries.size())));
			} else { // completions > 0 && failures > 0
				errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty(
						"headlessGraphCollSearch.cancelledWithCompletionsAndFailures", successfulQueries.size(), failedQueries.size())));
			}
			Alerter.show(Alert.AlertType.INFORMATION, I18n.getMessageProperty("headlessSearch.searchesCancelled"), errorLogContainer);
		}
	}

	private void alertFinished() {
		var errorLogContainer = getErrorLogContainer();
		// Only the branches that report failures display the error log container.
		if (failedQueries.isEmpty()) { // Completions only, no failures
			if (queries.size() == 1) {
				Alerter.show(Alert.AlertType.INFORMATION, I18n.getMessageProperty("headlessSearch.searchCompleted"),
						I18n.getMessageProperty("headlessGraphCollSearch.searchCompleted"));
			} else {
				Alerter.show(Alert.AlertType.INFORMATION, I18n.getMessageProperty("headlessSearch.searchesCompleted"),
						I18n.getMessageProperty("headlessGraphCollSearch.searchesCompleted"));
			}

		} else if (failedQueries.size() == queries.size()) { // && completions == 0
			if (queries.size() == 1) {
				errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty("headlessGraphCollSearch.searchFailed")));
			} else {
				errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty("headlessGraphCollSearch.searchesFailed")));
			}
			Alerter.show(Alert.AlertType.ERROR, I18n.getMessageProperty("headlessSearch.searchesFailed"), errorLogContainer);

		} else { // completions > 0 && failures > 0
			errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty(
					"headlessGraphCollSearch.completedWithFailures", failedQueries.size(), queries.size())));
			Alerter.show(Alert.AlertType.WARNING, I18n.getMessageProperty("headlessSearch.searchesCompleted"), errorLogContainer);
		}
	}

	/**
	 * Lists the failed query strings, followed by the accumulated per-failure details.
	 */
	private VBox getErrorLogContainer() {
		var queryStrings = failedQueries.stream().map(AugmentedQuery::queryString).collect(Collectors.joining("\n"));
		var errorLog = I18n.getMessage("headlessGraphCollSearch.failures", failedQueries.size(), queries.size())
				+ '\n' + queryStrings + "\n\n" + I18n.getMessage("moreInfoBelow") + errorLogBuilder;
		return new SavableTextArea(errorLog);
	}

	/**
	 * Dispatches on column name. Every column not matching the four names is cast to a measure
	 * column, and its value is looked up in the score map. The unchecked casts rely on each
	 * column's declared type matching its row field.
	 */
	@SuppressWarnings("unchecked")
	private <U> Function<CollocationRow, U> getColumnValueFactory(TableColumn<CollocationRow, U> column,
			Map<ScoreKey, Double> collocationScores) {
		var columnName = TableViewUtil.getColumnName(column);
		if (columnName.equals(collocateColumnName)) {
			return row -> (U) row.collocate;
		} else if (columnName.equals(distributionColumnName)) {
			return row -> (U) row.distribution;
		} else if (columnName.equals(collocationFrequencyColumnName)) {
			return row -> (U) (Integer) row.collocationFrequency;
		} else if (columnName.equals(subcorpusFrequencyColumnName)) {
			return row -> (U) (Integer) row.subcorpusFrequency;
		} else {
			final var measure = ((CollocationMeasureColumn) column).measure;
			return row -> (U) collocationScores.get(new ScoreKey(row, measure));
		}
	}
}
