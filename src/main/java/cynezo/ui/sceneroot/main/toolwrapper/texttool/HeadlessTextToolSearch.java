/*
 * Runs a list of text tool queries without the table view, counting for every text of the
 * configured subcorpus how many hits each query has, then writes the rows to a TSV file and shows
 * a summary alert. execute builds the rows and, for each query, prepares the query's subcorpus and
 * runs an IndexSearchTask whose outcome comes back through reportIndexSearchResults or
 * notifySearchFailed. Those callbacks rely on currentQuery and searchTaskInProgress, which execute
 * sets just before each run. The success and failure lists drive the progress fraction, the file
 * header, the output columns and which alert is shown. cancel forwards to the inner task so a
 * running search stops too.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.layout.VBox;

import cynezo.command.Command;
import cynezo.corpus.textlist.TextListFileManager;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.SearchStatistics;
import cynezo.ui.node.SavableTextArea;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.HeadlessSearch;
import cynezo.ui.sceneroot.main.toolwrapper.IndexSearchReceiver;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.IndexSearchTask;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;
import cynezo.util.file.TsvUtil;

/**
 * The search task launched when executing headless text tool searches.
 */
public class HeadlessTextToolSearch extends HeadlessSearch implements IndexSearchReceiver {

	// saved variables for creating search command
	private final List<AugmentedQuery> queries;
	private final TextToolConfig textToolConfig;
	/**
	 * Directory where writeResultsFile creates the TSV file; a conflicting name is numbered rather
	 * than overwritten.
	 */
	private final File outputDir;

	// variables used during execution
	private List<TextRow> textRows;
	/**
	 * Collects one summary block per failed query, each preceded by blank lines, and is appended
	 * to the error dialog text by getErrorLogContainer.
	 */
	private final StringBuilder errorLogBuilder = new StringBuilder();
	/**
	 * Every success appends one frequency to each TextRow, so index i here matches frequency index
	 * i in the rows and query number i in the output columns; failed queries take no index.
	 */
	private final List<AugmentedQuery> successfulQueries = new ArrayList<>();
	private final List<AugmentedQuery> failedQueries = new ArrayList<>();
	/**
	 * Parallel to successfulQueries, one statistics entry per success in the same order, used for
	 * the header's frequency, relative frequency and range lines.
	 */
	private final List<SearchStatistics> successfulQueryStatistics = new ArrayList<>();
	/**
	 * The query the callbacks attribute hits or errors to; it must be assigned before the task for
	 * that query runs.
	 */
	private AugmentedQuery currentQuery;
	/**
	 * Non-null only while an inner search runs, so cancel can reach it; it is cleared once run
	 * returns.
	 */
	private Task<Boolean> searchTaskInProgress;

	/**
	 * Constructs a new {@link HeadlessTextToolSearch} with the specified arguments.
	 *
	 * @param queries        the list of queries to search
	 * @param textToolConfig the text tool configuration to use
	 * @param outputDir      the output directory to use
	 */
	public HeadlessTextToolSearch(List<AugmentedQuery> queries, TextToolConfig textToolConfig, File outputDir) {
		this.queries = queries;
		this.textToolConfig = textToolConfig;
		this.outputDir = outputDir;
	}

	@Override
	public Command getCommand() {
		// The command runs this same search object; the queries are passed only for its activity
		// description.
		return new HeadlessTextToolSearchCommand(this, queries);
	}

	@Override
	public ToolType getToolType() {
		return ToolType.TEXT;
	}

	@Override
	protected Boolean execute() throws Exception {
		try {
			updateProgress(0);

			// The rows come from the config's corpus and subcorpus, not from each query's own
			// ones; TextRow::new is given only a datum, so each row starts with an empty frequency
			// list.
			var textListManager = new TextListFileManager(textToolConfig.getCorpus(), textToolConfig.getSubcorpus());
			textRows = CollectionUtil.map(textListManager.getTextListAndAttributeNames().getKey(), TextRow::new);

			for (var query : queries) {
				// Resets the fraction for the new query; the finished-query count already carries
				// overall progress.
				updateProgress(0);
				throwInterruptedExceptionIfCancelled();

				currentQuery = query;
				var corpus = query.corpus();
				var subcorpus = query.subcorpus();

				// prepare for search
				subcorpus.computeExtentsAndStatistics(corpus.getIndexDir());
				// Extent computation can be slow, so cancellation is checked again before the
				// search starts.
				throwInterruptedExceptionIfCancelled();

				// perform search; results are passed back through this receiver
				var task = new IndexSearchTask(this, query.queryString(), corpus, subcorpus.getFileExtents());
				// Published before run so a concurrent cancel can forward to it, and reset to null
				// afterwards so a later cancel does not target a finished task.
				searchTaskInProgress = task;
				task.run();
				searchTaskInProgress = null;
			}

			// sort rows according to the configured table sorting
			textToolConfig.getComparator().ifPresent(textRows::sort);
			// The file is written even when some queries failed; only successful queries get
			// columns and header values.
			writeResultsFile();
			alertFinished();

			// return true if no queries or at least some queries were successful
			return queries.isEmpty() || failedQueries.size() < queries.size();
		}
		catch (InterruptedException e) {
			// An interruption caused by cancellation ends quietly with a cancel alert and false;
			// any other interruption is rethrown to the caller.
			if (isCancelled()) {
				alertCancelled();
				return false;
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * Adds the per-text frequencies of the current query's hits to the text rows.
	 */
	@Override
	public void reportIndexSearchResults(IndexSearchResults indexSearchResults, IndexSearchTask search) throws InterruptedException {
		// Results must belong to the task execute is currently running.
		assert search == searchTaskInProgress;

		// get fileIdToFrequency mapping
		var fileIdToFrequency = new HashMap<Integer, Integer>();
		// Each extent counts as one hit in its file; for example, item ids 4, 4 and 9 give the map
		// {4=2, 9=1}.
		var extents = indexSearchResults.fileExtents;
		for (var i = 0; i < extents.size(); i++) {
			throwInterruptedExceptionIfCancelled();
			var extent = extents.get(i);
			// Progress within this query follows the position in the extent list, so the bar moves
			// from finished/total towards (finished+1)/total.
			updateProgress((double) i / extents.size());
			fileIdToFrequency.put(extent.getItemId(), fileIdToFrequency.getOrDefault(extent.getItemId(), 0) + 1);
		}

		// update table
		for (var textRow : textRows) {
			// Every row receives exactly one new value, zero when its text had no hits, so all
			// rows keep frequency lists of equal length.
			textRow.addFrequency(fileIdToFrequency.getOrDefault(textRow.getFileId(), 0));
		}

		// update success/failure tracking lists
		updateProgress(1);
		// Adding to this list is what advances the finished count used by updateProgress.
		successfulQueries.add(currentQuery);
		successfulQueryStatistics.add(indexSearchResults.searchStatistics);
	}

	@Override
	public void notifySearchCancelled(Task<Boolean> searchTask) {
		// do nothing
	}

	@Override
	public void notifySearchFailed(Task<Boolean> searchTask, String errorMessage) {
		assert searchTask == searchTaskInProgress;

		// A failure appends no frequency to the rows, which keeps row indices aligned with
		// successfulQueries; the log block names the corpus, subcorpus, query, search stage and
		// error message.
		failedQueries.add(currentQuery);

		// record error in error log
		errorLogBuilder.append("\n\n\n").append(I18n.getMessage(
			"headlessSearch.errorLogSummary",
			currentQuery.corpus().getName(),
			currentQuery.subcorpus().getInternationalName(),
			currentQuery.queryString(),
			I18n.getMessage(searchTaskInProgress instanceof IndexSearchTask ? "searchStage.indexSearch" : "searchStage.textRetrieval"),
			errorMessage
		));
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Read once into a local because execute may set the field to null between the check and
		// the call.
		var task = searchTaskInProgress;
		if (task != null) {
			task.cancel(mayInterruptIfRunning);
		}
		// Cancelling the outer task makes isCancelled true, which execute's catch block uses to
		// choose the cancel path.
		return super.cancel(mayInterruptIfRunning);
	}

	private void updateProgress(double progressThroughCurrentQuery) {
		assert 0 <= progressThroughCurrentQuery && progressThroughCurrentQuery <= 1;
		// Overall progress is finished queries plus the current fraction, out of the query count;
		// with 4 queries, 1 succeeded, 1 failed and the current one halfway, it reports 2.5 of 4.
		updateProgress(successfulQueries.size() + failedQueries.size() + progressThroughCurrentQuery, queries.size());
	}

	private void writeResultsFile() throws IOException, InterruptedException {
		// The file describes the config's corpus and subcorpus, matching the rows built in
		// execute.
		var corpus = textToolConfig.getCorpus();
		var subcorpus = textToolConfig.getSubcorpus();

		// create descriptive output filename
		var querySummary = queries.isEmpty() ? "" : (
			" (" + (
				queries.size() == 1
					? queries.get(0).queryString()
					: I18n.getMessage("headlessSearch.numberOfQueries", queries.size())
			) + ")"
		);
		// A single query puts its query string in parentheses, several put a localized count, and
		// no queries leaves the summary out.
		var filename = I18n.getMessage("textTool.texts") + " " + querySummary
			+ " - " + corpus.getDisplayName()
			+ " - " + subcorpus.getInternationalName() + ".tsv";

		// clean and truncate the filename; number if there's a conflict
		var outputFile = FileUtil.cleanTruncateAndNumber(outputDir, filename);

		// write results to file
		var successfulQueryStrings = CollectionUtil.map(successfulQueries, AugmentedQuery::queryString);
		try {
			// Relative frequencies in the header are hits scaled per million subcorpus tokens; for
			// example, 50 hits in 2,000,000 tokens gives 25.0.
			var relativeFrequencyMultiplier = 1E06;
			var abbreviatedRelativeFrequencyMultiplier = StatisticsFormatter.abbreviateTokenCount(relativeFrequencyMultiplier);
			var headerInfo = "Source\tText list\n"
				+ "Headless\ttrue\n"
				+ "Corpus\t" + corpus.getName() + "\n"
				+ "Subcorpus\t" + subcorpus.getCanonicalName() + "\n"
				+ "Subcorpus grammar tokens\t" + subcorpus.getTokenCount() + "\n"
				+ "Subcorpus texts\t" + subcorpus.getFileCount() + "\n"
				+ "Queries\t" + String.join("\t", successfulQueryStrings) + "\n"
				+ "Expanded queries\t" + successfulQueryStrings.stream().map(subcorpus::getExpandedQueryString).collect(Collectors.joining("\t")) + "\n"
				+ "Frequencies\t" + successfulQueryStatistics.stream().map(s -> String.valueOf(s.hits)).collect(Collectors.joining("\t")) + "\n"
				+ "Relative frequencies (per " + abbreviatedRelativeFrequencyMultiplier + ")\t" + successfulQueryStatistics.stream().map(s -> String.valueOf(relativeFrequencyMultiplier * s.hits / subcorpus.getTokenCount())).collect(Collectors.joining("\t")) + "\n"
				+ "Ranges\t" + successfulQueryStatistics.stream().map(s -> String.valueOf(s.fileHits)).collect(Collectors.joining("\t")) + "\n"
				+ "Table rows\t" + textRows.size() + "\n"
				+ "Sorting\t" + textToolConfig.getSortingDescription() + "\n"
				+ "Decimal separator\t" + StatisticsFormatter.getDecimalSeparator() + "\n"
				+ "Grouping separator\t" + StatisticsFormatter.getGroupingSeparator() + "\n";
			// Frequency and relative frequency columns are expanded into one column per successful
			// query, and each cell is formatted through the config.
			TsvUtil.writeTableToFile(outputFile, headerInfo, textToolConfig.getVisibleColumnsForQueries(successfulQueryStrings), textRows, textToolConfig::getCellString);
		}
		catch (IOException | InterruptedException e) {
			// delete the file if a failure occurred
			outputFile.delete();
			// No error dialog when the interruption came from cancellation, since execute then
			// shows the cancel alert; the exception is rethrown either way so execute sees it.
			if (!(e instanceof InterruptedException && isCancelled())) {
				Alerter.showErrorAndWait(I18n.getMessageProperty("headlessTextSearch.error"), e);
			}
			throw e;
		}
	}

	private void alertCancelled() {
		// The log container is built up front, though only the branches with failures show it;
		// summary labels are inserted at index 0 so they sit above the log.
		var errorLogContainer = getErrorLogContainer();

		if (failedQueries.isEmpty()) {
			// only cancelled
			if (queries.size() <= 1) {
				Alerter.show(
					Alert.AlertType.INFORMATION,
					I18n.getMessageProperty("headlessSearch.searchCancelled"),
					I18n.getMessageProperty("headlessTextSearch.searchCancelled")
				);
			}
			else {
				Alerter.show(
					Alert.AlertType.INFORMATION,
					I18n.getMessageProperty("headlessSearch.searchesCancelled"),
					I18n.getMessageProperty("headlessTextSearch.searchesCancelled")
				);
			}
		}
		else {
			// cancelled with completions and/or failures
			if (successfulQueries.isEmpty()) {
				// cancelled with only failures
				errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty(
					"headlessTextSearch.cancelledWithFailures", failedQueries.size()
				)));
			}
			else {
				// cancelled with successes and failures
				errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty(
					"headlessTextSearch.cancelledWithCompletionsAndFailures", successfulQueries.size(), failedQueries.size()
				)));
			}
			Alerter.show(
				Alert.AlertType.INFORMATION,
				I18n.getMessageProperty("headlessSearch.searchesCancelled"),
				errorLogContainer
			);
		}
	}

	private void alertFinished() {
		// Three outcomes: no failures gives an information alert, all failed gives an error, and a
		// mix gives a warning with failed and total counts; an empty query list counts as no
		// failures.
		var errorLogContainer = getErrorLogContainer();

		// show finishing alert (no exception occurred and the task wasn't cancelled)
		if (failedQueries.isEmpty()) {
			// all succeeded
			if (queries.size() <= 1) {
				Alerter.show(
					Alert.AlertType.INFORMATION,
					I18n.getMessageProperty("headlessSearch.searchCompleted"),
					I18n.getMessageProperty("headlessTextSearch.searchCompleted")
				);
			}
			else {
				Alerter.show(
					Alert.AlertType.INFORMATION,
					I18n.getMessageProperty("headlessSearch.searchesCompleted"),
					I18n.getMessageProperty("headlessTextSearch.searchesCompleted")
				);
			}
		}
		else if (failedQueries.size() == queries.size()) {
			// all failed
			if (queries.size() == 1) {
				// Singular wording for a lone query, plural otherwise.
				errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty("headlessTextSearch.searchFailed")));
			}
			else {
				errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty("headlessTextSearch.searchesFailed")));
			}
			Alerter.show(
				Alert.AlertType.ERROR,
				I18n.getMessageProperty("headlessSearch.searchesFailed"),
				errorLogContainer
			);
		}
		else {
			// succeeded with failures
			errorLogContainer.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty(
				"headlessTextSearch.completedWithFailures", failedQueries.size(), queries.size()
			)));
			Alerter.show(
				Alert.AlertType.WARNING,
				I18n.getMessageProperty("headlessSearch.searchesCompleted"),
				errorLogContainer
			);
		}
	}

	private VBox getErrorLogContainer() {
		// get failed queries for display
		var failedQueriesAsString = failedQueries.stream().map(AugmentedQuery::queryString).collect(Collectors.joining("\n"));
		// The dialog text lists the failure count out of the total, each failed query string on
		// its own line, a pointer to the details, then the accumulated error log.
		var errors = I18n.getMessage("headlessTextSearch.failures", failedQueries.size(), queries.size())
			+ "\n" + failedQueriesAsString + "\n\n" + I18n.getMessage("moreInfoBelow") + errorLogBuilder;
		return new SavableTextArea(errors);
	}
}
