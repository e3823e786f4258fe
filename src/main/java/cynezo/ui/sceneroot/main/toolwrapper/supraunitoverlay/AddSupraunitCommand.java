/*
 * Command that adds a prepared supraunit to a corpus and describes the activity by the supraunit's
 * international name.
 */
package cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.ui.util.i18n.I18n;

public record AddSupraunitCommand(
        Corpus corpus,
        Supraunit newSupraunit
) implements Command
{
    @Override
    public void execute()
    {
        corpus.addSupraunit(newSupraunit);
    }

    @Override
    public String getActivityDescription()
    {
        return I18n.getMessage("activity.createdSupraunit", newSupraunit.getInternationalName());
    }
}
