/*
 * Scene-graph walkers. One tests ancestry by climbing parent links. The other applies an action
 * depth-first to a node and to everything reachable from it, including menu items and tooltips,
 * which are not children.
 */
package cynezo.ui.util;

import java.util.function.Consumer;

import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;

public class NodeUtil
{
    public static boolean isDescendantOf(final Node potentialDescendant, final Node node)
    {
        // Climbing past the root without a match ends at null and returns false.
        if (potentialDescendant == null || node == null)
        {
            return false;
        }
        else if (potentialDescendant == node)
        {
            // A node counts as its own descendant.
            return true;
        }
        else
        {
            return isDescendantOf(potentialDescendant.getParent(), node);
        }
    }

    public static void forEverythingInSubgraph(final Node node, final Consumer<EventTarget> action)
    {
        // Pre-order: the node is handled before its children.
        action.accept(node);

        if (node instanceof Parent)
        {
            ((Parent) node).getChildrenUnmodifiable().forEach((child) -> forEverythingInSubgraph(child, action));
        }

        if (node instanceof MenuButton)
        {
            final MenuButton menuButton = (MenuButton) node;
            // MenuItems are not Nodes, so they are visited separately; only their graphics are
            // walked further.
            menuButton.getItems().forEach((final MenuItem menuItem) ->
            {
                action.accept(menuItem);
                if (menuItem.getGraphic() != null)
                {
                    forEverythingInSubgraph(menuItem.getGraphic(), action);
                }
            });
        }

        // Any exception here, for example from a tooltip without a scene, is swallowed and ends
        // the walk for this node.
        try
        {
            // ugly but Node has no public method for getting the Tooltip
            final Tooltip tooltip = (Tooltip) node.getProperties().get("javafx.scene.control.Tooltip");
            if (tooltip != null)
            {
                action.accept(tooltip);
                // The tooltip's own scene is walked too, so its content nodes also get the action.
                forEverythingInSubgraph(tooltip.getScene().getRoot(), action);
            }
        }
        catch (final Exception e)
        {
            // ignore silently
        }
    }
}
