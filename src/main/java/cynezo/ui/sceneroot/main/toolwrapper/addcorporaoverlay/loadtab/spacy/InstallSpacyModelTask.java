/*
 * Installs one downloadable spaCy model by running pip on its download URL inside SpacyManager's
 * conda environment. The modal progress dialog's heading says whether the model is for semantic or
 * grammatical tagging, and its text is the model's full name. execute calls installModel and, only
 * when it reports success, disables the buttons, optionally queues a completion alert and reloads
 * SpacyManager. Every error alert goes through alertErrorWithModelUrl, so the model's URL is shown
 * as well.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.BindingUtil;
import cynezo.util.NonZeroExitCodeException;
import cynezo.util.ProcessUtil;

public class InstallSpacyModelTask extends ProgressDialogTask<Boolean> {

    private final DownloadableSpacyModel downloadableModel;
    /**
     * When false, a successful install shows no information alert, but the reload still happens.
     */
    private final boolean showSuccessAlert;
    
    // forPymusas selects the semantic heading, otherwise the grammatical one is used
    public InstallSpacyModelTask(
            DownloadableSpacyModel downloadableModel, boolean forPymusas, boolean showSuccessAlert
    ) {
        super(
                I18n.getMessage(
                        forPymusas
                                ? "installingTagger.heading.semantic"
                                : "installingTagger.heading.grammatical"
                ),
                downloadableModel.fullName,
                Modality.APPLICATION_MODAL
        );
        this.downloadableModel = downloadableModel;
        this.showSuccessAlert = showSuccessAlert;
    }

    /**
     * Returns whether the model was installed and SpacyManager reloaded. A pip failure, already
     * alerted in installModel, gives false without a second alert, and a user cancel falls through
     * silently to the final false.
     */
    @Override
    protected Boolean execute() {
        try {
            boolean modelInstalled = installModel();

            if (modelInstalled) {
                disableAllButtons();

                // The alert is queued with Platform.runLater and not waited for, so the reload
                // starts without the user having to close it.
                if (showSuccessAlert) Platform.runLater(() ->
                    Alerter.showAndWait(Alert.AlertType.INFORMATION,
                                        I18n.getMessageProperty("installingTagger.completed"))
                );

                updateStatusLabel(I18n.getMessage("spacyManager.reloading"));
                updateProgressBar(-1);
                SpacyManager.reload();
            }
            return modelInstalled;
        } catch (InterruptedException e) {
            if (! isCancelled()) {
                alertErrorWithModelUrl(I18n.getMessageProperty("installingTagger.interrupted"), e);
                return false;
            }
        } catch (Throwable e) {
            alertErrorWithModelUrl(I18n.getMessageProperty("installingTagger.error"), e);
            return false;
        }
        return false;
    }

    /**
     * --no-input stops pip from prompting, since nothing is piped to standard input here. The URL
     * is wrapped in double quotes inside the single command string.
     */
    private boolean installModel() throws InterruptedException {
        updateStatusLabel(I18n.getMessage("installingTagger.status"));
        updateProgressBar(-1);
        try {
            SpacyManager.runInCondaEnvironment(
                    ProcessUtil.POSSIBLE_CALL_PREFIX + "pip install --no-input \"" + downloadableModel.downloadUrl + "\""
            );
            return true;
        } catch (NonZeroExitCodeException | IOException e) {
            alertErrorWithModelUrl(I18n.getMessageProperty("installingTagger.failedWithPip"), e);
            return false;
        }
    }

    /**
     * Appends a tab-indented line with the model's download URL to the given message, giving
     * "<message>\n\t<url line>", and shows it together with the error.
     */
    private void alertErrorWithModelUrl(ObservableValue<String> text, Throwable error) {
        Alerter.showErrorAndWait(
                BindingUtil.concatObservably(
                        text, "\n\t", I18n.getMessageProperty("installingTagger.url", downloadableModel.downloadUrl)
                ),
                error
        );
    }
}
