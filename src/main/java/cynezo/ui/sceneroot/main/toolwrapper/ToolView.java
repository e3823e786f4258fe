package cynezo.ui.sceneroot.main.toolwrapper;

import javafx.scene.Node;

import cynezo.ui.sceneroot.main.ToolType;

/**
 * A tool hosted by the wrapper, identified by its ToolType and searchable.
 */
public interface ToolView extends Searchable {
    ToolType getToolType();

    /**
     * @return the {@link Node} defining the root of this {@link ToolView}
     */
    Node getRoot();
}
