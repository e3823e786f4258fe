/*
 * Opens a new tab in the GraphColl tool view and searches the query there, logging a localized
 * activity message that carries the query.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;

public record GraphCollSearchCommand(GraphCollToolView graphCollToolView, String queryString) implements Command {

    @Override
    public void execute() throws IOException {
        graphCollToolView.createNewTabAndSearch(queryString);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.searchedGraphColl", queryString);
    }
}
