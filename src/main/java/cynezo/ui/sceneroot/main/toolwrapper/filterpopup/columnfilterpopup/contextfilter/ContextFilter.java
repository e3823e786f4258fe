/*
 * Keeps KWIC rows whose left or right co-text, limited to chosen token positions around the hit,
 * contains a match of a parsed corpus query. getContextExtents turns the positions into runs of
 * adjacent tokens. A matcher built once per filter searches those runs, and it backs both the row
 * predicate and a finder that collects every match as offsets from the context start. Equality and
 * hashing use only the query text and the positions.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.contextfilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;
import cynezo.ir.search.indexsearch.query.Query;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.PredicateFilter;
import cynezo.ui.util.i18n.I18n;

/**
 * A filter which limits a context column in the KWIC tool to queries which potentially match the
 * co-text of a hit.
 */
public class ContextFilter extends PredicateFilter<CorpusExtent> {

  public final String queryString;
  public final Set<Integer> contextPositions;

  private final Function<CorpusExtent, List<Pair<Integer, Integer>>> matchFinder;

  /**
   * Creates a function which returns the first match of the query within the given context
   * extents, or {@code null} if there is none.
   *
   * @param corpus a corpus which the context filter is applied to.
   * @param queryString the query string of the new filter.
   * @return a function finding the first query match in a list of context extents.
   */
  public static Function<List<CorpusExtent>, CorpusExtent> createQueryMatcher(Corpus corpus,
      String queryString) {
    try {
      IndexSearcher indexSearcher = new IndexSearcher(corpus.getIndexDir());
      Query query = corpus.getQueryParser().parse(queryString);
      ExtentIterator extentIterator = query.getExtentIterator(indexSearcher);
      return contextExtents -> {
        // Each call copies the iterator built once above, so successive calls all start from the
        // same state.
        ExtentIterator iteratorCopy = extentIterator.getCopy();
        for (CorpusExtent extent : contextExtents) {
          CorpusExtent extentWithin = iteratorCopy.getFirstExtentStronglyWithin(extent);
          if (extentWithin != null) {
            return extentWithin;
          }
        }
        return null;
      };
    } catch (IOException | InterruptedException | UnsupportedContainmentException e) {
      // Checked failures from opening the index or parsing the query are rethrown unchecked, so a
      // bad query fails while the filter is being constructed.
      throw new RuntimeException(e);
    }
  }

  public ContextFilter(Corpus corpus, String queryString, boolean isLeftContext,
      Set<Integer> contextPositions) {
    this(queryString, createQueryMatcher(corpus, queryString), isLeftContext, contextPositions);
  }

  public ContextFilter(String queryString, Function<List<CorpusExtent>, CorpusExtent> queryMatcher,
      boolean isLeftContext, Set<Integer> contextPositions) {
    this(
        createPredicate(queryMatcher, isLeftContext, contextPositions),
        queryString,
        contextPositions,
        createRecursiveMatcher(queryMatcher, isLeftContext, contextPositions)
    );
  }

  public ContextFilter(Predicate<CorpusExtent> predicate, String queryString,
      Set<Integer> contextPositions,
      Function<CorpusExtent, List<Pair<Integer, Integer>>> matchFinder) {
    super(predicate);
    this.queryString = queryString;
    // Only the stored field is an unmodifiable view; the predicate and finder keep the set exactly
    // as it was passed.
    this.contextPositions = Collections.unmodifiableSet(contextPositions);
    this.matchFinder = matchFinder;
  }

  /**
   * Finds the extent(s) of the query matches in the context given by the {@code nodeExtent}.
   *
   * @param nodeExtent the extent of the node.
   * @return a list of pairs representing the start and end positions of the query matches relative
   * to the start of the context.
   */
  public List<Pair<Integer, Integer>> getMatchExtents(CorpusExtent nodeExtent) {
    return matchFinder.apply(nodeExtent);
  }

  @Override
  public String getDisplayString() {
    List<Integer> positions = contextPositions.stream().sorted().toList();
    List<Pair<Integer, Integer>> segments = new ArrayList<>();
    // An empty position set makes get(0) throw, so at least one position is required.
    int minPosition = positions.get(0);
    int startOfSegment = minPosition;
    int endOfSegment = minPosition;

    // Sorted positions collapse into runs of consecutive numbers: for {1,2,3,5} the loop closes
    // (1,3) when 5 breaks the run, and the last run (5,5) is added after the loop, giving "1-3,5".
    for (int i = 1; i < positions.size(); i++) {
      int position = positions.get(i);
      if (position != endOfSegment + 1) {
        segments.add(new Pair<>(startOfSegment, endOfSegment));
        startOfSegment = position;
      }
      endOfSegment = position;
    }
    segments.add(new Pair<>(startOfSegment, endOfSegment));

    String segmentsString = segments.stream()
        .map(pair -> pair.getKey()
            + (pair.getKey().equals(pair.getValue()) ? "" : ("-" + pair.getValue())))
        .collect(Collectors.joining(","));

    return " " + I18n.getMessage("kwic.contextFilter.displayString", segmentsString, queryString);
  }

  @Override
  public String toString() {
    return "context(\"" + queryString + "\", "
        + contextPositions.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    ContextFilter otherFilter = (ContextFilter) other;
    // The matcher and predicate take no part, so filters with the same query text and positions
    // compare equal whatever corpus they were built for.
    return Objects.equals(queryString, otherFilter.queryString)
        && Objects.equals(contextPositions, otherFilter.contextPositions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryString, contextPositions);
  }

  private static Predicate<CorpusExtent> createPredicate(
      Function<List<CorpusExtent>, CorpusExtent> queryMatcher, boolean isLeftContext,
      Set<Integer> contextPositions) {
    return nodeExtent -> {
      List<CorpusExtent> contextExtents
          = getContextExtents(nodeExtent, contextPositions, isLeftContext);
      return queryMatcher.apply(contextExtents) != null;
    };
  }

  private static Function<CorpusExtent, List<Pair<Integer, Integer>>> createRecursiveMatcher(
      Function<List<CorpusExtent>, CorpusExtent> queryMatcher, boolean isLeftContext,
      Set<Integer> contextPositions) {
    return nodeExtent -> {
      nodeExtent = nodeExtent.roundedWithPunctuationAsWholeToken();
      // Offsets are measured from the start of the widest possible context. For a left context
      // with node start 100 and a maximum radius of 10 the base is 90, so a match starting at
      // token 95 gets key 5. A right context uses the node's end token number as the base.
      int contextStartTokenNumber = isLeftContext
          ? nodeExtent.getNumberOfFirstTokenFromStart()
          - PreferencesManager.getKwic().getMaxContextRadius()
          : nodeExtent.getNumberOfFirstTokenFromEnd();

      List<CorpusExtent> contextExtents
          = getContextExtents(nodeExtent, contextPositions, isLeftContext);
      List<Pair<Integer, Integer>> matches = new ArrayList<>();

      while (true) {
        CorpusExtent match = queryMatcher.apply(contextExtents);
        if (match == null) {
          return matches;
        }
        match = match.roundedWithPunctuationAsWholeToken();
        matches.add(new Pair<>(
            match.getNumberOfFirstTokenFromStart() - contextStartTokenNumber,
            match.getNumberOfFirstTokenFromEnd() - contextStartTokenNumber
        ));

        // After each match, the runs before the one holding it are dropped and that run is
        // replaced by its part after the match, so the next search cannot return the same match.
        for (int i = 0; i < contextExtents.size(); i++) {
          CorpusExtent extent = contextExtents.get(i);
          if (match.isWithin(extent)) {
            contextExtents = contextExtents.subList(i + 1, contextExtents.size());
            int restOfExtentStart
                = match.getNumberOfFirstTokenFromStart()
                + Math.max(1, match.getTokensContained());
            // For a match starting at 10 with 2 tokens in a run whose end number is 14, the rest
            // starts at 12 with 2 positions; a negative count leaves nothing to re-add.
            int positionsLeftInExtent = extent.getNumberOfFirstTokenFromEnd() - restOfExtentStart;
            if (positionsLeftInExtent >= 0) {
              contextExtents.add(0, new CorpusExtent(
                  extent.getItemId(),
                  restOfExtentStart,
                  positionsLeftInExtent
              ));
            }
            break;
          }
        }
      }
    };
  }

  private static List<CorpusExtent> getContextExtents(
      CorpusExtent nodeExtent, Set<Integer> selectedPositions, boolean isLeftContext) {
    List<CorpusExtent> extents = new ArrayList<>();
    int positionsInARow = 0;

    // The loop runs one step past the maximum radius because a run is emitted only when an
    // unselected position follows it; the extra step closes a run that reaches the last position.
    for (int i = 1; i <= PreferencesManager.getKwic().getMaxContextRadius() + 1; i++) {
      if (selectedPositions.contains(i)) {
        ++positionsInARow;
      } else if (positionsInARow != 0) {
        // Here i is one past the run's last position. On the left, position p maps to token start
        // - p, so positions {2,3} give i = 4 and an extent from start - 3. On the right, p maps to
        // E + p - 1, where E is the node's end token number, so the same positions start at E + 1.
        int startTokenNumber = isLeftContext
            ? nodeExtent.getNumberOfFirstTokenFromStart() + 1 - i
            : nodeExtent.getNumberOfFirstTokenFromEnd() + i - (positionsInARow + 1);
        extents.add(new CorpusExtent(
            nodeExtent.getItemId(),
            startTokenNumber,
            positionsInARow
        ));
        positionsInARow = 0;
      }
    }
    return extents;
  }

}
