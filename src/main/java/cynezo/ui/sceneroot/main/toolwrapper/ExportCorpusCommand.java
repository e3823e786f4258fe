/*
 * A command that runs an ExportCorpusTask for one corpus and target directory, waits for its
 * Boolean result, and labels the activity with the corpus name.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.File;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.ExportCorpusTask;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record ExportCorpusCommand(Corpus corpusToExport, File exportDir) implements Command {

    @Override
    public void execute() throws HandledException {
        Boolean success = new ExportCorpusTask(corpusToExport, exportDir).runAndGetResult();
        // Both a null result and false count as failure, and both raise HandledException with the
        // not-completed message.
        if (success == null || !success) {
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.exportedCorpus", corpusToExport.getDisplayName());
    }
}
