/*
 * Contract for an add-corpora tab: a set-up step and its action nodes.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay;

import java.util.List;

import javafx.scene.Node;

public interface AddCorporaTabView {
    void setUp();
    List<Node> getActionNodes();
}
