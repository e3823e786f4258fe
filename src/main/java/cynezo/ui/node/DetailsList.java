/*
 * Vertical list of "label: value" rows, each a TextFlow of a bold-styled label Text followed by
 * the value node. Every add method returns this so rows can be chained, and the addIfNotNull
 * variants skip a row whose value is null.
 */
package cynezo.ui.node;

import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class DetailsList extends VBox {

    public DetailsList() {
        // Sets 1 pixel of spacing between rows.
        super(1);
        getStyleClass().add("details-list");
    }

    public DetailsList addIfNotNull(String label, String value) {
        if(value != null) {
            add(label, value);
        }
        return this;
    }

    public DetailsList addIfNotNull(String label, Node node) {
        if(node != null) {
            add(label, node);
        }
        return this;
    }

    public DetailsList add(String label, String value) {
        return add(label, new Text(value));
    }

    public DetailsList add(String label, Node node) {
        this.getChildren().add(new TextFlow(createBoldText(label + ": "), node));
        return this;
    }

    private Text createBoldText(String str) {
        Text text = new Text(str);
        text.getStyleClass().add("soft-bold");
        return text;
    }
}
