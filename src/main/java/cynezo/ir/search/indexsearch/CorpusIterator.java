package cynezo.ir.search.indexsearch;

import java.util.List;
import java.util.Set;

import cynezo.corpus.IndexDetails;

/**
 * An iterator over the hits of a query in a corpus: either over extents ({@link ExtentIterator}) or over positions
 * ({@link PositionIterator}). Only the methods that both kinds support are abstract; the other methods are supported
 * only by the kind that overrides them.
 */
public interface CorpusIterator {

    boolean isEmpty();

    /** Advances by one step. */
    void advance();

    /** Goes to the first hit at or after the given position. */
    void advanceTo(CorpusPosition desiredPosition);

    /**
     * Each default throws, so an implementation overrides only what its kind supports. Callers
     * must know which kind they hold.
     */
    default CorpusIterator getCopy() {
        throw new UnsupportedOperationException();
    }

    default CorpusExtent getCurrentExtent() {
        throw new UnsupportedOperationException();
    }

    default CorpusPosition getCurrentExtentStart() {
        throw new UnsupportedOperationException();
    }

    default void devance() {
        throw new UnsupportedOperationException();
    }

    default void advanceTo(CorpusExtent desiredExtent) {
        throw new UnsupportedOperationException();
    }

    default int getIndex() {
        throw new UnsupportedOperationException();
    }

    default void rewind() {
        throw new UnsupportedOperationException();
    }

    default CorpusPosition getCurrentPosition() {
        throw new UnsupportedOperationException();
    }

    default List<CorpusPosition> getPositions() {
        throw new UnsupportedOperationException();
    }

    default Set<CorpusPosition> getPositionsSet() {
        throw new UnsupportedOperationException();
    }

    default IndexDetails getIndexDetails() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws unless this iterator is an extent iterator that overrides it.
     */
    default ExtentIterator asExtentIterator() {
        throw new UnsupportedOperationException();
    }
}
