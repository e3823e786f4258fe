/*
 * Evaluates every subquery in order against the same searcher and merges their results into one
 * builder, dropping duplicates only once at the end.
 */
package cynezo.ir.search.indexsearch.query;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.ExtentIteratorBuilder;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;
import cynezo.util.collection.CollectionUtil;

/**
 * A {@link Query} returning an {@link ExtentIterator} containing all extents retrieved using a disjunction of queries.
 */
public class AlternationQuery implements Query {

    private final List<Query> subqueries;

    public AlternationQuery(Collection<Query> subqueries) {
        // List.copyOf makes the list immutable and throws NullPointerException on a null subquery.
        this.subqueries = List.copyOf(subqueries);
    }

    @Override
    public ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException, UnsupportedContainmentException {
        ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();

        for (Query subquery : subqueries) {
            ExtentIterator subqueryExtentIterator = subquery.getExtentIterator(indexSearcher);
            // Results of alternation, sequence and repetition subqueries are taken whole; any
            // other subquery contributes its floating extents unchanged and its fixed extents
            // after normalizing them with the index details.
            if (subquery instanceof AlternationQuery || subquery instanceof SequenceQuery || subquery instanceof RepetitionQuery) {
                iteratorBuilder.addEverythingFrom(subqueryExtentIterator);
            } else {
                iteratorBuilder.addFloatingExtents(subqueryExtentIterator.getFloatingExtents());
                iteratorBuilder.addExtents(
                        CollectionUtil.map(subqueryExtentIterator.getExtents(),
                                extent -> indexSearcher.getIndexDetails().normalize(extent))
                );
            }
        }

        // Duplicates are removed here because subqueries may match the same extent.
        return iteratorBuilder.buildWithoutDuplicates();
    }

    @Override
    public boolean mayReturnConsecutiveExtents() {
        // True as soon as any one subquery may return consecutive extents.
        return subqueries.stream().anyMatch(Query::mayReturnConsecutiveExtents);
    }
}
