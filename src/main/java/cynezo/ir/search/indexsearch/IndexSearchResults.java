/*
 * Holds one search's outcome, set once in the constructor: the hits as index document extents and
 * as corpus extents, hit statistics, and a function from an integer to a corpus position.
 */
package cynezo.ir.search.indexsearch;

import java.util.List;
import java.util.function.Function;

public class IndexSearchResults {

  public final List<IndexDocumentExtent> docExtents;
  public final List<CorpusExtent> fileExtents;
  public final SearchStatistics searchStatistics;
  public final Function<Integer, CorpusPosition> docToFilePosition;

  public IndexSearchResults(List<IndexDocumentExtent> docExtents, List<CorpusExtent> fileExtents, SearchStatistics searchStatistics, Function<Integer, CorpusPosition> docToFilePosition) {
    this.docExtents = docExtents;
    this.fileExtents = fileExtents;
    this.searchStatistics = searchStatistics;
    this.docToFilePosition = docToFilePosition;
  }
}
