package cynezo.ir.search.indexsearch;

import java.util.List;
import java.util.Set;

/**
 * Iterator over a list of {@link CorpusExtent}s such that none of them subsume any others.
 */
public class UnsubsumedExtentIterator extends FiniteExtentIterator {

    /**
     * Constructs an {@code UnsubsumedExtentIterator} from an {@link ExtentIterator}.
     *
     * @param extentIterator the existing {@link ExtentIterator} to create the new {@code UnsubsumedExtentIterator} from.
     */
    public UnsubsumedExtentIterator(ExtentIterator extentIterator) {
        super(extentIterator.getUnsubsumedExtents());
    }

    /**
     * Creates a new {@code UnsubsumedExtentIterator}. The given extents must be non-overlapping, and sorted such
     * that the start position and end position are both nondecreasing.
     *
     * @param extents              the extents that will be iterated over in sorted order
     * @param maxTokenLength       the maximum length of the extents in tokens
     * @param fileIds              a set of all of the ids of files containing within the given extents
     * @param isOverestimate true if fileIds isn't known to be exactly correct and just represents all fileIds
     */
    protected UnsubsumedExtentIterator(List<CorpusExtent> extents, int maxTokenLength, Set<Integer> fileIds, boolean isOverestimate) {
        super(extents, maxTokenLength, fileIds, isOverestimate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UnsubsumedExtentIterator getCopy() {
        // The copy keeps the same id set and the same exact-or-overestimate flag as this iterator.
        return new UnsubsumedExtentIterator(extents, getMaxTokenLength(), getItemIdsOverestimate(), !areItemIdsKnown());
    }

    public boolean subsumes(CorpusExtent otherExtent) {
        // The other extent is narrowed first, then tested with stronglySubsumes.
        return stronglySubsumes(otherExtent.getLowestNarrowedExtent());
    }

    /**
     * Moves this iterator's current index as a side effect. Because extents are sorted and do not
     * overlap, the first extent ending at or after the target is the only one that can contain it.
     * Earlier ones end too soon and later ones start later.
     */
    public boolean stronglySubsumes(CorpusExtent otherExtent) {
        // For a zero-width extent at (f,t), a containing extent must end at or after (f,t) and
        // start no later than (f,t+1). Example: for (3,7), the start must be at most (3,8).
        if (otherExtent.getStartPosition().equals(otherExtent.getEndPosition())) {
            CorpusPosition minPositionToEndAt = otherExtent.getStartPosition();
            CorpusPosition maxPositionToStartAt = new CorpusPosition(otherExtent.getItemId(), otherExtent.getStartTokenNumber() + 1);
            navigateEndTo(minPositionToEndAt);
            CorpusPosition extentStart = getCurrentExtentStart();
            return extentStart != null && extentStart.compareTo(maxPositionToStartAt) <= 0;
        } else {
            CorpusPosition otherExtentEnd = otherExtent.getEndPosition();
            navigateEndTo(otherExtentEnd);
            CorpusPosition extentStart = getCurrentExtentStart();
            return extentStart != null && extentStart.compareTo(otherExtent.getStartPosition()) <= 0;
        }
    }

    /**
     * Navigates this {@link UnsubsumedExtentIterator} forwards to the first extent that ends after or at the
     * given position. So before calling this method, the current extent (if any) will have an end that is before
     * {@code desiredExtentEnd}. After calling this method, the iterator will be navigated to either the first extent
     * with an end position that is later than or equal to {@code desiredExtentEnd}, unless there is no such extent,
     * in which case the iterator will be navigated past its end.
     *
     * @param desiredExtentEnd the {@link CorpusPosition} to navigate the end of the current extent to
     */
    public void navigateEndTo(CorpusPosition desiredExtentEnd) {
        // A binary search over end positions is valid because end positions are nondecreasing. It
        // is not bounded by the current index, so it can also move backwards.
        index = BinarySearcher.binarySearch(extents, CorpusExtent::getEndPosition, desiredExtentEnd);
    }

}
