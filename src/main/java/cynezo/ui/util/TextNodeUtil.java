package cynezo.ui.util;

import javafx.beans.value.ObservableValue;
import javafx.scene.text.Text;

/**
 * A set of utility methods for working with text nodes.
 */
public class TextNodeUtil {
    public static Text createTextNode(ObservableValue<String> stringProperty) {
        // The text stays bound, so calling setText on the node afterwards throws.
        Text textNode = new Text();
        textNode.textProperty().bind(stringProperty);
        return textNode;
    }
}
