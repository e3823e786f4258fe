/*
 * Command that restores the tool in the given wrapper view and gives a localized activity
 * description for the action.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;

public record RestoreToolCommand(ToolWrapperView toolWrapperView) implements Command {

    @Override
    public void execute() {
        toolWrapperView.restoreTool();
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.restoredTool");
    }
}
