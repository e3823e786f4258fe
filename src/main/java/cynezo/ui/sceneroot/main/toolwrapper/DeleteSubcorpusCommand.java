/*
 * A command that deletes a subcorpus from its corpus. If the corpus throws an IOException, it
 * shows an alert about the term list and then rethrows the exception wrapped in HandledException.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record DeleteSubcorpusCommand(Corpus corpus, Subcorpus subcorpus) implements Command {

    @Override
    public void execute() throws HandledException {
        try {
            corpus.deleteSubcorpus(subcorpus);
        } catch (IOException e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("subcorpus.couldNotDeleteTermList"), e);
            throw new HandledException(e);
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.deletedSubcorpus", subcorpus.getInternationalName());
    }
}
