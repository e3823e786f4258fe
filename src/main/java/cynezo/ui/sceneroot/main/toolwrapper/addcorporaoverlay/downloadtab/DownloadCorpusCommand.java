/*
 * Runs a corpus download as a command. An unfinished download becomes a HandledException, and the
 * activity is described by the corpus's short name, or by its full name when no short name is set.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.downloadtab;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

import milalio.model.DownloadableCorpus;

public record DownloadCorpusCommand(DownloadableCorpus corpusToDownload)
implements Command {
    @Override
    public void execute()
    throws HandledException {
        Boolean success = new DownloadCorpusTask(corpusToDownload).runAndGetResult();
        // A null result counts as failure, just like false.
        if(success == null || !success) {
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
        }
    }
    
    @Override
    public String getActivityDescription() {
        String displayName = (corpusToDownload.getShortName() == null) ? (corpusToDownload.getName()) : (corpusToDownload.getShortName());
        return I18n.getMessage("activity.downloadedCorpus", displayName);
    }
}
