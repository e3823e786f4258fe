/*
 * Runs a words-tool search without the interactive table and writes the result as a TSV file into
 * outputDir. execute prepares the subcorpus and runs a term-list loading task on the current
 * thread. It then keeps every loaded term when there are no queries, or only the terms matched by
 * at least one query, and optionally sorts them before writing a header block and the table rows.
 * The loading task is held in a field while it runs so that cancel can pass cancellation on to it.
 * Outcomes are reported through alerts, and execute returns true only after the file is written.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.util.Pair;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.termlist.LoadTermListTask;
import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermListFileManager;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.HeadlessSearch;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.file.FileUtil;
import cynezo.util.file.TsvUtil;

public class HeadlessWordsToolSearch extends HeadlessSearch {
	private final List<AugmentedQuery> queries;
	private final WordsToolConfig wordsToolConfig;
	private final File outputDir;

	/**
	 * Non-null only while the term list is loading; cancel reads it so that it can stop the
	 * loading task too.
	 */
	private LoadTermListTask loadingTaskInProgress;

	public HeadlessWordsToolSearch(List<AugmentedQuery> queries, WordsToolConfig wordsToolConfig, File outputDir) {
		this.queries = queries;
		this.wordsToolConfig = wordsToolConfig;
		this.outputDir = outputDir;
	}

	@Override
	public Command getCommand() {
		return new HeadlessWordsToolSearchCommand(this, queries);
	}

	@Override
	public ToolType getToolType() {
		return ToolType.WORDS;
	}

	@Override
	protected Boolean execute() throws Exception {
		try {
			throwInterruptedExceptionIfCancelled();
			updateProgress(0, 1);

			Corpus corpus = wordsToolConfig.getCorpus();
			Subcorpus subcorpus = wordsToolConfig.getSubcorpus();

			subcorpus.computeExtentsAndStatistics(corpus.getIndexDir());

			loadingTaskInProgress =
					new TermListFileManager(corpus, subcorpus, wordsToolConfig.getHopscotch())
					.getTermListLoadingTask(wordsToolConfig.getTokenTag());
			// Progress from the loading task is passed straight through as this task's progress,
			// with 1.0 as the total.
			loadingTaskInProgress.progressProperty().addListener((observable, oldProgress, newProgress) -> updateProgress(newProgress.doubleValue(), 1.0));
			throwInterruptedExceptionIfCancelled();
			loadingTaskInProgress.run();
			throwInterruptedExceptionIfCancelled();

			Pair<Boolean, List<TermDatum>> wasCompletedAndTermList = loadingTaskInProgress.getResultSoFar().get();
			// Cleared once the result is taken, so a later cancel no longer reaches the finished
			// loading task.
			loadingTaskInProgress = null;
			// A false key means loading stopped early; an error alert is shown and execute falls
			// through to return false.
			if (wasCompletedAndTermList.getKey()) {
				List<TermDatum> termList = wasCompletedAndTermList.getValue();

				if (queries.isEmpty()) {
					sortAndWriteResultsToFile(termList);
				} else {
					List<TermDatum> matchingTerms = new ArrayList<>();
					List<List<String>> queryRegexes = CollectionUtil.map(
							queries,
							q -> WordsToolView.queryStringToRegexes(q.queryString()));

					for (TermDatum termDatum : termList) {
						// Queries are tried in order and the inner loop stops at the first match,
						// so matchingTerms keeps the term list's order with no duplicates. The
						// cancellation check runs for every term and query pair.
						for (List<String> regexes : queryRegexes) {
							throwInterruptedExceptionIfCancelled();
							if (WordsToolView.regexesMatchWithinTerm(regexes, termDatum, wordsToolConfig.getHopscotch())) {
								matchingTerms.add(termDatum);
								// A term matched by several queries is listed once
								break;
							}
						}
					}
					sortAndWriteResultsToFile(matchingTerms);
				}

				alertFinished();
				return true;
			} else {
				Alerter.showAndWait(
						Alert.AlertType.ERROR,
						I18n.getMessageProperty("headlessWordsSearch.loadingInterrupted"));
			}
		} catch (InterruptedException e) {
			// An interruption caused by cancel shows the cancelled alert and returns false; any
			// other interruption is rethrown to the caller.
			if (isCancelled()) {
				alertCancelled();
			} else {
				throw e;
			}
		}
		return false;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The field is read once into a local because execute may set it to null between the check
		// and the call.
		LoadTermListTask task = loadingTaskInProgress;
		if (task != null) {
			task.cancel(mayInterruptIfRunning);
		}
		return super.cancel(mayInterruptIfRunning);
	}

	private void sortAndWriteResultsToFile(List<TermDatum> terms) throws IOException, InterruptedException {
		// Sorts the given list in place when a comparator is configured; otherwise rows keep their
		// incoming order.
		wordsToolConfig.getComparator().ifPresent(terms::sort);
		writeResultsFile(terms);
	}

	private void writeResultsFile(List<TermDatum> terms) throws IOException, InterruptedException {
		// File name
		String querySummary =
				queries.isEmpty()
						? ""
						: " ("
								+ (queries.size() == 1
										? queries.get(0).queryString()
										: I18n.getMessage("headlessSearch.numberOfQueries", queries.size()))
								+ ")";

		// Example: with the single query "dog" the name is the Hopscotch name followed by "
		// (dog)", then the corpus display name, subcorpus name and token tag joined by " - ",
		// ending in ".tsv". With several queries the count message replaces the query text.
		String filename =
				wordsToolConfig.getHopscotch().name()
				+ querySummary
				+ " - "
				+ wordsToolConfig.getCorpus().getDisplayName()
				+ " - "
				+ wordsToolConfig.getSubcorpus().getInternationalName()
				+ " - "
				+ wordsToolConfig.getTokenTag().getCanonicalName()
				+ ".tsv";
		File outputFile = FileUtil.cleanTruncateAndNumber(outputDir, filename);

		// File contents
		try {
			TermListFileManager termListFileManager =
					new TermListFileManager(
							wordsToolConfig.getCorpus(), wordsToolConfig.getSubcorpus(), wordsToolConfig.getHopscotch());

			// Header rows are a key, a tab and a value; the Queries row has one tab-separated cell
			// per query and is empty when there are none.
			String headerInfo =
					"Source\tTerm list\n"
					+ "Headless\ttrue\n"
					+ "Corpus\t"
					+ wordsToolConfig.getCorpus().getName()
					+ "\n"
					+ "Subcorpus\t"
					+ wordsToolConfig.getSubcorpus().getCanonicalName()
					+ "\n"
					+ "Subcorpus grammar tokens\t"
					+ wordsToolConfig.getSubcorpus().getTokenCount()
					+ "\n"
					+ "Subcorpus texts\t"
					+ wordsToolConfig.getSubcorpus().getFileCount()
					+ "\n"
					+ "Unit\t"
					+ wordsToolConfig.getTokenTag().getCanonicalName()
					+ "\n"
					+ "N-gram/Skip-gram\t"
					+ wordsToolConfig.getHopscotch().name()
					+ "\n"
					+ "Terms\t"
					+ termListFileManager.getFullTermCount(wordsToolConfig.getTokenTag())
					+ "\n"
					+ "Terms loaded\t"
					+ termListFileManager.getActualTermCount(wordsToolConfig.getTokenTag())
					+ "\n"
					+ "Queries\t"
					+ queries.stream()
					.map(AugmentedQuery::queryString)
					.collect(Collectors.joining("\t"))
					+ "\n"
					+ "Table rows\t"
					+ terms.size()
					+ "\n"
					+ "Sorting\t"
					+
					wordsToolConfig.getSortingDescription()
					+ "\n"
					+ "Decimal separator\t"
					+
					StatisticsFormatter.getDecimalSeparator()
					+ "\n"
					+ "Grouping separator\t"
					+
					StatisticsFormatter.getGroupingSeparator()
					+ "\n";

			TsvUtil.writeTableToFile(
					outputFile,
					headerInfo,
					wordsToolConfig.visibleColumns(),
					terms,
					wordsToolConfig::getCellString);
		} catch (IOException | InterruptedException e) {
			// Any partial output file is deleted on failure. The error alert is skipped only for
			// an interruption during cancellation, and the exception is rethrown in both cases.
			outputFile.delete();
			if (!(e instanceof InterruptedException) || !isCancelled()) {
				Alerter.showErrorAndWait(
						I18n.getMessageProperty("headlessWordsSearch.error"),
						e);
			}
			throw e;
		}
	}

	private void alertCancelled() {
		Alerter.show(
				Alert.AlertType.INFORMATION,
				I18n.getMessageProperty("headlessWordsSearch.cancelled.heading"),
				I18n.getMessageProperty("headlessWordsSearch.cancelled.body"));
	}

	private void alertFinished() {
		Alerter.show(
				Alert.AlertType.INFORMATION,
				I18n.getMessageProperty("headlessWordsSearch.completed.heading"),
				I18n.getMessageProperty("headlessWordsSearch.completed.body"));
	}
}
