/*
 * Command that hands the source files, indexDir, indexUserInfo and both SpacyModel values to
 * LoadCorpusTask, and throws a HandledException unless the task returns true.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab;

import indexmetadata.IndexUserInfo;

import java.io.File;
import java.util.List;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record LoadCorpusCommand(List<File> corpusSources,
        File indexDir,
        IndexUserInfo indexUserInfo,
        SpacyModel spacyModel,
        SpacyModel pymusasModel) implements Command {

    @Override
    public void execute() throws HandledException {
        Boolean success = new LoadCorpusTask(corpusSources, indexDir, indexUserInfo, spacyModel, pymusasModel).runAndGetResult();

        if (success == null || !success)
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
    }

    @Override
    public String getActivityDescription() {
        // Uses shortName unless it is null, and only then falls back to name; an empty shortName
        // is still used as it stands.
        String displayName = indexUserInfo.shortName == null ? indexUserInfo.name : indexUserInfo.shortName;
        return I18n.getMessage("activity.loadedNewCorpus", displayName);
    }

}
