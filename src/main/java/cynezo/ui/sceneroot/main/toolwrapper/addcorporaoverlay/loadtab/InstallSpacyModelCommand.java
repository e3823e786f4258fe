/*
 * Command wrapping InstallSpacyModelTask: the model, the forPymusas flag and showSuccessAlert go
 * straight to the task, and anything but a true result becomes a HandledException.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.DownloadableSpacyModel;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.InstallSpacyModelTask;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record InstallSpacyModelCommand(DownloadableSpacyModel downloadableModel,
        boolean forPymusas,
        boolean showSuccessAlert) implements Command {

    @Override
    public void execute() throws HandledException {
        Boolean success = new InstallSpacyModelTask(downloadableModel, forPymusas, showSuccessAlert).runAndGetResult();

        // Null is treated as failure too.
        if (success == null || !success)
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
    }

    @Override
    public String getActivityDescription() {
        // forPymusas chooses the semantic-tagger key over the grammatical-tagger one; either way
        // downloadableModel.fullName is passed as the message argument.
        return I18n.getMessage(
                forPymusas ? "activity.installedSemanticTagger" : "activity.installedGrammaticalTagger",
                downloadableModel.fullName
        );
    }

}
