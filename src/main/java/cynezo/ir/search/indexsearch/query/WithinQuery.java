package cynezo.ir.search.indexsearch.query;

import java.io.IOException;

import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;

/**
 * Represents the relation between a subquery and another subquery, which can either be a positive one ("is within")
 * or a negative one ("is not within").
 * <p>If the first subquery yields no results, the second subquery is not evaluated.</p>
 */
public class WithinQuery implements Query {

    private final Query firstSubquery;
    private final Query secondSubquery;
    private final boolean isPositive;

    /**
     * Creates a new instance with two subqueries.
     * @param isPositive If true, it is tested for all found tokens whether they are within the result of the second subquery.
     *                   If false, it is negatively tested.
     */
    public WithinQuery(Query firstSubquery, Query secondSubquery, boolean isPositive) {
        this.firstSubquery = firstSubquery;
        this.secondSubquery = secondSubquery;
        this.isPositive = isPositive;
    }


    @Override
    public ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException,
            UnsupportedContainmentException {
        ExtentIterator firstIterator = firstSubquery.getExtentIterator(indexSearcher);
        // An empty first result is returned as is, and the second subquery is never evaluated.
        if (firstIterator.isEmpty()) {
            return firstIterator;
        }
        ExtentIterator secondIterator = secondSubquery.getExtentIterator(indexSearcher);
        // Only the negative test needs the index details.
        return isPositive ? firstIterator.getExtentsWithin(secondIterator) :
                firstIterator.getExtentsNotWithin(secondIterator, indexSearcher.getIndexDetails());
    }

    @Override
    public boolean mayReturnConsecutiveExtents() {
        // Only extents from the first subquery are returned, so only the first subquery decides
        // this.
        return firstSubquery.mayReturnConsecutiveExtents();
    }
}
