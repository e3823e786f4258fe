/*
 * Contract for every query type: build an extent iterator over the searcher's index, and report
 * whether results may include consecutive extents.
 */
package cynezo.ir.search.indexsearch.query;

import java.io.IOException;

import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;

public interface Query {

    ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException, UnsupportedContainmentException;

    boolean mayReturnConsecutiveExtents();
}
