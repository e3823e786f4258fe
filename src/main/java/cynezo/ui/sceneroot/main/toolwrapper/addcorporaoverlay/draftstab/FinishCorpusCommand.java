/*
 * Finishes a draft corpus by running LoadCorpusTask on it synchronously inside execute, which
 * CommandInvoker calls. Any outcome other than true is turned into a HandledException carrying the
 * did-not-complete message.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.draftstab;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.LoadCorpusTask;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record FinishCorpusCommand(Corpus corpus) implements Command {

    @Override
    public void execute() throws HandledException {
        // A null result and a false result are both treated as failure.
        Boolean success = new LoadCorpusTask(corpus).runAndGetResult();
        if (success == null || !success)
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
    }

    @Override
    public String getActivityDescription() {
        // The activity text names the corpus by its display name.
        return I18n.getMessage("activity.markedCorpusAsFinished", corpus.getDisplayName());
    }
}
