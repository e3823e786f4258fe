/*
 * Deletes a local script file. If deletion fails it shows an error dialog with the absolute path,
 * then rethrows the cause as a HandledException, so callers see a failure that has already been
 * reported.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.IOException;
import java.nio.file.Files;

import cynezo.command.Command;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

/**
 * A command used to delete a script.
 *
 * @param localScript The script to delete.
 */
public record DeleteScriptCommand(LocalScript localScript) implements Command {
    @Override
    public void execute() throws HandledException {
        try {
            Files.delete(localScript.file().toPath());
        } catch (IOException e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("wizard.script.couldNotDelete", localScript.file().getAbsolutePath()), e);
            throw new HandledException(e);
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.deletedScript", localScript.getName());
    }
}
