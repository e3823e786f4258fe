/*
 * Builds a filter for a date attribute column from the values the column actually holds: setUp
 * gathers the distinct values over the unfiltered rows, splits them into ISO dates and other
 * strings, and hands a date range and string choices to the DateSelectorView base. createFilter
 * then walks the same gathered values and keeps each date inside the chosen range and each chosen
 * non-date string. setUp must run before createFilter, since values and the element and attribute
 * names are only set there.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.datefilter;

import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import cynezo.corpus.AttributeValueTree;
import cynezo.ui.sceneroot.main.toolwrapper.FilterableToolView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter.CategoricalAttributeFilter;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.AttributeColumn;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.DateSelectorView;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfigApplier;
import cynezo.util.LocalDateUtil;

/**
 * Allows the user to choose a filter which limits a date attribute column to a range of dates, plus any of the
 * attribute's values which are not dates. The filter keeps the attribute values so chosen.
 */
public class DateAttributeFilterView<T> extends DateSelectorView implements FilterCreator<CategoricalAttributeFilter> {

    /**
     * The wrapper starts true and this class never changes it, so the choice always reads as
     * valid.
     */
    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper(true);

    private String elementName;
    private String attributeName;
    private List<String> values;

    public void setUp(FilterableToolView<T> filterableToolView, AttributeColumn<T> column) {
        this.elementName = column.elementName;
        this.attributeName = column.attributeName;

        // The column value factory gives each row a collection of values or null; nulls are
        // dropped and distinct leaves one entry per value across all rows.
        values = filterableToolView.getUnfilteredRows().stream()
            .map(filterableToolView.getColumnValueFactory(column))
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .distinct()
            .toList();
        List<LocalDate> dates = values.stream().map(LocalDateUtil::parseIsoDate).filter(Objects::nonNull).toList();
        // Values that do not parse as dates go through the subcorpus overlay config, which may
        // drop or reorder them before they become the string choices.
        List<String> strings = new OverlayConfigApplier(filterableToolView.getCorpus().getSubcorpusOverlayConfig())
            .filterAndReorder(elementName, attributeName,
                values.stream().filter(value -> LocalDateUtil.parseIsoDate(value) == null).toList());
        // With no date values the range collapses to today: min falls back to now and max falls
        // back to min.
        LocalDate minDate = dates.stream().min(LocalDate::compareTo).orElse(LocalDate.now());
        LocalDate maxDate = dates.stream().max(LocalDate::compareTo).orElse(minDate);

        // check if a filter already exists and if it does pass in its values
        ColumnFilter<?> existingFilter = filterableToolView.getFilterForColumn(column);
        if (existingFilter == null) {
            setUp(minDate, maxDate, minDate, maxDate, strings, strings);
        } else {
            // The selected range is rebuilt from the earliest and latest selected dates, falling
            // back to the full range when no selected value is a date, and only previously
            // selected strings stay ticked.
            Set<String> selectedValues = ((CategoricalAttributeFilter) existingFilter.predicateFilter).values;
            List<LocalDate> selectedDates = selectedValues.stream()
                .map(LocalDateUtil::parseIsoDate).filter(Objects::nonNull).toList();
            setUp(minDate, maxDate,
                selectedDates.stream().min(LocalDate::compareTo).orElse(minDate),
                selectedDates.stream().max(LocalDate::compareTo).orElse(maxDate),
                strings, strings.stream().filter(selectedValues::contains).toList());
        }
    }

    @Override
    public ReadOnlyBooleanProperty getValidProperty() {
        return validProperty.getReadOnlyProperty();
    }

    @Override
    public CategoricalAttributeFilter createFilter() {
        Set<String> selectedValues = new HashSet<>();
        AttributeValueTree attributeValues = new AttributeValueTree();
        for (String value : values) {
            LocalDate date = LocalDateUtil.parseIsoDate(value);
            // Both bounds are inclusive, so with a range of 2020-01-01 to 2020-12-31 the value
            // 2020-12-31 is kept and 2021-01-01 is not.
            if (date == null ? getSelectedStringValues().contains(value)
                    : !date.isBefore(getStartDate()) && !date.isAfter(getEndDate())) {
                selectedValues.add(value);
                attributeValues.put(elementName, attributeName, value);
            }
        }
        return new CategoricalAttributeFilter(attributeValues, selectedValues);
    }
}
