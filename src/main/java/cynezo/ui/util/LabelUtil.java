/*
 * Label helpers that create a text-bound label, measure the width its content needs, and show the
 * full text as a tooltip only while the label is narrower than that width.
 */
package cynezo.ui.util;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

public class LabelUtil
{
    public static Label createLabel(
            final ObservableValue<String> stringProperty,
            final String... styleClasses)
    {
        final Label label = new Label();
        label.textProperty().bind(stringProperty);
        label.getStyleClass().addAll(styleClasses);
        return label;
    }

    /**
     * Wraps the measurement in a binding that is recomputed when the text, graphic, gap, preferred
     * width or layout bounds change, and exposes it read-only.
     */
    public static ReadOnlyDoubleProperty getUnclippedWidthProperty(final Label label)
    {
        final ReadOnlyDoubleWrapper unclippedWidthProperty = new ReadOnlyDoubleWrapper();

        unclippedWidthProperty.bind(Bindings.createDoubleBinding(
                () -> getUnclippedWidth(label),
                label.textProperty(),
                label.graphicProperty(),
                label.graphicTextGapProperty(),
                label.prefWidthProperty(),
                label.layoutBoundsProperty()));

        return unclippedWidthProperty.getReadOnlyProperty();
    }

    public static double getUnclippedWidth(final Label label)
    {
        // Preferred width with no height constraint, i.e. the width needed to show the text and
        // graphic without clipping.
        return label.prefWidth(-1);
    }

    public static void bindTooltipToTextWhenClipped(final Label label)
    {
        // Example: a label 80 wide whose text needs 120 gets a new Tooltip with its text; widening
        // it to 120 or more sets the tooltip to null. A fresh Tooltip is created on each
        // recompute.
        label.tooltipProperty().bind(Bindings.createObjectBinding(
                () -> label.getWidth() < getUnclippedWidth(label) ? new Tooltip(label.getText()) : null,
                getUnclippedWidthProperty(label), label.widthProperty(), label.textProperty()));
    }
}
