package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import cynezo.corpus.AttributeValueTree;
import cynezo.ui.sceneroot.main.toolwrapper.FilterableToolView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.AttributeColumn;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfigApplier;

/**
 * Allows the user to choose a filter which limits a corpus data table column to tokens with a set
 * of given attribute values.
 */
public class CategoricalAttributeFilterView<T> extends CategoricalFilterView {

  private String elementName;
  private String attributeName;

  /**
   * Sets up the {@code CategoricalAttributeFilterView} for a given {@code FilterableToolView} and
   * {@code AttributeColumn}.
   *
   * @param filterableToolView the {@code FilterableToolView} which the {@code AttributeColumn}
   * belongs to.
   * @param column the {@code AttributeColumn} the configuration is set up for.
   *
   */
  public void setUp(FilterableToolView<T> filterableToolView, AttributeColumn<T> column) {
    // Kept in fields because createFilter needs them after setUp has returned.
    elementName = column.elementName;
    attributeName = column.attributeName;

    OverlayConfigApplier configApplier
        = new OverlayConfigApplier(filterableToolView.getCorpus().getSubcorpusOverlayConfig());

    Function<T, List<String>> columnValueFactory
        = filterableToolView.getColumnValueFactory(column);

    // Values are collected from all unfiltered rows, so values hidden by the current filter are
    // still offered. Rows whose factory gives null are skipped, and one row can contribute several
    // values. Duplicates keep their first-occurrence order.
    List<String> distinctValues
        = filterableToolView.getUnfilteredRows().stream()
        .map(columnValueFactory)
        .filter(Objects::nonNull)
        .flatMap(Collection::stream)
        .distinct()
        .collect(Collectors.toList());

    // The subcorpus overlay configuration may drop or reorder the values for this element and
    // attribute before they are listed.
    List<String> values = configApplier.filterAndReorder(elementName, attributeName, distinctValues);

    ColumnFilter<?> existingFilter = filterableToolView.getFilterForColumn(column);
    // Reopening a filtered column preselects the old values. The cast assumes any filter on this
    // column is a CategoricalAttributeFilter.
    setUp(
        values,
        existingFilter == null ? Set.of() :
            ((CategoricalAttributeFilter) existingFilter.predicateFilter).values
    );
  }

  @Override
  public CategoricalAttributeFilter createFilter() {
    AttributeValueTree attributeValues = new AttributeValueTree();
    // Every selected value is recorded under this column's element and attribute.
    for (String selectedValue : selectedValues) {
      attributeValues.put(elementName, attributeName, selectedValue);
    }
    return new CategoricalAttributeFilter(attributeValues, selectedValues);
  }

}
