/*
 * A command that removes a supraunit from its corpus. Unlike the other delete commands, it
 * declares no checked exception and shows no alert of its own.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.ui.util.i18n.I18n;

public record DeleteSupraunitCommand(Corpus corpus, Supraunit supraunit) implements Command {

    @Override
    public void execute() {
        corpus.deleteSupraunit(supraunit);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.deletedSupraunit", supraunit.getInternationalName());
    }
}
