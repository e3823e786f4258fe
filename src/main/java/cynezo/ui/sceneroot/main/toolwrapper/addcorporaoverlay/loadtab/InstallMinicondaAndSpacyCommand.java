/*
 * Wraps InstallMinicondaAndSpacyTask as a Command: execute runs the task for installationDir and
 * raises a localized HandledException unless it returns true.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab;

import java.io.File;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.InstallMinicondaAndSpacyTask;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record InstallMinicondaAndSpacyCommand(File installationDir) implements Command {

    @Override
    public void execute() throws HandledException {
        Boolean success = new InstallMinicondaAndSpacyTask(installationDir).runAndGetResult();

        // Null counts as failure; checking it first keeps the unboxing in !success from throwing a
        // NullPointerException.
        if (success == null || !success)
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.installedMinicondaAndSpacy");
    }

}
