/*
 * Popup view for filtering an attribute column whose values are strings that may parse as numbers.
 * setUp reads every value in the tool's unfiltered rows and splits them into parseable numbers and
 * leftover strings. It then seeds the inherited NumberSelectorView with the observed range and the
 * strings as checkbox choices, restoring an earlier filter's selection if one exists. createFilter
 * turns the current low and high values and the checked strings into a predicate, collects the
 * corpus values it accepts, and wraps everything in a NumberAttributeFilter. setUp must run before
 * createFilter, which relies on the fields it sets.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.util.Pair;

import cynezo.corpus.AttributeValueTree;
import cynezo.ui.sceneroot.main.toolwrapper.FilterableToolView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.AttributeColumn;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.NumberSelectorView;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfigApplier;
import cynezo.ui.util.NullUtil;

public class NumberAttributeFilterView<T> extends NumberSelectorView implements FilterCreator<NumberAttributeFilter> {

    /**
     * Never changed in this class, so the view always reports itself valid.
     */
    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper(true);

    private FilterableToolView<T> filterableToolView;
    private AttributeColumn<T> column;
    private String elementName;
    private String attributeName;

    public void setUp(FilterableToolView<T> filterableToolView, AttributeColumn<T> column) {
        this.filterableToolView = filterableToolView;
        this.column = column;
        this.elementName = column.elementName;
        this.attributeName = column.attributeName;

        List<Double> numbers;
        List<String> strings;
        Pair<List<Double>, List<String>> numbersAndStrings = getNumbersAndStrings();
        numbers = numbersAndStrings.getKey();
        strings = numbersAndStrings.getValue();

        // With no parseable numbers the range defaults to 0 to 1. Example: values 3, x and 7.5
        // give min 3.0, max 7.5 and the single string x.
        double min = numbers.stream().min(Double::compareTo).orElse(0d);
        double max = numbers.stream().max(Double::compareTo).orElse(1d);

        // check if filters already exist and if they do pass them in
        NumberAttributeFilter existingPredicateFilter = (NumberAttributeFilter) NullUtil.convertNpeToNull(() ->
            filterableToolView.getFilterForColumn(column).predicateFilter);
        // A null result means no earlier filter was found for the column, so the full observed
        // range and every string start selected.
        if (existingPredicateFilter == null) {
            setUp(column.attributeType, min, max, min, max, strings, strings);
        } else {
            // The cast assumes any existing filter on this column is a NumberAttributeFilter. Its
            // saved bounds and strings become the initial selection, while the freshly observed
            // range and strings still set the limits and choices.
            setUp(column.attributeType, min, max, existingPredicateFilter.min, existingPredicateFilter.max,
                strings, existingPredicateFilter.stringValues);
        }
    }

    @Override public ReadOnlyBooleanProperty getValidProperty() {
        return validProperty.getReadOnlyProperty();
    }

    @Override public NumberAttributeFilter createFilter() {
        // Built first so that the tree and the returned filter rest on the same snapshot of the
        // selection.
        Predicate<String> predicate = createPredicate();
        AttributeValueTree attributeValues = new AttributeValueTree();
        // Every value of this attribute in the whole corpus is tested, not just the rows shown,
        // and only accepted ones go into the tree.
        filterableToolView.getCorpus().getAttributeValues().getValues(elementName, attributeName).forEach(s -> {
            if (predicate.test(s)) {
                attributeValues.put(elementName, attributeName, s);
            }
        });

        // The selected set is passed directly; the predicate relies on its own copy made in
        // createPredicate.
        return new NumberAttributeFilter(
            attributeValues,
            predicate,
            getLowValue(), getHighValue(),
            checkBoxList.selectedValues
        );
    }

    private Pair<List<Double>, List<String>> getNumbersAndStrings() {
        Function<T, List<String>> columnValueFactory = filterableToolView.getColumnValueFactory(column);
        // Rows whose value list is null are skipped, and the remaining lists are flattened, so one
        // row can contribute several values.
        Stream<String> valuesStream = filterableToolView.getUnfilteredRows().stream()
            .map(columnValueFactory)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream);

        List<Double> numbers = new ArrayList<>();
        List<String> strings = new ArrayList<>();

        // Anything Double.parseDouble accepts counts as a number, including NaN and Infinity;
        // everything else becomes a string. Duplicate numbers are kept, which does not change min
        // or max.
        valuesStream.forEach(s -> {
            try {
                numbers.add(Double.parseDouble(s));
            } catch (NumberFormatException e) {
                strings.add(s);
            }
        });

        OverlayConfigApplier overlayConfigApplier =
            new OverlayConfigApplier(filterableToolView.getCorpus().getSubcorpusOverlayConfig());
        // Strings are de-duplicated before the subcorpus overlay config filters and reorders them
        // for display.
        List<String> sortedStrings = overlayConfigApplier.filterAndReorder(
            elementName, attributeName, strings.stream().distinct().collect(Collectors.toList()));

        return new Pair<>(numbers, sortedStrings);
    }

    private Predicate<String> createPredicate() {
        // Bounds and checked strings are copied now, so later edits in the view do not alter a
        // filter already built.
        double min = getLowValue(), max = getHighValue();
        Set<String> strings = new HashSet<>(checkBoxList.selectedValues);
        return s -> {
            try {
                // The range is inclusive at both ends. NaN parses but fails both comparisons, so
                // it is rejected and never checked against the string set.
                double val = Double.parseDouble(s);
                return min <= val && val <= max;
            } catch (NumberFormatException e) {
                return strings.contains(s);
            }
        };
    }
}
