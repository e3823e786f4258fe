/*
 * Background task that turns per-collocate position distributions for the configured token tag
 * into table rows. It crops each distribution to the configured window and looks up the
 * collocate's single-word frequency in the subcorpus term list. Rows are streamed to the receiver
 * in batches as progress advances. The receiver is told at the end that creation completed, was
 * cancelled or failed.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermListFileManager;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.CollocationRowsReceiver;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollConfig;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.InterruptionChecker;
import cynezo.util.concurrent.Task;

public class CreateCollocationRowsTask extends Task<Boolean> {
  private final CollocationRowsReceiver collocationRowsReceiver;
  private final Corpus                  corpus;
  private final Subcorpus               subcorpus;
  private final GraphCollConfig         graphCollConfig;
  private final Map<TokenTag, Map<String, CollocateDistribution>> collocationDistributions;

  public CreateCollocationRowsTask(
      final CollocationRowsReceiver collocationRowsReceiver,
      final Corpus corpus, final Subcorpus subcorpus,
      final GraphCollConfig graphCollConfig,
      final Map<TokenTag, Map<String, CollocateDistribution>> collocationDistributions) {
    this.collocationRowsReceiver = collocationRowsReceiver;
    this.corpus = corpus;
    this.subcorpus = subcorpus;
    this.graphCollConfig = graphCollConfig;
    this.collocationDistributions = collocationDistributions;
  }

  @Override
  protected Boolean execute() {
    try {
      updateProgress(0, 1);
      // Sends an empty batch before any work, so the receiver gets a report from this task even
      // when no rows follow.
      collocationRowsReceiver.reportRows(this, List.of());

      final int windowStartPosition = graphCollConfig.getWindowStart();
      final int windowEndPosition   = graphCollConfig.getWindowEnd();
      // An inverted window, or no distributions at all, skips row building entirely and still ends
      // with the completed notification.
      if (windowEndPosition >= windowStartPosition
              && !collocationDistributions.isEmpty()) {
        final TokenTag tokenTag = graphCollConfig.getTokenTag();
        final Map<List<String>,TermDatum> subcorpusTermList = new TermListFileManager(
            corpus, subcorpus, Hopscotch.SINGLE_WORDS_HOPSCOTCH)
            .getTermListMap(tokenTag);
        final Set<Map.Entry<String, CollocateDistribution>> collocateDistributionEntries =
            collocationDistributions.get(tokenTag).entrySet();
        int entryNumber = 1;
        // Aims at about 200 progress reports. With 1000 entries rows are flushed every 5 entries,
        // and with 150 entries the division gives 0, so the floor of 1 flushes after every entry.
        final int reportingInterval = Math.max(1, collocateDistributionEntries.size() / 200);
        List<CollocationRow> rowBatch = new ArrayList<>();
        for (Map.Entry<String, CollocateDistribution> collocateAndDistribution : 
            collocateDistributionEntries) {
          InterruptionChecker.throwExceptionIfInterrupted();
          String collocate = collocateAndDistribution.getKey();
          try {
            // The term list is keyed by one-element word lists, matching the single-word term list
            // requested above.
            int subcorpusFrequency = subcorpusTermList.get(List.of(collocate)).frequency;
            CollocateDistribution distribution = collocateAndDistribution.getValue()
                .crop(windowStartPosition,windowEndPosition);
            CollocationRow row = new CollocationRow(collocate, distribution, subcorpusFrequency);
            // Collocates whose occurrences all fall outside the window are dropped here, not
            // reported as zero rows.
            if (row.collocationFrequency > 0) {
              rowBatch.add(row);
            }
            // The second test makes sure the last batch is flushed even when the entry count is
            // not a multiple of the interval.
            if (entryNumber % reportingInterval == 0 
                    || entryNumber == collocateDistributionEntries.size()) {
              updateProgress(entryNumber, collocateDistributionEntries.size());
              collocationRowsReceiver.reportRows(this, rowBatch);
              rowBatch = new ArrayList<>();
            }
          } catch (RuntimeException e) {
            // A failure on one collocate is logged and that collocate is skipped, so one bad entry
            // does not abort the whole task.
            System.err.println("Runtime exception for collocate \"" + collocate
                + "\": " + e.getMessage());
            e.printStackTrace();
          }
          entryNumber++;
        }
      }
    } catch (final InterruptedException e) {
      // An interruption counts as a normal end only if the task was cancelled. Any other
      // interruption is reported as a failure.
      if (isCancelled()) {
        collocationRowsReceiver.notifyRowsCreationCancelled(this);
        return true;
      }
      return notifySearchFailedAndReturnFalse(e);
    } catch (final Throwable e) {
      return notifySearchFailedAndReturnFalse(e);
    }

    try {
      // Runs outside the main try, so an error raised while the receiver handles completion is
      // shown to the user in an error dialog instead of turning the task into a failure. The task
      // still returns true.
      collocationRowsReceiver.notifyRowsCreationCompleted(this);
    } catch (Throwable e) {
      Alerter.showErrorAndWait(
          I18n.getMessageProperty("graphColl.errorAfterLoadingTableData"), e);
    }

    return true;
  }

  /**
   * Logs the throwable and passes only its message to the receiver, then returns false as the task
   * result.
   */
  private boolean notifySearchFailedAndReturnFalse(Throwable e) {
    e.printStackTrace();
    collocationRowsReceiver.notifyRowsCreationFailed(this, e.getMessage());
    return false;
  }
}
