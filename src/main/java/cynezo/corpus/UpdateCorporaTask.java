/*
 * Updates each corpus directory in the collection in turn: it copies the directory, runs the
 * updater on the copy, checks the copy by opening it as a Corpus, then deletes the original, moves
 * the copy into its place and reloads the corpus through CorporaManager. A failure affects only
 * its own corpus: it is recorded in unupdatableCorpora and appended to the observable errorLog,
 * and the loop goes on. Cancellation arrives as an InterruptedException that ends the loop. At the
 * end the progress dialog is closed and a summary or cancellation alert is shown. The status text
 * and progress bar are updated at each step, within the slice of the bar that belongs to the
 * current corpus.
 */
package cynezo.corpus;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Pair;

import cynezo.ui.node.SavableTextArea;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.BindingUtil;
import cynezo.util.DirectoryUtil;
import cynezo.util.ObservableMessageException;
import cynezo.util.file.FileUtil;

import org.apache.commons.io.FileUtils;

public class UpdateCorporaTask extends ProgressDialogTask<Boolean> {
    private final Collection<Pair<File, String>> corpora;
    /**
     * Corpora whose update failed, in processing order; whether it is empty decides between the
     * success and failure summaries, and whether a cancellation ends with a cancellation message.
     */
    private final List<Pair<File, String>> unupdatableCorpora = new ArrayList<>();
    /**
     * Zero-based index of the corpus being processed; it starts at -1 because the loop increments
     * it before doing any work, and the progress fractions read it.
     */
    private int corpusNumber = -1;
    /**
     * Heading for the current corpus that updateStatusLabel puts before each step's text; null
     * until the first corpus starts.
     */
    private String statusPrefix;
    /**
     * Observable error text, extended by one entry for each failed corpus and shown in the failure
     * summary.
     */
    private ObservableValue<String> errorLog;

    public UpdateCorporaTask(Collection<Pair<File, String>> corpora) {
        super(
                I18n.getMessage("updateCorporaTask.heading"),
                null,
                Modality.NONE
        );
        this.corpora = corpora;
    }

    @Override
    protected Boolean execute() {
        try {
            for (Pair<File, String> corpus : corpora) {
                // Checked at the top of each iteration, so a cancellation between corpora reaches
                // the outer catch before the next corpus is touched.
                throwInterruptedExceptionIfCancelled();

                corpusNumber++;
                File corpusDir = corpus.getKey();
                String corpusName = corpus.getValue();
                // Names over 40 characters are cut to 39 characters plus an ellipsis, so a
                // 45-character name becomes 40 characters.
                String croppedCorpusName =
                        corpusName.length() > 40 ?
                        corpusName.substring(0, 39) + '…' :
                        corpusName;
                statusPrefix = I18n.getMessage("updateCorporaTask.progress", corpusNumber + 1, corpora.size(), croppedCorpusName);
                updateStatusLabel("");
                // Each corpus owns a 1/n slice of the bar; with 4 corpora, the third starts at 2/4
                // = 0.5.
                updateProgressBar((double) corpusNumber / corpora.size());

                try {
                    copyUpdateAndReplaceCorpus(corpusDir);
                } catch (ObservableMessageException e) {
                    e.printStackTrace();
                    unupdatableCorpora.add(corpus);
                    errorLog = BindingUtil.concatObservably(
                            errorLog,
                            I18n.getMessageProperty("updateCorporaTask.corpusCouldNotBeUpdated", corpusName),
                            "\n",
                            e.getObservableMessage(),
                            "\n\n"
                    );
                    continue;
                } catch (InterruptedException e) {
                    // Only a cancellation goes on to the outer handler; an interruption without a
                    // cancellation counts as a failure of this corpus.
                    if (isCancelled()) {
                        throw e;
                    } else {
                        e.printStackTrace();
                        unupdatableCorpora.add(corpus);
                        errorLog = BindingUtil.concatObservably(
                                errorLog,
                                I18n.getMessageProperty("updateCorporaTask.interrupted", corpusName),
                                "\n",
                                e.getMessage(),
                                "\n\n"
                        );
                        continue;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    unupdatableCorpora.add(corpus);
                    errorLog = BindingUtil.concatObservably(
                            errorLog,
                            I18n.getMessageProperty("updateCorporaTask.corpusCouldNotBeUpdated", corpusName),
                            "\n",
                            e.getMessage(),
                            "\n\n"
                    );
                    continue;
                }

                try {
                    // Reached only after the updated copy has replaced the original; an
                    // IOException here is rethrown unchecked and leaves execute without any
                    // summary.
                    CorporaManager.reloadCorpus(corpusDir);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        } catch (InterruptedException e) {
            assert isCancelled();
            // If failures are already recorded, this handler falls through to the summary below so
            // the error log is still shown.
            if (unupdatableCorpora.isEmpty()) {
                closeDialog();

                int corporaUpdated = corpusNumber;
                // Picks one of three cancellation messages by the value of corpusNumber: 0, 1, or
                // more.
                if (corporaUpdated == 0) {
                    Alerter.showAndWait(Alert.AlertType.INFORMATION, new InternationalString("updateCorporaTask.cancelled"));
                } else if (corporaUpdated == 1) {
                    Alerter.showAndWait(Alert.AlertType.INFORMATION, new InternationalString("updateCorporaTask.cancelledAfter1"));
                } else {
                    Alerter.showAndWait(Alert.AlertType.INFORMATION, new InternationalString("updateCorporaTask.cancelledAfterN", corporaUpdated));
                }
                return true;
            }
        }
        closeDialog();
        // The success message is worded by corpora.size(); failures get an error alert with a
        // count label and the full error log in a savable text area.
        if (unupdatableCorpora.isEmpty()) {
            if (corpora.size() == 1) {
                Alerter.showAndWait(Alert.AlertType.INFORMATION, new InternationalString("updateCorporaTask.completed.singular"));
            } else {
                Alerter.showAndWait(Alert.AlertType.INFORMATION, new InternationalString("updateCorporaTask.completed.plural"));
            }
        } else {
            VBox vBox = new VBox(
                    LabelUtil.createLabel(
                            new InternationalString(
                                    unupdatableCorpora.size() == 1 ?
                                            "updateCorporaTask.oneFailed.body" :
                                            "updateCorporaTask.someFailed.body",
                                    unupdatableCorpora.size()
                            )
                    ),
                    new SavableTextArea(errorLog.getValue())
            );
            Alerter.showAndWait(
                    Alert.AlertType.ERROR,
                    I18n.getMessageProperty(
                            unupdatableCorpora.size() == 1 ?
                                    "updateCorporaTask.oneFailed.heading" :
                                    "updateCorporaTask.someFailed.heading",
                            unupdatableCorpora.size()
                    ),
                    vBox
            );
        }
        return true;
    }

    @Override
    public void updateStatusLabel(String newStatus) {
        // Step text, including what the updater reports through its callback, appears under the
        // corpus heading as prefix, colon, newline, text; before the first corpus the text passes
        // through unchanged.
        String fullStatus = statusPrefix == null ? newStatus : (statusPrefix + ":\n" + newStatus);
        super.updateStatusLabel(fullStatus);
    }

    private void copyUpdateAndReplaceCorpus(File corpusDir) throws ObservableMessageException, InterruptedException {
        // The work happens on a copy, so the original stays intact until the copy has been updated
        // and opened successfully.
        File copyDir = copyCorpus(corpusDir);
        // Copying ends at 5% of this corpus's slice and testing at 95%; for index 2 of 4 corpora,
        // that is 2.05/4 = 0.5125 and 2.95/4 = 0.7375.
        updateProgressBar((corpusNumber + 0.05) / corpora.size());
        try {
            updateCorpus(copyDir);
            testCorpus(copyDir);
        } catch (Throwable throwable) {
            updateStatusLabel(I18n.getMessage("updateCorporaTask.aborting"));
            updateProgressBar(-1.0);
            DirectoryUtil.deleteDirWithErrorAlert(copyDir);
            throw throwable;
        }
        updateProgressBar((corpusNumber + 0.95) / corpora.size());
        // No cancellation check comes first here, so once testing passes, the replacement goes
        // ahead.
        replaceCorpus(corpusDir, copyDir);
    }

    private File copyCorpus(File corpusDir) throws ObservableMessageException, InterruptedException {
        throwInterruptedExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("updateCorporaTask.copyingCorpus"));
        File copyDir = FileUtil.addNumberToFilenameIfAlreadyExists(corpusDir);
        try {
            FileUtils.copyDirectory(corpusDir, copyDir);
            return copyDir;
        } catch (Throwable throwable) {
            // Remove whatever part of the copy was already written.
            if (copyDir.exists()) {
                DirectoryUtil.deleteDirWithErrorAlert(copyDir);
            }
            // Any failure, checked or not, becomes an ObservableMessageException, so execute logs
            // it with the localised message.
            throw new ObservableMessageException(I18n.getMessageProperty("updateCorporaTask.copyingCorpusFailed"), throwable);
        }
    }

    private void updateCorpus(File corpusDir) throws ObservableMessageException, InterruptedException {
        throwInterruptedExceptionIfCancelled();
        // The updater works in place on the copy and reports progress through updateStatusLabel,
        // so its messages carry the corpus heading.
        CorpusUpdaterTo5_5_1_3.update(corpusDir, this::updateStatusLabel);
    }

    private void testCorpus(File corpusDir) throws ObservableMessageException, InterruptedException {
        throwInterruptedExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("updateCorporaTask.testingCorpus"));
        try {
            // Constructing a Corpus over the copy serves as the test; the instance is then
            // discarded.
            new Corpus(corpusDir);
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable throwable) {
            throw new ObservableMessageException(I18n.getMessageProperty("updateCorporaTask.openingCorpusFailed"), throwable);
        }
    }

    private void replaceCorpus(File corpusDir, File copyDir) throws ObservableMessageException {
        updateStatusLabel(I18n.getMessage("updateCorporaTask.replacingOldCorpus"));
        try {
            // The original is deleted before the copy is moved into its place; each step's
            // IOException becomes an ObservableMessageException with its own message.
            DirectoryUtil.deleteDir(corpusDir);
        } catch (IOException e) {
            throw new ObservableMessageException(I18n.getMessageProperty("updateCorporaTask.deletingOldCorpusFailed"), e);
        }
        try {
            DirectoryUtil.moveDir(copyDir, corpusDir);
        } catch (IOException e) {
            throw new ObservableMessageException(I18n.getMessageProperty("updateCorporaTask.renamingDirFailed"), e);
        }
    }
}
