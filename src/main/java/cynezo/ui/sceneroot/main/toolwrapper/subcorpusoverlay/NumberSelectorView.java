/*
 * Controller for a numeric range filter made of a two-thumb slider, a text field for each end and
 * a checklist of extra string values. setUp stores the attribute type and initial range,
 * configures the slider scale, applies the selection and then installs bindings. Each text field
 * switches direction with its focus: while focused, typed text sets the value and moves the thumb;
 * otherwise the thumb sets the value and the text shows it formatted. The low and high values are
 * kept apart from the thumbs, so they can lie beyond the slider range, infinities included. A
 * shared flag reports whether the user is still mid-edit.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import cynezo.ui.node.CheckBoxListView;
import cynezo.util.ListenerManager;
import cynezo.util.StatisticsFormatter;

import org.controlsfx.control.RangeSlider;

public class NumberSelectorView implements TypedSelectorView
{
    @FXML protected RangeSlider rangeSlider;
    @FXML protected TextField lowTextField, highTextField;
    @FXML protected CheckBoxListView<String> checkBoxList;

    private final ReadOnlyBooleanWrapper isChangingProperty = new ReadOnlyBooleanWrapper(false);

    private final ListenerManager listenerManager = new ListenerManager();
    /**
     * The bounds as the user set them; unlike the thumbs, they are not held within the slider's
     * min and max.
     */
    private final DoubleProperty lowValueProperty = new SimpleDoubleProperty();
    private final DoubleProperty highValueProperty = new SimpleDoubleProperty();

    /**
     * True only for INTEGER attributes; in that case slider positions and typed numbers are
     * rounded to whole numbers.
     */
    private boolean integersOnly;

    public void setUp(AttributeType attributeType, double min, double max, double lowValue, double highValue,
                      List<String> stringValues, Collection<String> selectedStringValues)
    {
        integersOnly = attributeType == AttributeType.INTEGER;
        lowValueProperty.set(lowValue);
        highValueProperty.set(highValue);

        setUpComponents(min, max, stringValues);
        setInitialSelection(lowValue, highValue, selectedStringValues);
        // Bindings come last, so setting the initial text and thumbs neither runs the value
        // listeners nor flags an edit.
        setUpBindings();
    }

    @Override
    public ObservableSet<String> getSelectedStringValues()
    {
        return checkBoxList.selectedValues;
    }

    public double getLowValue()
    {
        return lowValueProperty.get();
    }

    public double getHighValue()
    {
        return highValueProperty.get();
    }

    @Override
    public ReadOnlyBooleanProperty getIsChangingProperty()
    {
        return isChangingProperty.getReadOnlyProperty();
    }

    private void setUpComponents(double min, double max, List<String> stringValues)
    {
        rangeSlider.setMin(min);
        rangeSlider.setMax(max);
        // Default scale is four major intervals, with a floor of 0.001 so a zero-width range still
        // gets a positive unit. The keyboard step is a tenth of the range, capped at 1. For
        // example, 0..100 gives ticks every 25 and a step of 1.
        rangeSlider.setMajorTickUnit(Math.max((max - min) / 4, 0.001));
        rangeSlider.setBlockIncrement(Math.min((max - min) / 10, 1));

        if (integersOnly) {
            // For integers the range is split into the largest of 4, 3, 2 or 1 whole parts. For
            // example, range 12 gives unit 3 with 2 minor ticks, and range 7 gives unit 7 with
            // none. A zero range yields unit 0, which is raised to 1.
            int range = (int) (max - min);
            int majorTickUnit = range / getBiggestDivisorUpTo4(range);
            rangeSlider.setMajorTickUnit(Math.max(majorTickUnit, 1));
            rangeSlider.setMinorTickCount(getBiggestDivisorUpTo4(majorTickUnit) - 1);
        }

        checkBoxList.setItems(FXCollections.observableList(stringValues));
        if (stringValues.isEmpty()) {
            checkBoxList.setManaged(false);
        }
    }

    /**
     * Returns the first of 4, 3 or 2 that divides n, else 1; zero counts as divisible by 4.
     */
    private int getBiggestDivisorUpTo4(int n)
    {
        if (n % 4 == 0) {
            return 4;
        } else if (n % 3 == 0) {
            return 3;
        } else if (n % 2 == 0) {
            return 2;
        } else {
            return 1;
        }
    }

    private void setInitialSelection(double lowValue, double highValue, Collection<String> selectedStringValues)
    {
        // These texts are replaced by the formatted value as soon as the unfocused-direction
        // binding is installed.
        lowTextField.setText(String.valueOf(lowValue));
        highTextField.setText(String.valueOf(highValue));
        rangeSlider.setLowValue(lowValue);
        rangeSlider.setHighValue(highValue);
        // The pair is applied a second time in case the slider keeps the low thumb at or below the
        // high one. Any value blocked by the old thumb positions in the first pass is then applied
        // in the second.
        rangeSlider.setLowValue(lowValue);
        rangeSlider.setHighValue(highValue);
        checkBoxList.selectedValues.addAll(selectedStringValues);
    }

    private void setUpBindings()
    {
        setUpSliderAndTextFieldBindings();
        setUpIsChangingBindings();
    }

    private void setUpSliderAndTextFieldBindings()
    {
        if (integersOnly) {
            // In integer mode each thumb snaps to the nearest whole number as it moves. The re-set
            // fires this listener again with a value that is already whole, which changes nothing.
            rangeSlider.lowValueProperty().addListener((observableValue, oldValue, newValue) ->
                rangeSlider.setLowValue(Math.round(newValue.doubleValue())));
            rangeSlider.highValueProperty().addListener((observableValue, oldValue, newValue) ->
                rangeSlider.setHighValue(Math.round(newValue.doubleValue())));
        }

        // Each end gets its own limits: the low end runs from the slider minimum up to the high
        // value, and the high end from the low value up to the slider maximum.
        bindAlternately(rangeSlider.lowValueProperty(), lowTextField, lowValueProperty, rangeSlider.minProperty(),
            highValueProperty);
        bindAlternately(rangeSlider.highValueProperty(), highTextField, highValueProperty, lowValueProperty,
            rangeSlider.maxProperty());
    }

    private void bindAlternately(DoubleProperty thumbProperty, TextField textField, DoubleProperty valueProperty,
                                 DoubleProperty minProperty, DoubleProperty maxProperty)
    {
        // Focus changes flip the binding direction, and the direct call below sets the starting
        // direction.
        textField.focusedProperty().addListener((observableValue, wasFocused, isFocused) ->
            setBindDirection(thumbProperty, textField.textProperty(), valueProperty, minProperty, maxProperty,
                isFocused));
        setBindDirection(thumbProperty, textField.textProperty(), valueProperty, minProperty, maxProperty,
            textField.isFocused());
    }

    private void setBindDirection(DoubleProperty thumbProperty, StringProperty textProperty,
                                  DoubleProperty valueProperty, DoubleProperty minProperty, DoubleProperty maxProperty,
                                  boolean bindForward)
    {
        if (bindForward) {
            // While the text field has focus, typed text drives the value and the slider thumb
            textProperty.unbind();
            // Any text binding and the thumb listener from the unfocused mode are removed first,
            // so the two directions never run together. Unbinding is also needed because a bound
            // text property cannot take typed text.
            listenerManager.detachAll(thumbProperty);
            listenerManager.attach(textProperty, (observable, oldString, newString) -> {
                try {
                    // Text that fails to parse leaves the value and thumb unchanged. Otherwise a
                    // low value above the high one is cut to it, and a high value below the low
                    // one is raised to it. The value keeps the result even outside the slider
                    // range, while the thumb is held inside it. For example, on a 0..100 slider
                    // with high at 80, typing 150 in the low field sets low to 80. Typing
                    // -infinity sets low to negative infinity with its thumb at 0.
                    double newValue = parseDouble(newString);
                    if (Double.isNaN(newValue)) {
                        throw new NumberFormatException();
                    }
                    // Infinities skip rounding, because Math.round would turn them into long
                    // limits.
                    if (integersOnly && Double.isFinite(newValue)) {
                        newValue = Math.round(newValue);
                    }
                    // The identity of the text property tells which end this listener serves.
                    if (textProperty == lowTextField.textProperty()) {
                        newValue = Math.min(newValue, maxProperty.get());
                    } else {
                        newValue = Math.max(newValue, minProperty.get());
                    }
                    valueProperty.set(newValue);
                    thumbProperty.set(Math.min(Math.max(newValue, minProperty.get()), maxProperty.get()));
                } catch (ParseException ignore) {}
            });
        } else {
            // The typed-text listener is detached so that text produced by the binding is not
            // parsed back into the value.
            listenerManager.detachAll(textProperty);
            // Bind the text field to the formatted value property
            textProperty.bind(Bindings.createStringBinding(
                () -> StatisticsFormatter.toDecimalPlacesAndSigFigs(valueProperty.get(), integersOnly ? 0 : 2,
                integersOnly ? 1 : 3), valueProperty));
            // Keep the value property up-to-date
            listenerManager.attach(thumbProperty, observable -> {
                // Thumb moves update the value, rounded for integers, so outside focus the value
                // follows the slider.
                double newValue = integersOnly ? Math.round(thumbProperty.get()) : thumbProperty.get();
                valueProperty.set(newValue);
            });
        }
    }

    /**
     * Accepts "infinity" in any case or the infinity sign, optionally preceded by one of several
     * minus characters. Other text goes to StatisticsFormatter.parseWholeString. For example,
     * "-Infinity" gives negative infinity.
     */
    private double parseDouble(String str)
    throws ParseException
    {
        if (isInfinity(str)) {
            return Double.POSITIVE_INFINITY;
        } else if (!str.isEmpty() && List.of("-", "\u2212", "\uFE63", "\uFF0D").contains(str.substring(0, 1)) &&
            isInfinity(str.substring(1))) {
            return Double.NEGATIVE_INFINITY;
        } else {
            return StatisticsFormatter.parseWholeString(str).doubleValue();
        }
    }

    private boolean isInfinity(String str)
    {
        return List.of("infinity", "\u221E").contains(str.toLowerCase(Locale.ROOT));
    }

    private void setUpIsChangingBindings()
    {
        // Typing in either field starts an edit, and the edit ends only when that field loses
        // focus.
        lowTextField.setOnKeyTyped(keyEvent -> isChangingProperty.set(true));
        highTextField.setOnKeyTyped(keyEvent -> isChangingProperty.set(true));

        ChangeListener<Boolean> focusListener = (observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                isChangingProperty.set(false);
            }
        };
        lowTextField.focusedProperty().addListener(focusListener);
        highTextField.focusedProperty().addListener(focusListener);

        // Dragging a thumb marks an edit for exactly as long as the slider reports that thumb as
        // changing.
        ChangeListener<Boolean> sliderListener = (observable, wasChanging, isChanging) ->
            isChangingProperty.set(isChanging);
        rangeSlider.lowValueChangingProperty().addListener(sliderListener);
        rangeSlider.highValueChangingProperty().addListener(sliderListener);

        // Checkbox toggles pulse the flag true and then false to report a finished change.
        checkBoxList.selectedValues.addListener((InvalidationListener) observable -> {
            isChangingProperty.set(true);
            isChangingProperty.set(false);
        });
    }
}
