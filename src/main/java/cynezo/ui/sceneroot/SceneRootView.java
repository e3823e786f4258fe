/*
 * Holds the injected root stack pane and replaces its children with one node.
 */
package cynezo.ui.sceneroot;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class SceneRootView {

  @FXML private StackPane root;

  public void setContents(Node contents) {
    root.getChildren().setAll(contents);
  }
}
