/*
 * Runs a list of KWIC queries without showing results, writing one TSV concordance per query into
 * an output directory. For each query, execute computes the subcorpus extents and runs an
 * IndexSearchTask, which calls back reportIndexSearchResults; that runs a KwicSearchTask whose
 * callbacks collect the context windows and, on completion, write the file. The callbacks rely on
 * the per-query fields (current query, statistics and windows) being those of the query in
 * progress. A failing query is recorded and logged instead of stopping the loop, and a closing
 * alert sums up the failures.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.SearchStatistics;
import cynezo.ui.node.SavableTextArea;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.HeadlessSearch;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;
import cynezo.util.file.TsvUtil;

/**
 * The search task launched when executing headless KWIC searches: writes the concordance of each query to a file.
 */
public class HeadlessKwicSearch extends HeadlessSearch implements KwicSearchReceiver {

    private static final int MAX_QUERY_MATCH_LENGTH = 100;

    private final List<AugmentedQuery> queries;
    private final KwicConfig kwicConfig;
    private final File outputDir;

    /**
     * Gathers one localized error summary per failed query, separated by blank lines; alert
     * appends it below the list of failed queries.
     */
    private final StringBuilder errorLogBuilder = new StringBuilder();
    private final List<AugmentedQuery> failedQueries = new ArrayList<>();
    /**
     * Together with failedQueries.size(), counts the finished queries for the progress value.
     */
    private int completedQueryCount;
    private AugmentedQuery currentQuery;
    /**
     * The index or KWIC subtask now running, kept so that cancel can pass cancellation on to it.
     */
    private Task<Boolean> subtaskInProgress;
    private SearchStatistics currentSearchStatistics;
    private List<ContextWindow> currentWindows;

    public HeadlessKwicSearch(List<AugmentedQuery> queries, KwicConfig kwicConfig, File outputDir) {
        this.queries = queries;
        this.kwicConfig = kwicConfig;
        this.outputDir = outputDir;
    }

    @Override
    public Command getCommand() {
        return new Command() {
            @Override
            public void execute() throws HandledException {
                // A null or false result becomes a HandledException, so a cancelled run or one
                // where every query failed counts as a failed command.
                Boolean success = runAndGetResult();
                if (success == null || !success) {
                    throw new HandledException(I18n.getMessage("task.didNotComplete"));
                }
            }

            @Override
            public String getActivityDescription() {
                return queries.size() == 1
                        ? I18n.getMessage("activity.searchedKwic.headlessly.singular", queries.get(0).queryString())
                        : I18n.getMessage("activity.searchedKwic.headlessly.plural", queries.size());
            }
        };
    }

    @Override
    public ToolType getToolType() {
        return ToolType.KWIC;
    }

    @Override
    protected Boolean execute() throws Exception {
        try {
            for (AugmentedQuery query : queries) {
                // E.g. with 4 queries, 1 done and 1 failed, the third query starts at progress 2
                // of 4.
                updateProgress(completedQueryCount + failedQueries.size(), queries.size());
                throwInterruptedExceptionIfCancelled();
                currentQuery = query;
                // The extents must exist before the search, since the task is given the file
                // extents and the results header reads the token and file counts.
                query.subcorpus().computeExtentsAndStatistics(query.corpus().getIndexDir());
                throwInterruptedExceptionIfCancelled();

                // the concordance is written when the windows are all in (see notifyKwicSearchCompleted)
                subtaskInProgress = new IndexSearchTask(this, query.queryString(), query.corpus(), query.subcorpus().getFileExtents());
                subtaskInProgress.run();
                // By now this may hold the KwicSearchTask set in reportIndexSearchResults;
                // clearing it leaves cancel with no subtask between queries.
                subtaskInProgress = null;
                throwInterruptedExceptionIfCancelled();
            }
            alert(queries.size() <= 1 ? "headlessSearch.searchCompleted" : "headlessSearch.searchesCompleted", "headlessKwicSearch.searchCompleted");
            // True unless every query failed, and true for an empty list; e.g. 3 queries with 2
            // failures gives true, with 3 failures false.
            return queries.isEmpty() || failedQueries.size() < queries.size();
        } catch (InterruptedException e) {
            // An interruption that is not a cancellation of this task is rethrown; a cancellation
            // ends with a cancelled alert and false.
            if (!isCancelled()) {
                throw e;
            }
            alert(queries.size() <= 1 ? "headlessSearch.searchCancelled" : "headlessSearch.searchesCancelled", "headlessKwicSearch.searchCancelled");
            return false;
        }
    }

    @Override
    public void reportIndexSearchResults(IndexSearchResults indexSearchResults, IndexSearchTask indexSearchTask) {
        // The statistics feed the progress and the file header, and the window list is reset so
        // each query's file holds only its own windows.
        currentSearchStatistics = indexSearchResults.searchStatistics;
        currentWindows = new ArrayList<>();
        // Replacing the field lets cancel reach the KWIC stage of this query.
        subtaskInProgress = new KwicSearchTask(this, indexSearchTask.corpus.getIndexDir(), indexSearchResults.docExtents,
                indexSearchResults.docToFilePosition, MAX_QUERY_MATCH_LENGTH, kwicConfig.getContextRadius());
        subtaskInProgress.run();
    }

    @Override
    public void reportWindows(List<ContextWindow> contextWindows, KwicSearchTask kwicSearchTask) {
        currentWindows.addAll(contextWindows);
        // Adds the share of this query's hits already retrieved, e.g. 1 query finished and 250 of
        // 1000 hits in gives 1.25 of queries.size().
        updateProgress(completedQueryCount + failedQueries.size() + (double) currentWindows.size() / currentSearchStatistics.hits, queries.size());
    }

    @Override
    public void notifyKwicSearchCompleted(KwicSearchTask kwicSearchTask) {
        try {
            // A failure to write the file counts as a failure of this query alone, not of the
            // whole run.
            writeResultsFile();
            completedQueryCount++;
        } catch (IOException | InterruptedException e) {
            notifySearchFailed(kwicSearchTask, e.getMessage());
        }
    }

    @Override
    public void notifySearchCancelled(Task<Boolean> searchTask) {
        // the cancellation is noticed by execute()
    }

    @Override
    public void notifySearchFailed(Task<Boolean> searchTask, String errorMessage) {
        // The stage is logged as index search when the failing task is an IndexSearchTask and as
        // text retrieval otherwise.
        failedQueries.add(currentQuery);
        errorLogBuilder.append("\n\n\n").append(I18n.getMessage("headlessSearch.errorLogSummary",
                currentQuery.corpus().getName(), currentQuery.subcorpus().getInternationalName(), currentQuery.queryString(),
                I18n.getMessage(searchTask instanceof IndexSearchTask ? "searchStage.indexSearch" : "searchStage.textRetrieval"), errorMessage));
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Read once into a local because execute and the callbacks reassign the field between the
        // null check and the call.
        Task<Boolean> task = subtaskInProgress;
        if (task != null) {
            task.cancel(mayInterruptIfRunning);
        }
        return super.cancel(mayInterruptIfRunning);
    }

    private void writeResultsFile() throws IOException, InterruptedException {
        Corpus corpus = currentQuery.corpus();
        Subcorpus subcorpus = currentQuery.subcorpus();
        String queryString = currentQuery.queryString();
        kwicConfig.getComparator().ifPresent(currentWindows::sort);
        // The number column is left out because its value is the row's index among its table's
        // items, not in this list.
        List<TableColumn<ContextWindow, ?>> columns = CollectionUtil.filter(kwicConfig.visibleColumns(), column -> column != kwicConfig.numberColumn());
        // Relative frequency is hits per million tokens, e.g. 50 hits in 2,000,000 tokens gives
        // 25.0.
        String headerInfo = "Source\tKWIC\n" +
                "Headless\ttrue\n" +
                "Corpus\t" + corpus.getName() + "\n" +
                "Subcorpus\t" + subcorpus.getCanonicalName() + "\n" +
                "Subcorpus grammar tokens\t" + subcorpus.getTokenCount() + "\n" +
                "Subcorpus texts\t" + subcorpus.getFileCount() + "\n" +
                "Query\t" + queryString + "\n" +
                "Expanded query\t" + subcorpus.getExpandedQueryString(queryString) + "\n" +
                "Frequency\t" + currentSearchStatistics.hits + "\n" +
                "Relative frequency (per " + StatisticsFormatter.abbreviateTokenCount(1E06) + ")\t" + (1E06 * currentSearchStatistics.hits / subcorpus.getTokenCount()) + "\n" +
                "Range\t" + currentSearchStatistics.fileHits + "\n" +
                "Context radius\t" + kwicConfig.getContextRadius() + "\n" +
                "Text layer\t" + kwicConfig.getTextLayer().getCanonicalName() + "\n" +
                "Table rows\t" + currentWindows.size() + "\n" +
                "Sorting\t" + kwicConfig.getSortingDescription() + "\n" +
                "Decimal separator\t" + StatisticsFormatter.getDecimalSeparator() + "\n" +
                "Grouping separator\t" + StatisticsFormatter.getGroupingSeparator() + "\n";
        String filename = I18n.getMessage("kwic.toolName") + " - " + corpus.getDisplayName() + " - " + subcorpus.getInternationalName() + " - " + queryString + ".tsv";
        File outputFile = FileUtil.cleanTruncateAndNumber(outputDir, filename);
        try {
            TsvUtil.writeTableToFile(outputFile, headerInfo, columns, currentWindows, kwicConfig::getCellString);
        } catch (IOException | InterruptedException e) {
            // The partly written file is deleted before the error is passed on, so a failed query
            // does not leave a partial concordance.
            outputFile.delete();
            throw e;
        }
    }

    /**
     * Without failures an information alert is shown; otherwise a savable text area lists the
     * failed queries and the error log, as an error with a failure heading when every query
     * failed, else a warning with the given heading.
     */
    private void alert(String headingKey, String bodyKey) {
        if (failedQueries.isEmpty()) {
            Alerter.show(Alert.AlertType.INFORMATION, I18n.getMessageProperty(headingKey), I18n.getMessageProperty(bodyKey));
        } else {
            String errors = I18n.getMessage("headlessKwicSearch.failures", failedQueries.size(), queries.size()) + "\n"
                    + failedQueries.stream().map(AugmentedQuery::queryString).collect(Collectors.joining("\n"))
                    + "\n\n" + I18n.getMessage("moreInfoBelow") + errorLogBuilder;
            Alerter.show(failedQueries.size() == queries.size() ? Alert.AlertType.ERROR : Alert.AlertType.WARNING,
                    I18n.getMessageProperty(failedQueries.size() == queries.size() ? "headlessSearch.searchesFailed" : headingKey),
                    new SavableTextArea(errors));
        }
    }
}
