/*
 * A command that asks the main view of an existing tool wrapper to create a tool of the given type
 * on the given side of that wrapper and select it. Its activity text names the tool type.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.IOException;

import javafx.geometry.Side;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.util.i18n.I18n;

public record CreateToolCommand(ToolType toolType, ToolWrapperView existingToolWrapperView, Side side) implements Command {

    @Override
    public void execute() throws IOException {
        existingToolWrapperView.getMainView().createToolAndSelectIt(toolType, existingToolWrapperView, side);
    }

    @Override
    public String getActivityDescription() {
        // A switch expression with no default compiles only when it covers every ToolType
        // constant, so a new tool type needs a new message key here.
        String activityKey = switch (toolType) {
            case KWIC -> "activity.createdKwicTool";
            case GRAPHCOLL -> "activity.createdGraphCollTool";
            case WORDS -> "activity.createdWordsTool";
            case TEXT -> "activity.createdTextTool";
        };
        return I18n.getMessage(activityKey);
    }
}
