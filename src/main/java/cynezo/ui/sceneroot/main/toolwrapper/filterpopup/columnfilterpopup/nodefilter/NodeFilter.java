package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.nodefilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.PredicateFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.contextfilter.ContextFilter;

/**
 * A filter which limits the node column in the KWIC tool to hits whose node contains a match of a query.
 * Like {@link ContextFilter}, its predicate is given the node extent of a hit.
 *
 * @param <T> the value type of the filtered column.
 */
public class NodeFilter<T> extends PredicateFilter<T> {

  public final String queryString;

  private final Function<List<CorpusExtent>, CorpusExtent> queryMatcher;

  public NodeFilter(Corpus corpus, String queryString) {
    this(queryString, ContextFilter.createQueryMatcher(corpus, queryString));
  }

  private NodeFilter(String queryString, Function<List<CorpusExtent>, CorpusExtent> queryMatcher) {
    // The predicate wraps the column value, which must be a CorpusExtent, in a one-element list.
    // It passes when the matcher finds any match.
    super(nodeExtent -> queryMatcher.apply(List.of((CorpusExtent) nodeExtent)) != null);
    this.queryString = queryString;
    this.queryMatcher = queryMatcher;
  }

  /**
   * Finds the extents of the query matches in the node.
   *
   * @param nodeExtent the extent of the node.
   * @return a list of pairs representing the start and end positions of the query matches relative
   * to the start of the node.
   */
  public List<Pair<Integer, Integer>> getMatchExtents(CorpusExtent nodeExtent) {
    // The node and each match are rounded the same way, so their token numbers can be subtracted.
    nodeExtent = nodeExtent.roundedWithPunctuationAsWholeToken();
    int nodeStart = nodeExtent.getNumberOfFirstTokenFromStart();
    int nodeEnd = nodeExtent.getNumberOfFirstTokenFromEnd();
    List<Pair<Integer, Integer>> matches = new ArrayList<>();
    CorpusExtent restOfNode = nodeExtent;
    CorpusExtent match;
    while ((match = queryMatcher.apply(List.of(restOfNode))) != null) {
      match = match.roundedWithPunctuationAsWholeToken();
      // Positions are relative to the node start. For example, a node starting at token 40 with a
      // match from 42 to 44 gives (2, 4).
      matches.add(new Pair<>(match.getNumberOfFirstTokenFromStart() - nodeStart,
          match.getNumberOfFirstTokenFromEnd() - nodeStart));
      // Math.max(1, ...) moves the search forward by at least one token, so a match containing no
      // tokens cannot repeat forever.
      int restStart = match.getNumberOfFirstTokenFromStart() + Math.max(1, match.getTokensContained());
      if (restStart > nodeEnd) {
        break;
      }
      restOfNode = new CorpusExtent(nodeExtent.getItemId(), restStart, nodeEnd - restStart);
    }
    return matches;
  }

  @Override
  public String getDisplayString() {
    return " = " + queryString;
  }

  @Override
  public String toString() {
    return "query(\"" + queryString + "\")";
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    // Equality ignores the corpus: two filters with the same query string are equal.
    return Objects.equals(queryString, ((NodeFilter<?>) other).queryString);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryString);
  }

}
