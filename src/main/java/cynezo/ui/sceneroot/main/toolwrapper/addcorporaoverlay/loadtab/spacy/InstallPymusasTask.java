/*
 * Installs the pymusas package with pip into SpacyManager's conda environment inside a modal
 * progress dialog, answering prompts with "yes" on standard input. execute calls installPymusas,
 * shows a completion alert, then disables the dialog buttons and reloads SpacyManager, returning
 * true only when all of that finished.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Alert;
import javafx.stage.Modality;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.HandledException;
import cynezo.util.NonZeroExitCodeException;
import cynezo.util.ProcessUtil;

public class InstallPymusasTask extends ProgressDialogTask<Boolean> {
    public InstallPymusasTask() {
        super(I18n.getMessage("installingPymusas.heading"), "", Modality.APPLICATION_MODAL);
    }

    /**
     * Returns false on any failure. HandledException was already reported by installPymusas, and
     * an interruption is reported only when the user did not cancel.
     */
    @Override
    protected Boolean execute() {
        try {
            installPymusas();

            PlatformUtil.runNowOrLater(() ->
                    Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("installingPymusas.completed"))
            );

            disableAllButtons();
            updateStatusLabel(I18n.getMessage("spacyManager.reloading"));
            updateProgressBar(-1);
            SpacyManager.reload();

            return true;
        } catch (HandledException e) {
            return false;
        } catch (InterruptedException e) {
            if (! isCancelled()) Alerter.showErrorAndWait(I18n.getMessageProperty("installingPymusas.interrupted"), e);
            return false;
        } catch (Throwable e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("installingPymusas.error"), e);
            return false;
        }
    }

    private void installPymusas() throws HandledException, InterruptedException {
        throwInterruptedExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("installingPymusas.status"));
        updateProgressBar(-1);
        try {
            // No directory is passed here, so SpacyManager chooses the environment itself. Process
            // failures show an alert and become HandledException; a user cancel is rethrown as
            // InterruptedException.
            SpacyManager.runInCondaEnvironment(
                    "yes".getBytes(StandardCharsets.UTF_8),
                    ProcessUtil.POSSIBLE_CALL_PREFIX + "pip install pymusas"
            );
        } catch (IOException | NonZeroExitCodeException e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("installingPymusas.failed"), e);
            throw new HandledException(e);
        } catch (InterruptedException e) {
            if (! isCancelled()) {
                Alerter.showErrorAndWait(I18n.getMessageProperty("installingPymusas.interrupted"), e);
                throw new HandledException(e);
            } else {
                throw e;
            }
        }
    }
}
