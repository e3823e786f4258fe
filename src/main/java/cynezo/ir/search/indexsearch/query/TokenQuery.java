package cynezo.ir.search.indexsearch.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import cynezo.ir.index.Indexer;
import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.PositionIterator;
import cynezo.util.IntRange;
import cynezo.util.InterruptionChecker;
import cynezo.util.NegativeIntSet;

/**
 * Retrieves all occurrences of tokens meeting the specific conditions.
 * <p>An instance of this class represents an AND relation between all attributes that have been passed to the constructor, i.e. the occurrence
 * of a token only matches if it has all properties that have been passed. If no attributes have been passed,
 * all tokens within the corpus match.</p>
 */
public class TokenQuery implements Query {

    private final List<Attribute> attributes;

    /**
     * Creates a new instance with the specified attributes.
     */
    public TokenQuery(Attribute... attributes) {
        this(Arrays.asList(attributes));
    }

    /**
     * Creates a new instance with the specified attributes.
     */
    public TokenQuery(List<Attribute> attributes) {
        // The list is copied, so later changes to the caller's list or varargs array do not change
        // this query.
        this.attributes = new ArrayList<>(attributes);
    }

    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    @Override
    public ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException {
        return getPositionIterator(indexSearcher).asExtentIterator();
    }

    @Override
    public boolean mayReturnConsecutiveExtents() {
        // Each match is a single token position, so consecutive extents are never reported.
        return false;
    }


    private PositionIterator getPositionIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException {
        List<PositionIterator> positionIterators = new ArrayList<>(attributes.size());
        for (Attribute attribute : attributes) {
            positionIterators.add(getPositionIterator(attribute, indexSearcher));
        }
        // With no attributes, a NEGATED_TOKENS iterator with an empty position list and a
        // NegativeIntSet over files 0 up to the number of files is returned.
        if (positionIterators.isEmpty()) {
            return new PositionIterator(PositionIterator.Type.NEGATED_TOKENS, indexSearcher.getIndexDetails(), List.of(),
                    new NegativeIntSet(new IntRange(0, indexSearcher.getIndexDetails().getNumberOfFiles())));
        } else {
            // Interruption is checked after all attribute lookups, before the merge.
            InterruptionChecker.throwExceptionIfInterrupted();
            return new PositionMerger().getPositionsInCommon(positionIterators);
        }
    }

    private PositionIterator getPositionIterator(Attribute attribute, IndexSearcher indexSearcher) throws IOException,
            InterruptedException {
        try {
            // For a negated attribute, postings are searched with the negated predicate, and those
            // positions become the list of a NEGATED_TOKENS iterator.
            if (attribute.isNegated) {
                PositionIterator positiveIterator = PostingsSearcher.getPositionsMatching(indexSearcher, Indexer.getFieldNameForTokenTag(attribute.key),
                        attribute.valuePredicate.negate());
                Optional<Set<Integer>> positiveFileIds = positiveIterator.getFileIds();
                // The file set starts over all files and drops any files the lookup reports; if
                // the lookup reports none, nothing is dropped and the last argument is true.
                Set<Integer> fileIds = new NegativeIntSet(new IntRange(0, indexSearcher.getIndexDetails().getNumberOfFiles()));
                positiveFileIds.ifPresent(fileIds::removeAll);
                return new PositionIterator(PositionIterator.Type.NEGATED_TOKENS, indexSearcher.getIndexDetails(),
                        positiveIterator.getPositions(), fileIds, positiveFileIds.isEmpty());
            } else {
                return PostingsSearcher.getPositionsMatching(indexSearcher, Indexer.getFieldNameForTokenTag(attribute.key), attribute.valuePredicate);
            }
        } catch (Throwable t) {
            if (t instanceof IOException) {
                throw (IOException)t;
            } else if (t instanceof InterruptedException) {
                throw (InterruptedException)t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }
}
