/*
 * Runs a term list computation inside a modal progress dialog and reports success as a Boolean. It
 * first fixes the file extents to scan, using the subcorpus's own extents or, when it has none,
 * one extent per whole corpus file, and then hands them to TextBasedTermListComputer. With one
 * token tag, or with the simultaneous option, a single computer handles every tag. Otherwise one
 * computer runs per tag, while statusPrefix labels each status update with the list number and is
 * cleared again even on failure. Cancellation returns false without an alert; any other failure is
 * printed, shown in an alert on the FX thread and also returns false.
 */
package cynezo.corpus.termlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

import cynezo.corpus.Corpus;
import cynezo.corpus.IndexDetails;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.BindingUtil;
import cynezo.util.ErrorUtil;
import cynezo.util.HandledException;

public class ComputeAndSaveTermListTask extends ProgressDialogTask<Boolean> {

    private final TermListFileManager termListFileManager;
    private final int minFrequency;
    private final List<TokenTag> tokenTags;
    private final boolean isSimultaneous;
    private final Corpus corpus;
    private final Subcorpus subcorpus;

    private String statusPrefix = null;

    public ComputeAndSaveTermListTask(TermListFileManager termListFileManager,
                                      ComputationOptions computationOptions) {
        super(
                I18n.getMessage("computeTermList.heading"),
                termListFileManager.subcorpus.getInternationalName() + " • " + termListFileManager.hopscotch.name()
                        + " • " + I18n.getMessage("computeTermList.frequencyGte", computationOptions.minFrequency()),
                Modality.APPLICATION_MODAL
        );
        this.termListFileManager = termListFileManager;
        minFrequency = computationOptions.minFrequency();
        tokenTags = computationOptions.tokenTags();
        isSimultaneous = computationOptions.isSimultaneous();
        corpus = termListFileManager.corpus;
        subcorpus = termListFileManager.subcorpus;
    }

    @Override
    public void updateStatusLabel(String newStatus) {
        // While the sequential loop runs, every status passed here is prefixed with the current
        // list number.
        String fullStatus = statusPrefix == null ? newStatus : statusPrefix + ": " + newStatus;
        super.updateStatusLabel(fullStatus);
    }

    @Override
    protected Boolean execute() {
        try {
            computeAndWriteTermLists();
        } catch (HandledException e) {
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            // Queued on the FX thread, the alert shows the error followed by the index directory
            // path.
            Platform.runLater(() -> Alerter.showAndWait(Alert.AlertType.ERROR, BindingUtil.concatObservably(
                    I18n.getMessageProperty("computeTermList.error"),
                    ErrorUtil.getIndentedErrorDisplay(e),
                    "\n\t",
                    I18n.getMessageProperty("error.indexDirectory", corpus.getIndexDir().getAbsolutePath())
            )));
            return false;
        }
        return true;
    }

    private void computeAndWriteTermLists() throws IOException, HandledException, InterruptedException {
        FiniteExtentIterator subcorpusFileExtents = computeSubcorpusExtents();
        computeAndWriteTermLists(subcorpusFileExtents);
    }

    private FiniteExtentIterator computeSubcorpusExtents()
            throws IOException, InterruptedException, HandledException {

        updateStatusLabel(I18n.getMessage("computeTermList.subcorpusBoundaries"));
        updateProgressBar(-1);

        try {
            subcorpus.computeExtentsAndStatistics(corpus.getIndexDir());
        } catch (InterruptedException e) {
            // An interruption that came from cancelling becomes a HandledException, so execute
            // returns false quietly; any other interruption is rethrown and reaches the error
            // alert.
            throwHandledExceptionIfCancelled();
            throw e;
        }

        // A null extent iterator from the subcorpus leads to extents that cover every corpus file.
        return subcorpus.getFileExtents() == null
                ? getCorpusFileExtents()
                : subcorpus.getFileExtents();
    }

    private FiniteExtentIterator getCorpusFileExtents() throws HandledException {
        IndexDetails indexDetails = corpus.getIndexDetails();
        List<CorpusExtent> corpusFileExtents = new ArrayList<>();

        int numberOfFiles = indexDetails.getNumberOfFiles();
        for (int fileId = 0; fileId < numberOfFiles; fileId++) {
            updateProgressBar((double) fileId / numberOfFiles);
            throwHandledExceptionIfCancelled();
            // Each extent spans a whole file from token 0 to its token count, and cancellation is
            // checked once per file.
            corpusFileExtents.add(new CorpusExtent(fileId, 0, indexDetails.getTokenCountForFile(fileId)));
        }
        updateProgressBar(-1);

        return new FiniteExtentIterator(corpusFileExtents);
    }

    private void computeAndWriteTermLists(FiniteExtentIterator subcorpusFileExtents) throws HandledException, IOException {
        throwHandledExceptionIfCancelled();
        try {
            // With fewer than two tags, sequential and simultaneous computation are the same, so
            // one pass serves both.
            if (tokenTags.size() < 2 || isSimultaneous) {
                new TextBasedTermListComputer(
                        this,
                        termListFileManager,
                        subcorpusFileExtents,
                        tokenTags,
                        minFrequency
                ).computeTermLists();
            } else {
                for (int i = 0; i < tokenTags.size(); i++) {
                    TokenTag tokenTag = tokenTags.get(i);

                    // The message receives i + 1 and the tag count, so the second of three tags
                    // gets 2 and 3.
                    statusPrefix = I18n.getMessage("computeTermList.listNumber", i + 1, tokenTags.size());
                    new TextBasedTermListComputer(
                            this,
                            termListFileManager,
                            subcorpusFileExtents,
                            List.of(tokenTag),
                            minFrequency
                    ).computeTermLists();
                }
            }
        } finally {
            // Resetting in finally keeps later status messages from carrying a stale prefix after
            // a failed or cancelled run.
            statusPrefix = null;
        }
    }
}
