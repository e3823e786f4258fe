package cynezo.ir.search.indexsearch.query;

import java.io.IOException;

import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.FloatingExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;
import cynezo.util.collection.CollectionUtil;

/**
 * Represents a '{@code !~}' operation in CQL
 */
public class ConsecutiveQuery implements Query {

    /** The subquery whose found extents this {@link ConsecutiveQuery} ensures the consecutiveness of */
    private final Query subquery;

    /** true if this {@link ConsecutiveQuery} checks for consecutive on the left/before side of items, false otherwise */
    private final boolean consecutiveBefore;

    /** true if this {@link ConsecutiveQuery} checks for consecutive on the right/after side of items, false otherwise */
    private final boolean consecutiveAfter;

    /**
     * Creates a new {@link ConsecutiveQuery}
     *
     * @param subquery           the subquery whose found extents this {@link ConsecutiveQuery} ensures the consecutiveness of
     * @param consecutiveBefore true if this {@link ConsecutiveQuery} checks for consecutive on the left/before side of items, false otherwise
     */
    public ConsecutiveQuery(Query subquery, boolean consecutiveBefore) {
        this.subquery = subquery;
        this.consecutiveBefore = consecutiveBefore;
        // A query marks exactly one side, never both and never neither.
        this.consecutiveAfter = !consecutiveBefore;
    }

    /**
     * Executes the subquery and duplicates the resulting extents to ensure consecutiveness
     *
     * @param indexSearcher {@inheritDoc}
     * @return {@inheritDoc}
     * @throws IOException                    {@inheritDoc}
     * @throws InterruptedException           {@inheritDoc}
     * @throws UnsupportedContainmentException {@inheritDoc}
     */
    @Override
    public ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException, UnsupportedContainmentException {
        ExtentIterator subqueryIterator = subquery.getExtentIterator(indexSearcher);
        // The flags are ORed, so the chosen side is set and any flags the subquery already set are
        // kept and never cleared. Both concrete and floating extents are marked.
        return ExtentIterator.create(
                CollectionUtil.map(subqueryIterator.getExtents(),
                        extent -> new ConsecutiveExtent(
                                extent,
                                extent.isConsecutiveBefore() || consecutiveBefore,
                                extent.isConsecutiveAfter() || consecutiveAfter)
                ),
                CollectionUtil.map(subqueryIterator.getFloatingExtents(),
                        floating -> new FloatingExtent(
                                floating,
                                floating.isConsecutiveBefore() || consecutiveBefore,
                                floating.isConsecutiveAfter() || consecutiveAfter
                        )
                )
        );
    }

    @Override
    public boolean mayReturnConsecutiveExtents() {
        // Always true, because every result is marked regardless of the subquery.
        return true;
    }
}
