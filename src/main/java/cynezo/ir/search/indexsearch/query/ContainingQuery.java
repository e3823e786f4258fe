/*
 * Evaluates the first subquery and, unless it is empty, filters its result by the second
 * subquery's extents: those containing them when isPositive is true, those not containing them
 * otherwise, using the index details.
 */
package cynezo.ir.search.indexsearch.query;

import java.io.IOException;

import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;

/**
 * Represents a '{@code @} in CQL'
 */
public class ContainingQuery implements Query {

    private final Query firstSubquery;
    private final Query secondSubquery;

    private final boolean isPositive;

    public ContainingQuery(Query firstSubquery, Query secondSubquery, boolean isPositive) {
        this.firstSubquery = firstSubquery;
        this.secondSubquery = secondSubquery;
        this.isPositive = isPositive;
    }

    @Override
    public ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException, UnsupportedContainmentException {
        ExtentIterator firstIterator = firstSubquery.getExtentIterator(indexSearcher);
        // An empty first result is returned directly, so the second subquery is never evaluated.
        if (firstIterator.isEmpty()) {
            return firstIterator;
        }
        ExtentIterator secondIterator = secondSubquery.getExtentIterator(indexSearcher);
        return (isPositive)?
                firstIterator.getExtentsContaining(secondIterator) :
                firstIterator.getExtentsNotContaining(secondIterator, indexSearcher.getIndexDetails());
    }

    @Override
    public boolean mayReturnConsecutiveExtents() {
        // Only the first subquery is consulted, since the result is built from its iterator.
        return firstSubquery.mayReturnConsecutiveExtents();
    }
}
