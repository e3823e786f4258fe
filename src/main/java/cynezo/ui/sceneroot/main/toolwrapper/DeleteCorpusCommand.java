/*
 * A command that deletes a corpus through CorpusTextField.deleteCorpus, which may first move the
 * field's selection to another corpus. If an IOException occurs, it shows an error that includes
 * the index directory's absolute path and then rethrows.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.HandledException;

public record DeleteCorpusCommand(CorpusTextField corpusTextField, Corpus corpusToDelete) implements Command {

    @Override
    public void execute() throws HandledException {
        try {
            corpusTextField.deleteCorpus(corpusToDelete);
        } catch (IOException e) {
            Alerter.showErrorAndWait(
                    BindingUtil.concatObservably(
                            I18n.getMessageProperty("corpus.couldNotDeleteDir"),
                            "\n\t",
                            I18n.getMessageProperty("error.indexDirectory", corpusToDelete.getIndexDir().getAbsolutePath())),
                    e
            );
            // HandledException is thrown only after the alert has been shown, which keeps the
            // failure reported while still ending execute abnormally.
            throw new HandledException(e);
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.deletedCorpus", corpusToDelete.getDisplayName());
    }
}
