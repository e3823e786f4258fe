/*
 * Command that replaces one supraunit with another in a corpus. If the corpus rejects the
 * replacement with IllegalArgumentException, an error alert is shown and waited on. The failure is
 * then rethrown wrapped in HandledException.
 */
package cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay;

import javafx.scene.control.Alert;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record ReplaceSupraunitCommand(
        Corpus corpus,
        Supraunit originalSupraunit,
        Supraunit newSupraunit
) implements Command
{
    @Override
    public void execute() throws HandledException
    {
        try
        {
            corpus.replaceSupraunit(originalSupraunit, newSupraunit);
        }
        catch (IllegalArgumentException e)
        {
            // The alert is shown before rethrowing, so the user sees why the edit failed.
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("supraunitOverlay.editingUnsuccessful"));
            throw new HandledException(e);
        }
    }

    @Override
    public String getActivityDescription()
    {
        return I18n.getMessage("activity.editedSupraunit", newSupraunit.getInternationalName());
    }
}
