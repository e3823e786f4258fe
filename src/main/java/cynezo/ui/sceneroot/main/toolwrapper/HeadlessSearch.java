/*
 * An abstract Task with a Boolean result whose subclasses also supply the Command and ToolType
 * they belong to.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.util.concurrent.Task;

public abstract class HeadlessSearch extends Task<Boolean> {

    public abstract Command getCommand();

    public abstract ToolType getToolType();
}
