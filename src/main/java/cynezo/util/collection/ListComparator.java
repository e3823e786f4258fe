/*
 * Orders lists item by item with the given comparator, and the first nonzero result decides. If
 * one list is a prefix of the other, the shorter list comes first, e.g. [1, 2] before [1, 2, 0],
 * while [1, 3] comes after [1, 2, 9]. A null list comes before any non-null list.
 */
package cynezo.util.collection;

import java.util.Comparator;
import java.util.List;

public class ListComparator<T> implements Comparator<List<T>> {
    private final Comparator<T> itemComparator;

    public ListComparator(Comparator<T> itemComparator) {
        this.itemComparator = itemComparator;
    }

    @Override
    public int compare(List<T> list1, List<T> list2) {
        if (list1 == null)
            return list2 == null ? 0 : -1;
        if (list2 == null)
            return 1;
        int smallerSize = Math.min(list1.size(), list2.size());
        for (int i = 0; i < smallerSize; i++) {
            int comparison = itemComparator.compare(list1.get(i), list2.get(i));
            if (comparison != 0)
                return comparison;
        }
        return Integer.compare(list1.size(), list2.size());
    }
}
