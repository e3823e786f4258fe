/*
 * Wraps a Text tool search as a command: running it starts a search for the stored query on the
 * view, and its activity description puts that query into a localized message.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;

public record TextToolSearchCommand(TextToolView textToolView, String queryString) implements Command {

    @Override
    public void execute() throws InterruptedException {
        textToolView.startSearch(queryString);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.searchedTextTool", queryString);
    }

}
