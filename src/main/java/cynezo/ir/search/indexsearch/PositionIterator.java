package cynezo.ir.search.indexsearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import cynezo.corpus.IndexDetails;
import cynezo.util.IntRange;
import cynezo.util.NegativeIntSet;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.lazy.LazyList;

/**
 * Like an {@link ExtentIterator}, but for individual positions, which are not considered to have a length or end
 * position.
 *
 * @see CorpusPosition
 */
public class PositionIterator implements CorpusIterator {

    private final Type                     type;
    private final IndexDetails             indexDetails;
    private final List<CorpusPosition>     positions;
    /**
     * Empty when the ids are only an overestimate. fileIdsOverestimate always holds the set that
     * was passed in, whether exact or not.
     */
    private final Optional<Set<Integer>>   fileIds;
    private final Set<Integer>             fileIdsOverestimate;

    /**
     * Index into positions of the current position. It may move past the end, and then
     * getCurrentPosition returns null.
     */
    private int index = 0;

    /**
     * Represents the ways in which PositionIterators may be constructed.
     */
    public enum Type {
        FINITE,
        NEGATED_TOKENS,
        ALL_PUNCTUATION
    }

    /**
     * A null or negated wildcard {@link PositionIterator} is represented by the type {@link Type#ALL_PUNCTUATION},
     * which does not contain any actual positions.
     *
     * @param indexDetails stores what punctuation is contained by all files
     */
    public PositionIterator(IndexDetails indexDetails) {
        // Holds no positions. The file-id set is flagged as an overestimate, so getFileIds returns
        // empty.
        this(Type.ALL_PUNCTUATION, indexDetails, List.of(), new NegativeIntSet(new IntRange(0, indexDetails.getNumberOfFiles())), true);
    }

    /**
     * A negated query PositionIterator, created from a set of {@link CorpusPosition}s, and the corpus {@link IndexDetails}.
     * With this constructor, '{@link Type#NEGATED_TOKENS}' may be selected as type, in which case the given positions
     * will be treated as positions to exclude.
     *
     * @param type         selects whether this PositionIterator should be negated
     * @param indexDetails stores what punctuation is contained by all files, used for handling negation
     * @param positions    the {@link CorpusPosition}s selected in the positive direction, that this PositionIterator will be build on
     * @param fileIds      a set of the ids of the files that the {@link CorpusPosition}s are located in
     */
    public PositionIterator(Type type, IndexDetails indexDetails, Collection<CorpusPosition> positions, Set<Integer> fileIds) {
        this(type, indexDetails, positions, fileIds, false);
    }

    /**
     * A negated query PositionIterator, created from a set of {@link CorpusPosition}s, and the corpus {@link IndexDetails}.
     * With this constructor, '{@link Type#NEGATED_TOKENS}' may be selected as type, in which case the given positions
     * will be treated as positions to exclude.
     *
     * @param type          selects whether this PositionIterator should be negated
     * @param indexDetails  stores what punctuation is contained by all files, used for handling negation
     * @param positions     the {@link CorpusPosition}s selected in the positive direction, that this PositionIterator will be build on
     * @param fileIds       a set of the ids of the files that the {@link CorpusPosition}s are located in
     * @param isOverestimate true if fileIds isn't known to be exactly correct and just represents all fileIds
     */
    public PositionIterator(Type type, IndexDetails indexDetails, Collection<CorpusPosition> positions, Set<Integer> fileIds, boolean isOverestimate) {
        // An ALL_PUNCTUATION iterator must be built with no positions.
        assert positions.isEmpty() || type != Type.ALL_PUNCTUATION; // Should NEVER be possible.

        this.type = type;

        this.indexDetails = indexDetails;

        // A LazyList is kept as given and is not sorted. It must already be in corpus order,
        // because advanceTo relies on a binary search.
        if (positions instanceof LazyList<CorpusPosition> lazyPositions) {
            this.positions = lazyPositions;
        } else {
            this.positions = CollectionUtil.asSortedList(positions);
        }

        if (isOverestimate) {
            this.fileIds = Optional.empty();
        } else {
            this.fileIds = Optional.of(fileIds);
        }
        // The set is kept even when it is only an overestimate, so asExtentIterator can still pass
        // it on.
        this.fileIdsOverestimate = fileIds;
    }

    /**
     * A {@link PositionIterator} without a backing {@link IndexDetails}, only to be used with {@link Type#FINITE}.
     *
     * @param positions a set of the {@link CorpusPosition}s used, priorly sorted into the corpus
     * @param fileIds   a set of the ids of the files that the {@link CorpusPosition}s are located in
     */
    public PositionIterator(List<CorpusPosition> positions, Set<Integer> fileIds) {
        this(positions, fileIds, false);
    }

    /**
     * A {@link PositionIterator} without a backing {@link IndexDetails}, only to be used with {@link Type#FINITE}.
     *
     * @param positions     a set of the {@link CorpusPosition}s used, priorly sorted into the corpus
     * @param fileIds       a set of the ids of the files that the {@link CorpusPosition}s are located in
     * @param isOverestimate true if fileIds aren't known to be exactly the file ids of the positions and just represent all possible file ids
     */
    public PositionIterator(List<CorpusPosition> positions, Set<Integer> fileIds, boolean isOverestimate) {
        this.type = Type.FINITE;

        this.indexDetails = null;

        // Sorts the caller's list in place by natural order, so the caller sees it reordered. A
        // LazyList is assumed to be ordered already.
        if (!(positions instanceof LazyList)) {
            positions.sort(null);
        }
        this.positions = positions;

        if (isOverestimate) {
            this.fileIds = Optional.empty();
        } else {
            this.fileIds = Optional.of(fileIds);
        }
        this.fileIdsOverestimate = fileIds;
    }

    public Type getType() {
        return type;
    }

    public Optional<Set<Integer>> getFileIds() {
        return fileIds;
    }

    @Override
    public CorpusPosition getCurrentPosition() {
        if (hasIndex(index)) {
            return positions.get(index);
        } else {
            return null;
        }
    }

    @Override
    public void advance() {
        index++;
    }

    @Override
    public void advanceTo(CorpusPosition desiredPosition) {
        // A binary search is only valid because positions are kept sorted.
        index = BinarySearcher.binarySearch(positions, position -> position, desiredPosition, index);
    }

    @Override
    public List<CorpusPosition> getPositions() {
        // Returns a new list, so changes made by callers do not reach this iterator.
        return new ArrayList<>(positions);
    }

    @Override
    public Set<CorpusPosition> getPositionsSet() {
        return new HashSet<>(positions);
    }

    @Override
    public IndexDetails getIndexDetails() {
        return indexDetails;
    }

    @Override
    public boolean isEmpty() {
        // Only FINITE iterators can be empty. Negated and all-punctuation iterators count as
        // non-empty even with no positions.
        return type == Type.FINITE && positions.isEmpty();
    }

    @Override
    public ExtentIterator asExtentIterator() {
        if (type == Type.ALL_PUNCTUATION) {
            return new ExtentIterator(new ArrayList<>(), new FloatingExtent(indexDetails, 1));
        } else if (type == Type.NEGATED_TOKENS) {
            // Negating nothing yields a floating extent instead of listing every token.
            if (positions.isEmpty()) {
                return new ExtentIterator(new ArrayList<>(), new FloatingExtent(indexDetails, 0, 1));
            }
            return getNegatedTokensExtentIterator();
        } else {
            // An empty fileIds tells the extent iterator that the id set is only an overestimate.
            return FiniteExtentIterator.fromImmutableSortedExtents(
                    positions instanceof LazyList<CorpusPosition> lazyPositions? lazyPositions.map(CorpusPosition::asExtent) : CollectionUtil.map(positions, CorpusPosition::asExtent),
                    0,
                    fileIds.orElse(fileIdsOverestimate),
                    fileIds.isEmpty());
        }
    }

    private boolean hasIndex(int index) {
        if (positions instanceof LazyList<CorpusPosition> lazyList) {
            return lazyList.hasIndex(index);
        } else {
            return 0 <= index && index < positions.size();
        }
    }

    /**
     * Builds one single-token extent for every token in every file, except the given positions.
     * Positions must be sorted by file id, then token number. Example: file 0 has 5 tokens, file 1
     * has 3, and (0,2) is excluded. The result is (0,0),(0,1),(0,3),(0,4),(1,0),(1,1),(1,2). The
     * work grows with the corpus token count.
     */
    private FiniteExtentIterator getNegatedTokensExtentIterator() {
        int currentFileId = 0;
        int currentTokenNumber = 0;
        List<CorpusExtent> extents = new ArrayList<>();
        for (CorpusPosition currentPosition : positions) {
            // Files before the position's file get all their remaining tokens, up to that file's
            // token count.
            while (currentFileId < currentPosition.getItemId()) {
                addPositions(extents, currentFileId, currentTokenNumber, indexDetails.getTokenCountForFile(currentFileId));
                currentFileId++;
                currentTokenNumber = 0;
            }
            addPositions(extents, currentFileId, currentTokenNumber, currentPosition.getTokenNumber());
            // Skips the excluded token. A duplicate position then gives an empty range and adds
            // nothing.
            currentTokenNumber = currentPosition.getTokenNumber() + 1;
        }
        final int fileCount = indexDetails.getNumberOfFiles();
        // The rest of the last file with an excluded position, and every later file, are included
        // whole.
        while (currentFileId < fileCount) {
            addPositions(extents, currentFileId, currentTokenNumber, indexDetails.getTokenCountForFile(currentFileId));
            currentFileId++;
            currentTokenNumber = 0;
        }
        return FiniteExtentIterator.fromImmutableSortedExtents(extents, 0, new NegativeIntSet(new IntRange(0, fileCount)), true);
    }

    private void addPositions(List<CorpusExtent> extents, int currentFileId, int startTokenNumber, int endTokenNumber) {
        // Empty when start is not below end.
        IntStream.range(startTokenNumber, endTokenNumber)
                .mapToObj(number -> new CorpusPosition(currentFileId, number).asExtent())
                .forEach(extents::add);
    }

}
