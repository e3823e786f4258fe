/*
 * Command that creates a root tool of the given type in the main view, selects it, and describes
 * the action with a localized message chosen by tool type.
 */
package cynezo.ui.sceneroot.main;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;

public record CreateRootToolCommand(MainView mainView, ToolType toolType) implements Command {
  @Override
  public void execute() throws IOException {
    mainView.createRootToolAndSelectIt(toolType);
  }

  @Override
  public String getActivityDescription() {
    // With no default branch, this switch compiles only if every ToolType constant is listed.
    String activityKey =
        switch (toolType) {
          case KWIC -> "activity.createdKwicTool";
          case GRAPHCOLL -> "activity.createdGraphCollTool";
          case WORDS -> "activity.createdWordsTool";
          case TEXT -> "activity.createdTextTool";
        };

    return I18n.getMessage(activityKey);
  }
}
