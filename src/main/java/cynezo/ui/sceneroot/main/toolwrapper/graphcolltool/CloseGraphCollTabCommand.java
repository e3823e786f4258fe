/*
 * Wraps closing a graph collocation tab as a command that also reports a localized description of
 * the activity.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import javafx.scene.control.Tab;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;

public record CloseGraphCollTabCommand(GraphCollToolView graphCollToolView, Tab tab) implements Command {

    @Override
    public void execute() {
        graphCollToolView.closeTab(tab);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.closedGraphCollTab");
    }
}
