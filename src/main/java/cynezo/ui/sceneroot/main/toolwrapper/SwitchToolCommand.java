/*
 * Command that switches the tool wrapper to another tool type and describes the switch with a
 * localized activity message picked by tool type.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import static cynezo.ui.util.i18n.I18n.getMessage;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.ToolType;

public record SwitchToolCommand(ToolType newToolType, ToolWrapperView toolWrapperView) implements Command {
    @Override
    public void execute() throws IOException {
        toolWrapperView.setToolType(newToolType);
    }

    @Override
    public String getActivityDescription() {
        // The switch expression over the enum has no default, so adding a ToolType constant
        // without a matching case here is a compile error.
        String activityKey = switch (newToolType) {
            case KWIC -> "activity.switchedTool.toKwic";
            case GRAPHCOLL -> "activity.switchedTool.toGraphColl";
            case WORDS -> "activity.switchedTool.toWords";
            case TEXT -> "activity.switchedTool.toText";
        };

        return getMessage(activityKey);
    }
}
