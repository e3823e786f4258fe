/*
 * Command that asks the subcorpus combo box to open its overlay for creating a subcorpus. If
 * opening fails with IOException, it shows an error alert itself and then rethrows the failure
 * wrapped in HandledException.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.HandledException;

public record OpenSubcorpusCreatorCommand(SubcorpusComboBox subcorpusComboBox, Corpus corpus)
    implements Command {

    @Override
    public void execute() throws HandledException {
        try {
            subcorpusComboBox.openCreateSubcorpusOverlay();
        } catch (IOException e) {
            // The alert message joins the overlay-opening error with the corpus index directory's
            // absolute path, separated by a newline and a tab, and is built from localized message
            // properties.
            Alerter.showErrorAndWait(BindingUtil.concatObservably(
                            I18n.getMessageProperty("subcorpusOverlay.errorOpening"),
                            "\n\t",
                            I18n.getMessageProperty("error.indexDirectory", corpus.getIndexDir().getAbsolutePath())),
                    e);

            // Signal that the error was already shown to the user
            throw new HandledException(e);
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.openedSubcorpusCreator");
    }
}
