/*
 * Wraps adding files to an existing corpus as a Command: execute runs a corpus-loading task with
 * the given files and tagger models and turns its result into success or a HandledException.
 * getActivityDescription names the corpus in a localized message.
 */
package cynezo.ui.sceneroot.main.toolwrapper.editcorpusoverlay;

import java.io.File;
import java.util.List;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.LoadCorpusTask;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record AddTextsCommand(List<File> corpusSources, Corpus corpus,
                              SpacyModel spacyModel, SpacyModel pymusasModel) implements Command {
    @Override
    public void execute() throws HandledException {
        var success = new LoadCorpusTask(corpusSources, corpus, spacyModel, pymusasModel).runAndGetResult();
        // A null result counts as failure, just like false, so anything other than an explicit
        // true becomes a HandledException with a localized message.
        if (success == null || !success) {
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.addedTextsToCorpus", corpus.getDisplayName());
    }
}
