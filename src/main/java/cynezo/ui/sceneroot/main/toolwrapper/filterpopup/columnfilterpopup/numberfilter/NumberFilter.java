/*
 * Filters numeric table cells: a value passes if it lies within the inclusive min..max range or
 * equals one of the selected extreme values. The predicate is built in the constructor and handed
 * to PredicateFilter. getDisplayString, toString, equals and hashCode describe and compare the
 * filter through the same three fields.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.PredicateFilter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

public class NumberFilter extends PredicateFilter<Number> {

    public final double min, max;

    /**
     * Lookup uses Double.equals, so a stored NaN matches a NaN cell even though NaN fails the
     * range test.
     */
    public final Set<Double> extremeValues;

    public NumberFilter(double min, double max, Set<Double> extremeValues) {
        // Example: min 1, max 10 and extreme values {Infinity}: 5 passes by range, Infinity passes
        // by the set and 11 fails.
        super(n ->
            // is the value either one of the selected extreme values
            extremeValues.contains(n.doubleValue()) ||
                // or within the range specified by the bounds
                min <= n.doubleValue() && n.doubleValue() <= max);

        this.min = min;
        this.max = max;
        // Stored as given, not copied; the predicate reads this same set.
        this.extremeValues = extremeValues;
    }

    @Override public String getDisplayString()  {
        String minString = StatisticsFormatter.toDecimalPlacesAsNecessary(min, 2);
        String maxString = StatisticsFormatter.toDecimalPlacesAsNecessary(max, 2);

        // condition for this filter to have no effect, i.e. all numbers are accepted
        if (min == Double.NEGATIVE_INFINITY && max == Double.POSITIVE_INFINITY) {
            return " " + I18n.getMessage("filter.displayString.numberRange", "-∞", "∞");
        }

        // bit of string logic to use more succinct text if possible
        String ret;
        if (min == max) {
            ret = " = " + minString;
        } else if (min == Double.NEGATIVE_INFINITY) {
            ret = " ≤ " + maxString;
        } else if (max == Double.POSITIVE_INFINITY) {
            ret = " ≥ " + minString;
        } else {
            ret = " " + I18n.getMessage("filter.displayString.numberRange", minString, maxString);
        }

        // A single extreme value is passed to the message as a Double, not a String.
        switch (extremeValues.size()) {
            case 0:
                break;
            case 1:
                ret += " " + I18n.getMessage("filter.displayString.orOtherValue", CollectionUtil.getAny(extremeValues));
                break;
            default:
                ret += " " + I18n.getMessage("filter.displayString.orOtherValues");
        }

        return ret;
    }

    @Override public String toString() {
        // Example: min 0.0, max 2.5 and extreme value Infinity give numberRange(0.0, 2.5,
        // Infinity).
        return "numberRange(" + min + ", " + max + extremeValues.stream().map(n -> ", " + n).collect(Collectors.joining()) + ")";
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NumberFilter that = (NumberFilter) obj;
        // Boxed comparison makes NaN bounds equal and treats 0.0 and -0.0 as different.
        return Objects.equals(min, that.min) &&
            Objects.equals(max, that.max) &&
            Objects.equals(extremeValues, that.extremeValues);
    }

    @Override public int hashCode() {
        return Objects.hash(min, max, extremeValues);
    }
}
