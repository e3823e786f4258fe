/*
 * Runs the term list computation through runAndGetResult and turns a null or false result into a
 * HandledException; its activity description names the hopscotch, the corpus and the subcorpus.
 */
package cynezo.corpus.termlist;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record ComputeTermListsCommand(TermListFileManager termListFileManager,
                                      ComputationOptions computationOptions) implements Command {

    @Override
    public void execute() throws HandledException {
        Boolean success = new ComputeAndSaveTermListTask(termListFileManager, computationOptions).runAndGetResult();
        if (success == null || !success) { // computation could have been canceled or failed
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage(
                "activity.computedTermList",
                termListFileManager.hopscotch.name(),
                termListFileManager.corpus.getDisplayName(),
                termListFileManager.subcorpus.getInternationalName()
        );
    }
}
