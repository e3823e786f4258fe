/*
 * Orders lists of Comparable items by each item's natural compareTo.
 */
package cynezo.util.collection;

import java.util.Comparator;

public class NaturalListComparator<T extends Comparable<T>> extends ListComparator<T> {

    public NaturalListComparator() {
        super(Comparator.comparing(x -> x));
    }
}
