package cynezo.ir.search.indexsearch.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cynezo.ir.search.indexsearch.CorpusIterator;
import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;
import cynezo.util.InterruptionChecker;

public class SequenceQuery implements Query {

    private final List<Query> subqueries = new ArrayList<>();


    /**
     * Adds a subquery.
     */
    public void addSubquery(Query subquery) {
        subqueries.add(subquery);
    }

    /**
     * Adds all subqueries of another sequence. For example, if the subqueries of the specified sequence are [A, B],
     * [C, D] is changed to [C, D, A, B].
     */
    public void addSubqueries(SequenceQuery tokenSequenceQuery) {
        // Only the references present at call time are appended; the subquery objects are shared,
        // and later additions to the other sequence are not seen.
        subqueries.addAll(tokenSequenceQuery.subqueries);
    }

    @Override
    public ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException,
            UnsupportedContainmentException {
        // Iterators are built in list order, which is the order in which they are passed for
        // connecting.
        List<CorpusIterator> iterators = new ArrayList<>(subqueries.size());
        for (Query subquery : subqueries) {
            iterators.add(subquery.getExtentIterator(indexSearcher));
        }
        // Interruption is checked after all subquery iterators exist and before they are
        // connected.
        InterruptionChecker.throwExceptionIfInterrupted();
        return new ExtentConnector(indexSearcher.getIndexDetails()).getConnectedIterator(iterators);
    }

    @Override
    public boolean mayReturnConsecutiveExtents() {
        // One subquery that may return consecutive extents is enough.
        return subqueries.stream().anyMatch(Query::mayReturnConsecutiveExtents);
    }
}
