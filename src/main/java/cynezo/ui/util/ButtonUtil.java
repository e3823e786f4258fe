/*
 * Creates buttons with optional text, graphic, tooltip and style classes; every overload ends in
 * the Collection overload, passing null for whatever it omits, and every button gets the same
 * mnemonic and picking settings.
 */
package cynezo.ui.util;

import java.util.Arrays;
import java.util.Collection;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

public class ButtonUtil {

    public static Button createButton(final ObservableValue<String> stringProperty, final String... styleClasses) {
        // The cast picks the String overload, since a bare null would fit the Node overload as
        // well.
        final Button button = createButton((String)null, styleClasses);
        button.textProperty().bind(stringProperty);
        return button;
    }

    public static Button createButton(final String text, final String... styleClasses) {
        return createButton(text, null, null, styleClasses);
    }

    public static Button createButton(final String text, final Tooltip tooltip, final String... styleClasses) {
        return createButton(text, null, tooltip, styleClasses);
    }

    public static Button createButton(final Node graphic, final String... styleClasses) {
        return createButton(null, graphic, null, styleClasses);
    }

    public static Button createButton(final Node graphic, final Tooltip tooltip, final String... styleClasses) {
        return createButton(null, graphic, tooltip, styleClasses);
    }

    public static Button createButton(final String text, final Node graphic,
            final Tooltip tooltip, final String... styleClasses) {
        return createButton(text, graphic, tooltip, Arrays.asList(styleClasses));
    }

    public static Button createButton(final String text, final Node graphic, final Tooltip tooltip,
            final Collection<String> styleClasses) {
        final Button button = new Button(text, graphic);
        // With mnemonic parsing off, underscores in the text are shown literally rather than read
        // as keyboard shortcuts.
        button.setMnemonicParsing(false);
        // Clicks count only on the button's visible shape, not on its whole bounding rectangle.
        button.setPickOnBounds(false);
        button.setTooltip(tooltip);
        button.getStyleClass().addAll(styleClasses);
        return button;
    }
}
