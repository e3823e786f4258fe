/*
 * Matches the subquery repeated between minRepetition and maxRepetition times, inclusive. For each
 * count it builds a SequenceQuery holding that many copies of the same subquery and evaluates it
 * against the index. All extents are pooled in one builder that drops duplicates. Interruption is
 * checked before each count is searched.
 */
package cynezo.ir.search.indexsearch.query;

import java.io.IOException;

import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.ExtentIteratorBuilder;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;
import cynezo.util.InterruptionChecker;

public class RepetitionQuery implements Query {

    private final Query subquery;
    private final int minRepetition;
    private final int maxRepetition;


    public RepetitionQuery(Query subquery, int minRepetition, int maxRepetition) {
        this.subquery = subquery;
        this.minRepetition = minRepetition;
        this.maxRepetition = maxRepetition;
    }

    @Override
    public ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException,
            UnsupportedContainmentException {
        ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();
        // With min 2 and max 3, the sequences [q, q] and [q, q, q] are searched. If min exceeds
        // max the loop never runs and the built iterator receives no extents.
        for (int i = minRepetition; i <= maxRepetition; i++) {
            InterruptionChecker.throwExceptionIfInterrupted();
            SequenceQuery sequenceQuery = new SequenceQuery();
            for (int j = 0; j < i; j++) {
                sequenceQuery.addSubquery(subquery);
            }
            iteratorBuilder.addEverythingFrom(sequenceQuery.getExtentIterator(indexSearcher));
        }
        return iteratorBuilder.buildWithoutDuplicates();
    }

    @Override
    public boolean mayReturnConsecutiveExtents() {
        return subquery.mayReturnConsecutiveExtents();
    }
}
