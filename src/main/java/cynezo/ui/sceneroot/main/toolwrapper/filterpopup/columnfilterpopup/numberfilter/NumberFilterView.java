/*
 * Popup view for filtering a numeric table column. The public setUp scans the column's numbers for
 * the finite min and max, sets non-finite values aside and chooses integer or real input. The
 * private setUp then seeds the inherited NumberSelectorView and restores a previous NumberFilter
 * if the column has one. createFilter reads back the low and high values and the checked
 * non-finite values, converted from strings to doubles, into a new NumberFilter.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.control.TableColumn;

import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.AttributeType;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.NumberSelectorView;
import cynezo.ui.util.NullUtil;
import cynezo.util.collection.CollectionUtil;

public class NumberFilterView extends NumberSelectorView implements FilterCreator<NumberFilter> {

    /**
     * Never changed in this class, so the view always reports itself valid.
     */
    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper(true);

    public <T, U> void setUp(Filterable<T> filterable, TableColumn<T, U> column, List<U> numbers) {
        // without any numbers, fall back to a default range of 0 to 1
        if (numbers.isEmpty()) {
            setUp(filterable, column, 0, 1, Set.of(), AttributeType.INTEGER);
        } else {
            boolean integersOnly = true;

            // Both bounds start at the first number even if it is non-finite; the loop replaces a
            // non-finite bound with the first finite value it meets. Example: Infinity, 3, 1
            // yields min 1 and max 3, with Infinity set aside. If no value is finite, the bounds
            // stay at the first value.
            double min = toDouble(numbers.get(0));
            double max = toDouble(numbers.get(0));

            Set<Double> nonFiniteValues = new HashSet<>();

            for (U number : numbers) {
                // A single non-Integer value, such as a Double, makes the whole column real.
                integersOnly &= number instanceof Integer;
                double n = toDouble(number);

                if (Double.isFinite(n)) {
                    min = Double.isFinite(min) ? Math.min(min, n) : n;
                    max = Double.isFinite(max) ? Math.max(max, n) : n;
                } else {
                    nonFiniteValues.add(n);
                }
            }

            setUp(filterable, column, min, max, nonFiniteValues, integersOnly ? AttributeType.INTEGER : AttributeType.REAL);
        }
    }


    private <T> void setUp(
        Filterable<T> filterable, TableColumn<T, ?> column,
        double min, double max,
        Set<Double> nonFiniteValues,
        AttributeType attributeType) {

        NumberFilter existingFilter = (NumberFilter) NullUtil.convertNpeToNull(() -> filterable.getFilterForColumn(column).predicateFilter);
        List<String> nonFiniteStrings = stringifyDoubles(nonFiniteValues);
        if (existingFilter == null) {
            // With no earlier filter the selection starts fully open, from -∞ to ∞, with every
            // non-finite value checked.
            setUp(attributeType, min, max, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, nonFiniteStrings, nonFiniteStrings);
        } else {
            // The cast assumes any existing filter on this column is a NumberFilter; its bounds
            // and extreme values become the initial selection.
            setUp(attributeType, min, max, existingFilter.min, existingFilter.max, nonFiniteStrings, stringifyDoubles(existingFilter.extremeValues));
        }
    }

    @Override public ReadOnlyBooleanProperty getValidProperty() {
        return validProperty.getReadOnlyProperty();
    }

    @Override public NumberFilter createFilter() {
        return new NumberFilter(getLowValue(), getHighValue(), doublifyStrings(checkBoxList.selectedValues));
    }

    /**
     * Values must be Integer or Double; any other Number type fails the cast to double with a
     * ClassCastException.
     */
    private <U> double toDouble(U number) {
        if (number instanceof Integer) {
            return (int) number;
        }
        return (double) number;
    }

    private List<String> stringifyDoubles(Set<Double> doubles) {
        // String.valueOf and Double.parseDouble round-trip, so the strings shown as choices, such
        // as Infinity or NaN, parse back to the same doubles in doublifyStrings.
        return doubles.stream().map(String::valueOf).collect(Collectors.toList());
    }

    private Set<Double> doublifyStrings(Set<String> strings) {
        return CollectionUtil.map(strings, Double::parseDouble);
    }
}
