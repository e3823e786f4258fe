package cynezo.ir.search.indexsearch.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cynezo.ir.index.Indexer;
import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.PositionIterator;
import cynezo.util.InterruptionChecker;

/**
 * Retrieves all occurrences of punctuation elements meeting the specific conditions.
 * <p>An instance of this class represents an AND relation between all attributes that have been added via {@link #addAttribute}, i.e. the occurrence
 * of a punctuation element only matches if it has all properties that have been added. If no attributes have been added,
 * all punctuation elements within the corpus match.</p>
 */
public class PunctuationQuery implements Query {

    private final String punctuationString;

    private final List<Attribute> attributes = new ArrayList<>();


    /**
     * Creates a new empty instance.
     */
    public PunctuationQuery() {
        // A null punctuation string adds no string condition, so only added attributes restrict
        // the result.
        this(null);
    }

    /**
     * Creates a new empty instance, retrieving only occurrences of specific punctuation elements.
     * If no other attributes are added via {@link #addAttribute}, only punctuation elements
     * whose string is equal to the one passed via the parameter {@code punctuationString} will be retrieved.
     */
    public PunctuationQuery(String punctuationString) {
        this.punctuationString = punctuationString;
    }


    /**
     * Adds an attribute.
     * A punctuation element only matches, if it has all these attributes (when a {@link PunctuationQuery} is used directly in a corpus search request).
     */
    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    @Override
    public ExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException {
        return getPositionIterator(indexSearcher).asExtentIterator();
    }

    @Override
    public boolean mayReturnConsecutiveExtents() {
        // Each match comes from a single position via asExtentIterator, so this query never
        // reports consecutive extents.
        return false;
    }


    private PositionIterator getPositionIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException {
        List<PositionIterator> positionIterators;
        // A given punctuation string becomes one more iterator in the intersection, ahead of the
        // attribute iterators, which is why the capacity is one larger.
        if (punctuationString == null) {
            positionIterators = new ArrayList<>(attributes.size());
        } else {
            positionIterators = new ArrayList<>(attributes.size() + 1);
            // punctuationString is non-null here, so the method reference is an exact equality
            // test against the "punctuation" field.
            positionIterators.add(PostingsSearcher.getPunctuationPositionsMatching(indexSearcher, "punctuation",
                    punctuationString::equals));
        }
        for (Attribute attribute : attributes) {
            positionIterators.add(getPositionIterator(attribute, indexSearcher));
        }
        // With neither a string nor attributes no intersection is done; an iterator built from the
        // index details alone is returned.
        if (positionIterators.isEmpty()) {
            return new PositionIterator(indexSearcher.getIndexDetails());
        } else {
            // Interruption is checked once, after all postings lookups and before the merge.
            InterruptionChecker.throwExceptionIfInterrupted();
            // The intersection gives the AND relation: a position survives only if every iterator
            // contains it.
            return new PositionMerger().getPositionsInCommon(positionIterators);
        }
    }

    private PositionIterator getPositionIterator(Attribute attribute, IndexSearcher indexSearcher) throws IOException, InterruptedException {
        return PostingsSearcher.getPunctuationPositionsMatching(indexSearcher, Indexer.getFieldNameForPunctuationTag(attribute.key),
                attribute.valuePredicate);
    }
}
