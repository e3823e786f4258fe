/*
 * A command that passes a drag event to a tool wrapper so the tool is dropped there, and records
 * the action as a moved tool.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import javafx.scene.input.DragEvent;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;

public record DropToolCommand(ToolWrapperView toolWrapperView, DragEvent dragEvent) implements Command {

    @Override
    public void execute() {
        toolWrapperView.dropTool(dragEvent);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.movedTool");
    }
}
