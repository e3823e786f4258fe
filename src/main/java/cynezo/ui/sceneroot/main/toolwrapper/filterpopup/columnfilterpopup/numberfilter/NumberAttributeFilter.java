/*
 * Holds a filter on a text attribute that is read as numbers. It combines a numeric range with a
 * set of non-numeric values that also pass, plus the AttributeValueTree and single-value predicate
 * handed to AttributeFilter. getDisplayString renders the choice compactly for the UI, and
 * toString gives a numberRange(...) form with quoted, escaped strings. equals and hashCode use the
 * value tree, both bounds and the string set, but not the predicate.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import cynezo.corpus.AttributeValueTree;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.AttributeFilter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.Escaper;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

public class NumberAttributeFilter extends AttributeFilter {

    /**
     * Bounds of the numeric range; an infinite bound is shown as an open side by getDisplayString.
     */
    public final double min, max;

    public final Set<String> stringValues;

    public NumberAttributeFilter(
        AttributeValueTree attributeValues,
        Predicate<String> singleValuePredicate,
        double min, double max,
        Set<String> stringValues) {

        super(attributeValues, singleValuePredicate);
        this.min = min;
        this.max = max;
        // Wrapped unmodifiable, so the set cannot be changed through this field, though the
        // wrapper is a view and still reflects later changes to the caller's set.
        this.stringValues = Collections.unmodifiableSet(stringValues);
    }

    @Override public String getDisplayString()  {
        String minString = StatisticsFormatter.toDecimalPlacesAsNecessary(min, 2);
        String maxString = StatisticsFormatter.toDecimalPlacesAsNecessary(max, 2);

        // Both bounds infinite means every number is in range, so this returns early and no string
        // values are appended.
        if (min == Double.NEGATIVE_INFINITY && max == Double.POSITIVE_INFINITY) {
            return " " + I18n.getMessage("filter.displayString.numberRange", "-∞", "∞");
        }

        String ret;
        // Equal bounds are checked before the open-ended cases, so a single value shows as " = "
        // plus that number even when one side would otherwise read as open.
        if (min == max) {
            ret = " = " + minString;
        } else if (min == Double.NEGATIVE_INFINITY) {
            ret = " ≤ " + maxString;
        } else if (max == Double.POSITIVE_INFINITY) {
            ret = " ≥ " + minString;
        } else {
            ret = " " + I18n.getMessage("filter.displayString.numberRange", minString, maxString);
        }

        // A single extra string is named in the message, several get a generic note, and none adds
        // nothing.
        switch (stringValues.size()) {
            case 0:
                break;
            case 1:
                ret += " " + I18n.getMessage("filter.displayString.orOtherValue", CollectionUtil.getAny(stringValues));
                break;
            default:
                ret += " " + I18n.getMessage("filter.displayString.orOtherValues");
        }

        return ret;
    }

    @Override public String toString() {
        // Example: min 1.0, max 5.0 and the string n/a give numberRange(1.0, 5.0, "n/a"); strings
        // follow in the set's iteration order.
        return "numberRange(" + min + ", " + max + stringValues.stream().map(s -> ", \"" + Escaper.escapeDoubleQuotes(s) + "\"").collect(Collectors.joining()) + ")";
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NumberAttributeFilter that = (NumberAttributeFilter) obj;
        return Objects.equals(attributeValues, that.attributeValues) &&
            Objects.equals(min, that.min) &&
            Objects.equals(max, that.max) &&
            Objects.equals(stringValues, that.stringValues);
    }

    @Override public int hashCode() {
        // Uses the same four fields as equals, keeping the two consistent.
        return Objects.hash(attributeValues, min, max, stringValues);
    }
}
