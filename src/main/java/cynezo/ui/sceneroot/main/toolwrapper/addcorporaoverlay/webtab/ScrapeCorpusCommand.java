/*
 * Runs a web-scraping corpus build as a command. execute builds a ScrapeCorpusTask from the
 * record's components, runs it and waits for its Boolean result. getActivityDescription names the
 * new corpus in a localized activity message.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.webtab;

import indexmetadata.IndexUserInfo;

import java.io.File;
import java.net.URL;
import java.util.List;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record ScrapeCorpusCommand(
        List<URL> initialUrls, File indexDir, IndexUserInfo indexUserInfo,
        int maxPages, int maxDepth, String mimeTypeRegex,
        boolean followExternalLinks, boolean randomizeOrder,
        String contentCssSelector, String linksCssSelector,
        SpacyModel spacyModel, SpacyModel pymusasModel
) implements Command {
    @Override
    public void execute() throws HandledException {
        Boolean success = new ScrapeCorpusTask(
                initialUrls, indexDir, indexUserInfo, maxPages, maxDepth, mimeTypeRegex,
                followExternalLinks, randomizeOrder, contentCssSelector, linksCssSelector, spacyModel, pymusasModel
        ).runAndGetResult();
        // A null result counts as failure just like false, so only an explicit true lets the
        // command complete.
        if (success == null || !success) {
            throw new HandledException(I18n.getMessage("task.didNotComplete"));
        }
    }

    @Override
    public String getActivityDescription() {
        // Uses the short name when one is set and otherwise falls back to the full name.
        String displayName = indexUserInfo.shortName == null ? indexUserInfo.name : indexUserInfo.shortName;
        return I18n.getMessage("activity.scrapedNewCorpus", displayName);
    }
}
