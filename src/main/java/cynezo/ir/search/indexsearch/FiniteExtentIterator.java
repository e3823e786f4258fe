package cynezo.ir.search.indexsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import cynezo.corpus.IndexDetails;
import cynezo.ir.search.indexsearch.query.ElementExtent;
import cynezo.ir.search.indexsearch.query.PunctuationPosition;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.lazy.LazyConstant;

/**
 * An implementation of an {@link ExtentIterator} that holds all of its extents in a list.
 */
public class FiniteExtentIterator extends ExtentIterator implements Iterable<CorpusExtent> {

  /**
   * Use {@link #getTokenCount()}
   */
  private final LazyConstant<Integer> tokenCount = new LazyConstant<>(() -> {
    // Overlaps are counted once: each extent is clipped to start no earlier than the furthest end
    // seen so far. An extent lying wholly before that point adds nothing. Example: start (3, punct
    // 0) to end (7, punct 0) gives 7 - 3 + 1 - 1 = 4, and start (3, punct 2) to end (7, punct 1)
    // also gives 4.
    List<CorpusExtent> unsubsumedExtents = getUnsubsumedExtents();
    int tokenCount = 0;
    CorpusPosition maxPositionSoFar = new CorpusPosition(Integer.MIN_VALUE, Integer.MIN_VALUE);
    for (CorpusExtent extent : unsubsumedExtents) {
      // Relies on the extents being sorted by item id.
      assert extent.getItemId() >= maxPositionSoFar.getItemId();
      CorpusPosition start = Collections.max(List.of(maxPositionSoFar, extent.getStartPosition()));
      CorpusPosition end = extent.getEndPosition();
      if (end.compareTo(start) > 0) {
        tokenCount += end.getTokenNumber() - start.getTokenNumber()
                + (start.getPunctuationNumber() == 0 ? 1 : 0)
                + (end.getPunctuationNumber() == 0 ? -1 : 0);
        maxPositionSoFar = end;
      }
    }
    return tokenCount;
  });
  /**
   * Collects the item ids of all extents.
   */
  private final Supplier<Set<Integer>> defaultItemIdsSupplier = () -> {
    Set<Integer> itemIds = new HashSet<>();
    for (CorpusExtent extent : extents) {
      itemIds.add(extent.getItemId());
    }
    return itemIds;
  };
  /**
   * Use {@link #getItemCount()}
   */
  private final LazyConstant<Set<Integer>> itemIds;
  /**
   * Optional overestimate of the item ids. Use {@link #getItemIdsOverestimate()} to get either this or the exact item ids.
   */
  private final Set<Integer> itemIdsOverestimate;

  /**
   * @param extents must be sorted by {@link ElementExtent#DEFAULT_COMPARATOR} and must be an unmodifiable list
   * @param isOverestimate whether {@code fileIds} may contain more item ids than the extents have
   */
  public static FiniteExtentIterator fromImmutableSortedExtents(List<CorpusExtent> extents, int maxTokenLength, Set<Integer> fileIds, boolean isOverestimate) {
    // The list is passed on as given, so the caller must already have sorted it and made it
    // unmodifiable.
    return new FiniteExtentIterator(extents, maxTokenLength, fileIds, isOverestimate);
  }


  public FiniteExtentIterator(CorpusExtent... extents) {
    this(Arrays.asList(extents));
  }

  /**
   * Creates a FiniteExtentIterator which will calculate the maximum token length as the max of all extents were the extents just put in a list.
   *
   * @param extents must be sorted (first by item id, then by start token, then by end token) meaning that they are in the order given by {@link CorpusExtent#DEFAULT_COMPARATOR}
   */
  public FiniteExtentIterator(List<CorpusExtent> extents) {
    super(extents);
    itemIds = new LazyConstant<>(defaultItemIdsSupplier);
    itemIdsOverestimate = null;
  }

  /**
   * @param extents must be sorted (first by item id, then by start token, then by end token) meaning that they are in the order given by {@link CorpusExtent#DEFAULT_COMPARATOR}
   */
  protected FiniteExtentIterator(List<CorpusExtent> extents, int maxTokenLength) {
    super(extents, new HashSet<>(), maxTokenLength);
    itemIds = new LazyConstant<>(defaultItemIdsSupplier);
    itemIdsOverestimate = null;
  }

  /**
   * See note for {@link #FiniteExtentIterator(List, int, Set, boolean)} which allows an itemId set overestimate to be specified.
   *
   * @param extents must be sorted (first by item id, then by start token, then by end token) meaning that they are in the order given by {@link CorpusExtent#DEFAULT_COMPARATOR}
   * @param maxTokenLength max token length of single extent in list
   * @param itemIds the list of itemIds that are definitely accurate
   */
  protected FiniteExtentIterator(List<CorpusExtent> extents, int maxTokenLength, Set<Integer> itemIds) {
    this(extents, maxTokenLength, itemIds, false);
  }

  /**
   * @param extents   must be sorted (first by item id, then by start token, then by end token) meaning that they are in the order given by {@link CorpusExtent#DEFAULT_COMPARATOR}
   * @param maxTokenLength max token length of single extent in list
   * @param itemIds   list of items will either contain those in the extent list or be an overestimate if isOverestimate.
   *                  This will be used as the set of itemIds unless isOverestimate
   * @param isOverestimate  set if our itemIds is an overestimate; the exact itemIds are then computed from the extents when needed.
   */
  protected FiniteExtentIterator(List<CorpusExtent> extents, int maxTokenLength, Set<Integer> itemIds, boolean isOverestimate) {
    super(extents, new HashSet<>(), maxTokenLength);
    // With an overestimate the exact ids are only computed from the extents when first asked for.
    // Otherwise the given set is taken as exact and used without copying.
    if (isOverestimate) {
      this.itemIds = new LazyConstant<>(defaultItemIdsSupplier);
      this.itemIdsOverestimate = itemIds;
    } else {
      this.itemIds = new LazyConstant<>(() -> itemIds);
      this.itemIds.get(); // fully initialise now any remaining elements of construction are done
      this.itemIdsOverestimate = null;
    }
  }

  @Override
  public FiniteExtentIterator getCopy() {
    // Argument order matters. getItemIdsOverestimate() forces the exact ids when no overestimate
    // is held, so areItemIdsKnown() then reports true and the copy takes them as exact.
    return new FiniteExtentIterator(extents, this.getMaxTokenLength(), this.getItemIdsOverestimate(), !this.areItemIdsKnown());
  }

  public int getExtentCount() {
    return extents.size();
  }

  public int getTokenCount() {
    return tokenCount.get();
  }

  public int getItemCount() {
    return itemIds.get().size();
  }

  public boolean areItemIdsKnown() {
    return itemIds.isKnown();
  }

  public Set<Integer> getItemIds() {
    return itemIds.get();
  }

  /**
   * Note, if {@link #areItemIdsKnown()} then brings back {@link #getItemIds()} even if an overestimate has been provided by the constructor.
   *
   * @return an overestimate of itemIds or bring back all known itemIds
   */
  public Set<Integer> getItemIdsOverestimate() {
    // Known exact ids win over the overestimate. Without an overestimate this forces the exact ids
    // to be computed.
    return itemIdsOverestimate != null && !itemIds.isKnown() ? itemIdsOverestimate : itemIds.get();
  }

  public FiniteExtentIterator getExtentsInCommon(CorpusExtent... extents) {
    return getExtentsInCommon(new FiniteExtentIterator(extents));
  }

  public FiniteExtentIterator getExtentsInCommon(FiniteExtentIterator otherIterator) {
    return getExtentsInCommon(otherIterator, false);
  }

  /**
   * @param exactEquality whether extents must also match under {@link ElementExtent#EXACT_COMPARATOR}
   */
  public FiniteExtentIterator getExtentsInCommon(FiniteExtentIterator otherIterator, boolean exactEquality) {
    // Merge join over two lists sorted by compareTo. Both iterators are rewound for the scan and
    // have their positions restored afterwards, so callers see no movement.
    ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();
    int initialIndex = index;
    int otherInitialIndex = otherIterator.index;
    rewind();
    otherIterator.rewind();
    while (getCurrentExtent() != null && otherIterator.getCurrentExtent() != null) {
      int comparison = getCurrentExtent().compareTo(otherIterator.getCurrentExtent());
      if (comparison == 0) {
        // Extents equal under compareTo but different under EXACT_COMPARATOR are not kept. The
        // side that sorts lower exactly is stepped past.
        if (exactEquality) {
          int exactComparison = ElementExtent.EXACT_COMPARATOR.compare(getCurrentExtent(), otherIterator.getCurrentExtent());
          if (exactComparison == 0) {
            iteratorBuilder.addExtent(getCurrentExtent());
            advance();
            otherIterator.advance();
          } else if (exactComparison > 0) {
            otherIterator.advance();
          } else {
            advance();
          }
        } else {
          iteratorBuilder.addExtent(getCurrentExtent());
          advance();
          otherIterator.advance();
        }
      } else if (comparison > 0) {
        otherIterator.advanceTo(getCurrentExtent());
      } else {
        advanceTo(otherIterator.getCurrentExtent());
      }
    }
    index = initialIndex;
    otherIterator.index = otherInitialIndex;
    return (FiniteExtentIterator) iteratorBuilder.build();
  }

  public UnsubsumedExtentIterator getUnsubsumedIntersection(FiniteExtentIterator otherIterator) {
    List<CorpusExtent> unsubsumedExtents = getUnsubsumedExtents();
    // An iterator that is already unsubsumed is reused without wrapping.
    UnsubsumedExtentIterator unsubsumedOtherIterator = otherIterator instanceof UnsubsumedExtentIterator ? (UnsubsumedExtentIterator) otherIterator : new UnsubsumedExtentIterator(otherIterator);
    List<CorpusExtent> newExtents = new ArrayList<>();
    // Output follows the order of this iterator's unsubsumed extents.
    for (CorpusExtent extent : unsubsumedExtents) {
      newExtents.addAll(getIntersections(extent, unsubsumedOtherIterator));
    }
    return new UnsubsumedExtentIterator(new ExtentIterator(newExtents));
  }

  /**
   * Convert from extents to extents which represent the rest of the corpus not covered by extents.
   *
   * @return CorpusExtents of rest of corpus
   */
  public UnsubsumedExtentIterator getInverse(IndexDetails indexDetails) {
    List<CorpusExtent> inverseExtents = new ArrayList<>();
    // Begins before item 0's first token, in the same token -1 form that is treated below as the
    // start of a text.
    CorpusPosition previousPosition = indexDetails.normalize(new PunctuationPosition(0, -1, 1));
    for (CorpusExtent extent : extents) {
      extent = indexDetails.normalize(extent);
      if (extent.getItemId() == previousPosition.getItemId()) {
        // A gap is added only when the previous end is strictly before this start, so touching or
        // overlapping extents leave no gap.
        if (previousPosition.compareTo(extent.getStartPosition()) < 0) {
          inverseExtents.add(CorpusExtent.create(previousPosition, extent.getStartPosition())); // NB if extent starts in same place as previous ends we do not want to add it
        }
      } else {
        assert extent.getItemId() > previousPosition.getItemId();
        // Fills the rest of the previous item and every whole item in between before handling this
        // item's leading gap.
        inverseExtents.addAll(getLongestPossibleExtentsBetween(previousPosition, extent.getItemId(), indexDetails));
        // No gap before the extent if it already starts at the beginning of its text
        boolean extentIsAtStartOfText = (extent.getStartTokenNumber() == -1 && extent.getStartPunctuationNumber() <= 1) || (extent.getStartTokenNumber() == 0 && extent.getStartPunctuationNumber() == 0 && indexDetails.getPunctuationCountForPosition(extent.getItemId(), -1) == 0);
        if(!extentIsAtStartOfText) {
          inverseExtents.add(CorpusExtent.create(new CorpusPosition(extent.getItemId(), -1), extent.getStartPosition()));
        }
      }
      // Nested or earlier-ending extents must not pull the previous end back, or their tail would
      // reappear as a gap.
      if (extent.getItemId() != previousPosition.getItemId() || extent.getEndPosition().compareTo(previousPosition) > 0) {
        previousPosition = extent.getEndPosition();
      }
    }
    int numberOfTexts = indexDetails.getNumberOfFiles();
    // Covers everything after the last extent up to item numberOfTexts - 1. With no extents at
    // all, this yields every item from its start.
    inverseExtents.addAll(getLongestPossibleExtentsBetween(previousPosition, numberOfTexts, indexDetails));
    return new UnsubsumedExtentIterator(
            Collections.unmodifiableList(inverseExtents),
            inverseExtents.stream().mapToInt(CorpusExtent::getTokenLength).max().orElse(0),
            CollectionUtil.mapToSet(inverseExtents, CorpusExtent::getItemId), false);
  }

  @Override
  public Iterator<CorpusExtent> iterator() {
    // Always iterates the whole list from the start, ignoring the current index, unlike forEach.
    return extents.iterator();
  }

  /**
   * Only runs through and consumes remaining extents.
   * Does not rewind.
   */
  @Override
  public void forEach(Consumer<? super CorpusExtent> action) {
    while (index < extents.size()) {
      action.accept(extents.get(index));
      ++index;
    }
  }

  @Override
  public Spliterator<CorpusExtent> spliterator() {
    return extents.spliterator();
  }

  /**
   * NB This copies unsubsumedOtherIterator in order to advance it.
   */
  private List<CorpusExtent> getIntersections(CorpusExtent extent, UnsubsumedExtentIterator unsubsumedOtherIterator) {
    // Works on a copy so that each extent scans from its own start and the caller's iterator does
    // not move.
    unsubsumedOtherIterator = unsubsumedOtherIterator.getCopy();
    List<CorpusExtent> intersectionExtents = new ArrayList<>();
    unsubsumedOtherIterator.navigateEndTo(extent.getStartPosition());
    CorpusExtent otherExtent = unsubsumedOtherIterator.getCurrentExtent();
    // Other extents starting at or after this extent's end cannot overlap it, so the scan stops
    // there.
    while (otherExtent != null && otherExtent.getStartPosition().compareTo(extent.getEndPosition()) < 0) {
      CorpusExtent intersectionExtent = getIntersection(extent, otherExtent);
      if (intersectionExtent != null) {
        intersectionExtents.add(intersectionExtent);
      }
      unsubsumedOtherIterator.advance();
      otherExtent = unsubsumedOtherIterator.getCurrentExtent();
    }
    return intersectionExtents;
  }

  private CorpusExtent getIntersection(CorpusExtent firstExtent, CorpusExtent secondExtent) {
    if (firstExtent == null || secondExtent == null || firstExtent.getItemId() != secondExtent.getItemId()) {
      return null;
    }
    CorpusPosition intersectionStart = Collections.max(List.of(firstExtent.getStartPosition(), secondExtent.getStartPosition()));
    CorpusPosition intersectionEnd = Collections.min(List.of(firstExtent.getEndPosition(), secondExtent.getEndPosition()));
    // If start > end either the second extent ends before the first starts or vice versa.
    if (intersectionStart.compareTo(intersectionEnd) <= 0) {
      return CorpusExtent.create(intersectionStart, intersectionEnd);
    }
    return null;
  }


  /**
   * endItemId is exclusive. Nothing is added for the start item if startPosition is already at its
   * end.
   */
  private List<CorpusExtent> getLongestPossibleExtentsBetween(CorpusPosition startPosition, int endItemId, IndexDetails indexDetails) {
    List<CorpusExtent> result = new ArrayList<>();
    int previousItemId = startPosition.getItemId();
    CorpusPosition itemEndPosition = getFileEndPosition(previousItemId, indexDetails);
    if (startPosition.compareTo(itemEndPosition) < 0) {
      result.add(CorpusExtent.create(startPosition, itemEndPosition));
    }
    result.addAll(
            IntStream.range(previousItemId + 1, endItemId)
                    .mapToObj(i -> CorpusExtent.create(new CorpusPosition(i, -1), getFileEndPosition(i, indexDetails)))
                    .toList()
    );
    return result;
  }

  /**
   * The end position's token number equals the file's token count.
   */
  private CorpusPosition getFileEndPosition(int itemId, IndexDetails indexDetails) {
    int tokenCount = indexDetails.getTokenCountForFile(itemId);
    return new CorpusPosition(itemId, tokenCount);
  }
}
