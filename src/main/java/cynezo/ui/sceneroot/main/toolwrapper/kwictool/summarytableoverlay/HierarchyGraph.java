/*
 * Builds a tree from summary table rows, in which each level groups the rows by the value at the
 * next index of getValues(). Each node holds the sum of valueFunction over its rows, a tooltip
 * made from its name and rows, and one child per distinct value at its index. Recursion stops when
 * a node has no rows or its index reaches the row's value count. The fields are public finals that
 * the page script reads.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import cynezo.util.collection.CollectionUtil;

public class HierarchyGraph {
    
    // Public so that it is accessible from JavaScript
    public final String name;
    public final double value;
    public final String tooltip;
    public final HierarchyGraph[] children;
    
    public HierarchyGraph(String rootName,
                          List<SummaryTableRow> rows,
                          ToDoubleFunction<SummaryTableRow> valueFunction,
                          BiFunction<String, List<SummaryTableRow>, String> tooltipFunction) {
        // Grouping starts at the first value of each row.
        this(rootName, rows, valueFunction, tooltipFunction, 0);
    }
    
    private HierarchyGraph(String rootName,
                           List<SummaryTableRow> rows,
                           ToDoubleFunction<SummaryTableRow> valueFunction,
                           BiFunction<String, List<SummaryTableRow>, String> tooltipFunction,
                           int valueIndex) {
        name = rootName;
        value = rows.stream().mapToDouble(valueFunction).sum();
        tooltip = tooltipFunction.apply(rootName, rows);
        
        // Split into children
        if (rows.isEmpty()
                || rows.get(0).getValues().size()
                == valueIndex) {
            // Only the first row's value count is checked, so all rows are expected to have the
            // same number of values.
            children = new HierarchyGraph[0];
        }
        else {
            // The set removes duplicates, so children follow the set's iteration order rather than
            // row order.
            final Set<String> childNames = rows.stream()
                    .map(row -> row.getValues().get(valueIndex))
                    .collect(Collectors.toSet());
            children = childNames.stream().map(childName -> {
                // For example, rows [A,x], [A,y] and [B,x] at index 0 give child A with two rows
                // and child B with one. A then splits at index 1 into x and y, and each of those
                // is a leaf at index 2.
                final List<SummaryTableRow> grandChildrenRows =
                        CollectionUtil.filter(rows, row ->
                                row.getValues().get(valueIndex).equals(childName));
                return new HierarchyGraph(childName,
                        grandChildrenRows,
                        valueFunction,
                        tooltipFunction,
                        valueIndex + 1);
            })
                    .toArray(HierarchyGraph[]::new);
        }
    }
}
