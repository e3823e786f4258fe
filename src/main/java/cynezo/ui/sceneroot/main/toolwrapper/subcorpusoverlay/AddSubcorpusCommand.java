/*
 * Command that, when executed, adds an already built subcorpus to a corpus. It describes the
 * action as a localized activity message that includes the subcorpus's international name.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ui.util.i18n.I18n;

public record AddSubcorpusCommand(Corpus corpus, Subcorpus newSubcorpus) implements Command
{
    @Override
    public void execute()
    {
        corpus.addSubcorpus(newSubcorpus);
    }

    @Override
    public String getActivityDescription()
    {
        return I18n.getMessage("activity.createdSubcorpus", newSubcorpus.getInternationalName());
    }
}
