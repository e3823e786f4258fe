/*
 * Command that runs InstallPymusasTask, which takes no arguments, and reports any result other
 * than true as a HandledException; getActivityDescription gives the localized text for it.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.InstallPymusasTask;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record InstallPymusasCommand() implements Command {

    @Override
    public void execute() throws HandledException {
        Boolean success = new InstallPymusasTask().runAndGetResult();

        // Null or false both fail; the null test must come before !success, which unboxes.
        if (success == null || !success)
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.installedPymusas");
    }

}
