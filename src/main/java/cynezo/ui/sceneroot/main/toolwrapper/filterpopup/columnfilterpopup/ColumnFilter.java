/*
 * Wraps a PredicateFilter for use on a table column. It reuses the wrapped filter's predicate,
 * display string and toString, and adds whether the filter is combined conjunctively. The
 * one-argument constructor defaults to conjunctive.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup;

import java.util.Objects;

public class ColumnFilter<T> extends PredicateFilter<T> {
    public final PredicateFilter<T> predicateFilter;
    public final boolean isConjunctive;

    public ColumnFilter(PredicateFilter<T> predicateFilter) {
        this(predicateFilter, true);
    }

    public ColumnFilter(PredicateFilter<T> predicateFilter, boolean isConjunctive) {
        super(predicateFilter.predicate);
        this.predicateFilter = predicateFilter;
        this.isConjunctive = isConjunctive;
    }

    @Override
    public String getDisplayString() {
        return predicateFilter.getDisplayString();
    }

    @Override
    public String toString() {
        return predicateFilter.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        ColumnFilter<?> otherFilter = (ColumnFilter<?>) other;
        // Requires an exact class match plus equal fields, so two wrappers of equal filters that
        // differ only in the flag (true against false) are unequal; hashCode hashes the same two
        // fields.
        return isConjunctive == otherFilter.isConjunctive && Objects.equals(predicateFilter, otherFilter.predicateFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(predicateFilter, isConjunctive);
    }
}
