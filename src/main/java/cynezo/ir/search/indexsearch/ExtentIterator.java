/*
 * Holds a sorted list of fixed corpus extents, a set of floating extents that have no fixed place,
 * and an index cursor into the fixed list. The cursor methods walk the fixed list and jump forward
 * by binary search. The containment queries (within, containing, not within, not containing) test
 * the fixed extents directly. They also turn floating extents into concrete extents, either inside
 * the other iterator's unsubsumed extents or in the gaps between them, and collect the results
 * through ExtentIteratorBuilder. Helpers that borrow the cursor save it and restore it in a
 * finally block. Queries where both sides have floating extents throw
 * UnsupportedContainmentException.
 */
package cynezo.ir.search.indexsearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import cynezo.corpus.IndexDetails;
import cynezo.ir.search.indexsearch.query.ElementExtent;
import cynezo.ir.search.indexsearch.query.PunctuationPosition;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.lazy.LazyList;

/**
 * An iterator that gives access to collections of CorpusExtents.
 */
public class ExtentIterator implements CorpusIterator {
    /**
     * Kept sorted by ElementExtent.EXACT_COMPARATOR by the public constructors. The protected
     * constructor stores the list exactly as given, so its callers must pass it already sorted,
     * because advanceTo binary-searches it.
     */
    protected final List<CorpusExtent> extents;
    /**
     * Floating extents have no fixed position; queries turn them into concrete extents through
     * their instances… and firstInstance… methods.
     */
    protected final Set<FloatingExtent> floatingExtents;
    /**
     * Largest token length among all fixed and floating extents, or 0 when there are none; it is
     * computed once, at construction.
     */
    private final int maxTokenLength;
    /**
     * Cursor into extents. It can move to -1 or past the end, and there getCurrentExtent and
     * getCurrentExtentStart return null.
     */
    protected int index;

    /**
     * Returns the FiniteExtentIterator subclass when nothing is floating, which is why callers can
     * cast the result of building without floating extents.
     */
    public static ExtentIterator create(List<CorpusExtent> extents, Collection<FloatingExtent> floatingExtents) {
        if (floatingExtents.isEmpty()) {
            return new FiniteExtentIterator(extents);
        } else {
            return new ExtentIterator(extents, floatingExtents);
        }
    }

    public ExtentIterator(List<CorpusExtent> extents) {
        this(extents, Collections.emptySet());
    }

    public ExtentIterator(List<CorpusExtent> extents, FloatingExtent...floatingExtents) {
        this(extents, List.of(floatingExtents));
    }

    public ExtentIterator(List<CorpusExtent> extents, Collection<FloatingExtent> floatingExtents) {
        // Sorting into a new list and copying the floating extents into a new HashSet means later
        // changes to the caller's collections do not reach this iterator.
        this(extents.stream().sorted(ElementExtent.EXACT_COMPARATOR).toList(),
                new HashSet<>(floatingExtents),
                getMaxTokenLength(extents, floatingExtents));
    }

    protected ExtentIterator(List<CorpusExtent> extents, Set<FloatingExtent> floatingExtents, int maxTokenLength) {
        this.extents = extents;
        this.floatingExtents = floatingExtents;
        this.maxTokenLength = maxTokenLength;
        this.index = 0;
    }

    /**
     * Creates a shallow copy of this iterator (shallow in the sense that it
     * doesn't copy the extents on which it is based).
     */
    @Override
    public ExtentIterator getCopy() {
        // The copy shares the same extents list and floating set, but it starts at index 0, not at
        // this iterator's current index.
        return new ExtentIterator(extents, floatingExtents, maxTokenLength);
    }

    @Override
    public boolean isEmpty() {
        // An iterator with only floating extents is not empty, even though its getCurrentExtent is
        // null.
        return floatingExtents.isEmpty() && extents.isEmpty();
    }

    @Override
    public CorpusExtent getCurrentExtent() {
        if (hasCurrentExtent()) {
            return extents.get(index);
        }
        return null;
    }

    @Override
    public CorpusPosition getCurrentExtentStart() {
        if (hasCurrentExtent()) {
            return extents.get(index).getStartPosition();
        }
        return null;
    }

    /**
     * Advances by one step through the list of extents
     */
    @Override
    public void advance() {
        // There is no bounds check here or in devance; stepping off either end just makes the
        // current-extent getters return null.
        index++;
    }

    @Override
    public void devance() { index--; }

    @Override
    public void advanceTo(CorpusExtent desiredExtent) {
        // The key function is identity (i -> i), so whole extents are compared in exact order,
        // unlike the position overload below, which compares start positions; the current index is
        // also passed to the search.
        this.index = BinarySearcher.binarySearch(this.extents, i -> i, desiredExtent, index);
    }

    /**
     * Go to the first extent in this iterator whose start position is greater than or equal to the given position.
     */
    @Override
    public void advanceTo(CorpusPosition desiredStartPosition) {
        this.index = BinarySearcher.binarySearch(
                extents,
                CorpusExtent::getStartPosition,
                desiredStartPosition,
                index);
    }

    @Override
    public int getIndex() {
        return index;
    }

    /**
     * Go back to the beginning.
     */
    @Override
    public void rewind() {
        index = 0;
    }

    public List<CorpusExtent> getExtents() {
        return extents;
    }

    public Set<FloatingExtent> getFloatingExtents() {
        // Returns a copy, so callers may change it freely; getExtents, by contrast, returns the
        // internal list.
        return new HashSet<>(floatingExtents);
    }

    public int getMaxTokenLength() {
        return maxTokenLength;
    }

    public boolean hasFixedExtents() {
        return ! extents.isEmpty();
    }

    public boolean isFinite() {
        return floatingExtents.isEmpty();
    }

    public FiniteExtentIterator asFiniteExtentIterator() {
        return new FiniteExtentIterator(extents);
    }

    public boolean hasExtentWithin(CorpusExtent extent) {
        // Runs the strong-containment search against extent.getWidenedExtent(), so the weak
        // "within" here is defined by that widening.
        return getFirstExtentStronglyWithin(extent.getWidenedExtent()) != null;
    }

    public boolean hasExtentWithin(ExtentIterator otherIterator)
            throws UnsupportedContainmentException {
        // A limit of 1 stops the search at the first match instead of collecting them all.
        FiniteExtentIterator extentsWithin = getFirstExtentsWithin(otherIterator, 1);
        return ! extentsWithin.isEmpty();
    }

    public boolean hasExtentContaining(CorpusExtent extent) {
        return getFirstExtentContaining(extent) != null;
    }

    public boolean hasExtentStronglyContaining(CorpusExtent extent) {
        return ! getFirstExtentsContaining(extent, true, 1).isEmpty();
    }

    public boolean hasFloatingExtentContaining(CorpusExtent extent) {
        // Each floating extent is asked for at most one containing instance, and anyMatch stops at
        // the first non-empty answer.
        return floatingExtents.stream().anyMatch(floatingExtent -> ! floatingExtent.firstInstancesContaining(extent, 1).isEmpty());
    }

    public boolean hasExtentBothContainingAndStronglyWithin(CorpusExtent extent) {
        // Floating instances are tried first; the fixed scan runs only if none of them qualifies.
        if (hasFloatingExtentBothContainingAndStronglyWithin(extent)) {
            return true;
        }
        // The cursor is borrowed for the scan and restored in finally, so the caller sees no
        // movement on any return path.
        int indexBefore = index;
        try {
            rewind();
            advanceTo(extent.getStartPosition());
            // Scan bound: a punctuation position built from the item id, the number of extent's
            // first token counted from the start, and punctuation 0; the loop stops at the first
            // fixed extent that starts after it.
            CorpusPosition lastPossibleContainerStart = new PunctuationPosition(extent.getItemId(),
                    extent.getNumberOfFirstTokenFromStart(), 0);
            while (getCurrentExtent() != null && getCurrentExtentStart().compareTo(lastPossibleContainerStart) <= 0) {
                // Both directions must hold: the candidate lies strongly within extent, and extent
                // lies within the candidate.
                if (getCurrentExtent().isStronglyWithin(extent) && extent.isWithin(getCurrentExtent())) return true;
                advance();
            }
            return false;
        } finally {
            index = indexBefore; // Restoring initial index
        }
    }

    public FiniteExtentIterator getExtentsWithin(ExtentIterator otherIterator)
            throws UnsupportedContainmentException {
        // Integer.MAX_VALUE works as "no limit".
        return getFirstExtentsWithin(otherIterator, Integer.MAX_VALUE);
    }

    public FiniteExtentIterator getFirstExtentsWithin(ExtentIterator otherIterator, int limit)
            throws UnsupportedContainmentException {
        // Floating against floating is not handled, so at least one side must hold only fixed
        // extents.
        if (! floatingExtents.isEmpty() && ! otherIterator.floatingExtents.isEmpty()) {
            throw new UnsupportedContainmentException();
        } else {
            ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();
            int maxTokensContainedByFloatingExtents = otherIterator.floatingExtents.stream()
                    .mapToInt(FloatingExtent::getTokensContained)
                    .max()
                    .orElse(-1); // Without floating extents nothing can be contained by one
            // Each fixed extent is tested with subsumes on this wrapper, and the wrapper's extents
            // later serve as the hosts for floating instances.
            UnsubsumedExtentIterator unsubsumedOtherIterator = new UnsubsumedExtentIterator(otherIterator);
            for (CorpusExtent extent : extents) {
                // A fixed extent qualifies if the other side's fixed extents subsume it, or if a
                // floating extent of the other side contains it. The length test runs first, so
                // with no floating extents on the other side (bound -1)
                // hasFloatingExtentContaining is never reached for a non-negative count.
                if (unsubsumedOtherIterator.subsumes(extent)
                        || (extent.getTokensContained() <= maxTokensContainedByFloatingExtents
                            && otherIterator.hasFloatingExtentContaining(extent))) {
                    iteratorBuilder.addExtent(extent);
                    // Only fixed extents have been added so far, so build() yields a
                    // FiniteExtentIterator and the cast holds.
                    if (iteratorBuilder.getExtents().size() >= limit) {
                        return (FiniteExtentIterator) iteratorBuilder.build();
                    }
                }
            }
            // Past this return floatingExtents is non-empty, so the min(...).get() below always
            // has a value.
            if (floatingExtents.isEmpty()) {
                return (FiniteExtentIterator) iteratorBuilder.build();
            }
            // Instantiate the floating extents within those other extents that are long enough to hold them
            int minTokensToBeContained = floatingExtents.stream()
                    .map(FloatingExtent::getTokensContained)
                    .min(Integer::compareTo)
                    .get();
            List<CorpusExtent> unsubsumedOtherExtents = unsubsumedOtherIterator.getExtents();
            for (CorpusExtent unsubsumedOtherExtent : unsubsumedOtherExtents) {
                int tokensContained = unsubsumedOtherExtent.getTokensContained();
                // Hosts shorter than the shortest floating extent are skipped. For example, with
                // floating extents of 2 and 4 tokens, a 1-token host is skipped, while a 3-token
                // host is passed to both.
                if (tokensContained >= minTokensToBeContained) {
                    for (FloatingExtent floatingExtent : floatingExtents) {
                        iteratorBuilder.addExtents(floatingExtent.instancesWithin(unsubsumedOtherExtent));
                        // The limit is checked only after a whole batch of instances has been
                        // added, and before duplicates are removed. The returned iterator can
                        // therefore hold more or fewer than limit extents.
                        if (iteratorBuilder.getExtents().size() >= limit) {
                            // Instances are normalized with the IndexDetails of any one floating
                            // extent, then sorted and deduplicated, because separate batches can
                            // yield the same extent.
                            iteratorBuilder.normalize(CollectionUtil.getAny(floatingExtents).indexDetails);
                            // No floating extents were added to the builder, so
                            // buildWithoutDuplicates returns a FiniteExtentIterator and the cast
                            // holds.
                            return (FiniteExtentIterator) iteratorBuilder.buildWithoutDuplicates();
                        }
                    }
                }
            }
            iteratorBuilder.normalize(CollectionUtil.getAny(floatingExtents).indexDetails);
            return (FiniteExtentIterator) iteratorBuilder.buildWithoutDuplicates();
        }
    }

    public ExtentIterator getExtentsNotWithin(ExtentIterator otherIterator, IndexDetails indexDetails)
            throws UnsupportedContainmentException {
        if (! floatingExtents.isEmpty() && ! otherIterator.floatingExtents.isEmpty()) {
            throw new UnsupportedContainmentException();
        } else {
           if (otherIterator.isEmpty()) {
               // Returns this same instance rather than a copy, so the caller shares its cursor.
               return this;
           } else if (floatingExtents.isEmpty()) {
               FiniteExtentIterator extentsWithin = getExtentsWithin(otherIterator);
               // Both lists follow EXACT_COMPARATOR order, since the within-result keeps the order
               // of this iterator's sorted extents.
               return new FiniteExtentIterator(
                       CollectionUtil.withoutSortedElements(extents, extentsWithin.extents));
           } else {
               // The fixed part reuses the floating-free branch above, applied to a finite copy of
               // this iterator.
               List<CorpusExtent> fixedExtentsNotWithin = asFiniteExtentIterator()
                       .getExtentsNotWithin(otherIterator, indexDetails).extents;
               ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();
               iteratorBuilder.addExtents(fixedExtentsNotWithin);
               UnsubsumedExtentIterator unsubsumedOtherIterator = new UnsubsumedExtentIterator(otherIterator);
               // Length of the longest host, or -1 when there are no hosts.
               int maxTokensContained = unsubsumedOtherIterator.extents.stream()
                       .mapToInt(CorpusExtent::getTokensContained)
                       .max()
                       .orElse(-1);
               // Floating extents too long to fit in any other extent stay floating
               iteratorBuilder.addFloatingExtents(CollectionUtil.filter(
                       floatingExtents,
                       fe -> fe.getTokensContained() > maxTokensContained)
               );
               // Floating extents short enough to fit in some host cannot stay floating; they are
               // instantiated in the gaps between hosts instead.
               Set<FloatingExtent> floatingExtentsToInstantiate = CollectionUtil.filter(
                       floatingExtents,
                       fe -> fe.getTokensContained() <= maxTokensContained);
               if (floatingExtentsToInstantiate.isEmpty()) {
                   return iteratorBuilder.build();
               }

               int lastFileId = indexDetails.getNumberOfFiles() - 1;
               int corpusItemLength = indexDetails.getTokenCountForFile(lastFileId);
               // Sentinel: a zero-length extent one token past the end of the last file, so that
               // the stretch after the last host is also treated as a gap.
               CorpusExtent extentBeyondCorpusEnd = new CorpusExtent(lastFileId, corpusItemLength+1, 0);
               List<CorpusExtent> unsubsumedOtherExtents = CollectionUtil.withAll(
                       unsubsumedOtherIterator.extents, extentBeyondCorpusEnd);

               CorpusExtent previousExtent = new CorpusExtent(0, -2, 0); // Before anything
               // With hosts A and B, instances are sought between the start sentinel and A,
               // between A and B, and between B and the end sentinel.
               for (CorpusExtent unsubsumedOtherExtent : unsubsumedOtherExtents) {
                   for (FloatingExtent floatingExtent : floatingExtentsToInstantiate) {
                       iteratorBuilder.addExtents(floatingExtent.instancesBetweenAndNotWithin(
                               previousExtent,
                               unsubsumedOtherExtent));
                   }
                   previousExtent = unsubsumedOtherExtent;
               }
               // Instances from neighbouring gaps are normalized, then sorted and deduplicated.
               iteratorBuilder.normalize(indexDetails);
               return iteratorBuilder.buildWithoutDuplicates();
           }
        }
    }

    /**
     * If any floating extent has an instance strongly within extent, the earliest such instance is
     * returned, even when a fixed extent starts earlier.
     */
    public CorpusExtent getFirstExtentStronglyWithin(CorpusExtent extent) {
        Optional<CorpusExtent> firstFloatingInstanceWithin = floatingExtents.stream()
                .map(floatingExtent -> floatingExtent.firstInstanceStronglyWithin(extent))
                .filter(Objects::nonNull)
                .sorted()
                .findFirst();
        if (firstFloatingInstanceWithin.isPresent()) {
            return firstFloatingInstanceWithin.get();
        }

        // The index is restored afterwards
        int indexBefore = index;
        try {
            rewind();
            advanceTo(extent.getStartPosition());
            // Candidates run from extent's start until one starts past extent's end, and the first
            // candidate that also ends no later than extent's end is returned. The assert relies
            // on advanceTo having landed on a start at or after extent's start.
            while (getCurrentExtent() != null && getCurrentExtentStart().compareTo(extent.getEndPosition()) <= 0) {
                assert (getCurrentExtentStart().compareTo(extent.getStartPosition()) >= 0);
                if (getCurrentExtent().getEndPosition().compareTo(extent.getEndPosition()) <= 0)
                {
                    return getCurrentExtent();
                }
                advance();
            }
            return null;
        } finally {
            index = indexBefore;
        }
    }

    public FiniteExtentIterator getExtentsContaining(ExtentIterator otherIterator)
            throws UnsupportedContainmentException {
        if (! floatingExtents.isEmpty() && ! otherIterator.floatingExtents.isEmpty()) {
            throw new UnsupportedContainmentException();
        } else {
            ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();
            for (CorpusExtent extent : this.extents) {
                // Uses the widened test of hasExtentWithin, and fixed results keep this iterator's
                // sorted order.
                if (otherIterator.hasExtentWithin(extent)) {
                    iteratorBuilder.addExtent(extent);
                }
            }
            if (floatingExtents.isEmpty()) {
                return (FiniteExtentIterator) iteratorBuilder.build();
            }
            // floatingExtents is non-empty here, so get() always has a value.
            int maxTokensThatMayBeContained = floatingExtents.stream()
                    .map(FloatingExtent::getTokensContained)
                    .max(Integer::compareTo)
                    .get();
            // Here all of the other side's extents are used, not just its unsubsumed ones. An
            // extent longer than the longest floating extent is skipped.
            for (CorpusExtent otherExtent : otherIterator.getExtents()) {
                if (otherExtent.getTokensContained() <= maxTokensThatMayBeContained) {
                    for (FloatingExtent floatingExtent : floatingExtents) {
                        iteratorBuilder.addExtents(floatingExtent.instancesContaining(otherExtent));
                    }
                }
            }
            iteratorBuilder.normalize(CollectionUtil.getAny(floatingExtents).indexDetails);
            return (FiniteExtentIterator) iteratorBuilder.buildWithoutDuplicates();
        }
    }

    public CorpusExtent getFirstExtentContaining(CorpusExtent extent) {
        List<CorpusExtent> containingExtents = getFirstExtentsContaining(extent, false, 1);
        return containingExtents.isEmpty() ? null : containingExtents.get(0);
    }

    public List<CorpusExtent> getFirstExtentsContaining(
            CorpusExtent extent, boolean strongContainment, int limit) {
        // Weak containment is reduced to strong containment of the lowest narrowed extent.
        CorpusExtent extentToStronglyContain = strongContainment ? extent : extent.getLowestNarrowedExtent();
        CorpusPosition maxPositionToStartAt;
        // When the narrowed extent's start equals its end, containers may start up to one token
        // later. For example, an extent at item 3, token 5 allows starts up to (3, 6); otherwise
        // containers must start at or before its start.
        if ( ! strongContainment
                && extentToStronglyContain.getStartPosition().equals(extentToStronglyContain.getEndPosition())) {
            // Boundary case for weak containment
            maxPositionToStartAt = new CorpusPosition(
                    extentToStronglyContain.getItemId(), extentToStronglyContain.getStartTokenNumber() + 1);
        } else {
            maxPositionToStartAt = extentToStronglyContain.getStartPosition();
        }
        return getFirstExtentsStronglyContaining(extentToStronglyContain, maxPositionToStartAt, limit);
    }

    public ExtentIterator getExtentsNotContaining(ExtentIterator otherIterator, IndexDetails indexDetails)
            throws UnsupportedContainmentException {
        if (! floatingExtents.isEmpty() && ! otherIterator.floatingExtents.isEmpty()) {
            throw new UnsupportedContainmentException();
        } else {
            if (otherIterator.isEmpty()) {
                // Returns this same instance, not a copy.
                return this;
            } else if (floatingExtents.isEmpty()) {
                FiniteExtentIterator containingExtents = getExtentsContaining(otherIterator);
                return new FiniteExtentIterator(
                        CollectionUtil.withoutSortedElements(extents, containingExtents.extents));
            } else {
                List<CorpusExtent> fixedExtentsNotContaining = asFiniteExtentIterator()
                        .getExtentsNotContaining(otherIterator, indexDetails).extents;
                ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();
                iteratorBuilder.addExtents(fixedExtentsNotContaining);
                UnsubsumedExtentIterator unsubsumedOtherIterator = new UnsubsumedExtentIterator(otherIterator);
                // Length of the shortest host, or Integer.MAX_VALUE when there are no hosts.
                int minTokensContained = unsubsumedOtherIterator.extents.stream()
                        .mapToInt(CorpusExtent::getTokensContained)
                        .min()
                        .orElse(Integer.MAX_VALUE);
                // Floating extents too short to contain any other extent stay floating
                iteratorBuilder.addFloatingExtents(CollectionUtil.filter(
                        floatingExtents,
                        floatingExtent -> floatingExtent.getTokensContained() < minTokensContained)
                );
                // These floating extents are at least as long as the shortest host, so they are
                // instantiated in the gaps between hosts, using the same sentinel scheme as
                // getExtentsNotWithin.
                Set<FloatingExtent> floatingExtentsToInstantiate = CollectionUtil.filter(
                        floatingExtents,
                        floatingExtent -> floatingExtent.getTokensContained() >= minTokensContained);

                if (floatingExtentsToInstantiate.isEmpty()) {
                    return iteratorBuilder.build();
                }

                int lastFileId = indexDetails.getNumberOfFiles() - 1;
                int corpusItemLength = indexDetails.getTokenCountForFile(lastFileId);
                CorpusExtent extentBeyondCorpusEnd = new CorpusExtent(lastFileId, corpusItemLength + 1, 0);
                List<CorpusExtent> unsubsumedOtherExtents = CollectionUtil.withAll(
                        unsubsumedOtherIterator.extents, extentBeyondCorpusEnd);

                CorpusExtent previousExtent = new CorpusExtent(0, -2, 0); // Before anything
                // Each gap runs from the previous host, starting from the before-anything
                // sentinel, to the next host, ending with the sentinel past the corpus end.
                for (CorpusExtent unsubsumedOtherExtent : unsubsumedOtherExtents) {
                    for (FloatingExtent floatingExtent : floatingExtentsToInstantiate) {
                        iteratorBuilder.addExtents(floatingExtent.instancesBetweenAndNotContaining(
                                previousExtent,
                                unsubsumedOtherExtent));
                    }
                    previousExtent = unsubsumedOtherExtent;
                }
                // Normalized, then sorted and deduplicated across gaps.
                iteratorBuilder.normalize(indexDetails);
                return iteratorBuilder.buildWithoutDuplicates();
            }
        }
    }

    public List<CorpusExtent> getExtentsStronglyContaining(CorpusExtent extent) {
        return getFirstExtentsContaining(extent, true, Integer.MAX_VALUE);
    }

    public List<CorpusExtent> getUnsubsumedExtents() {
        return getUnsubsumedExtents(extents);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExtentIterator)) {
            return false;
        }
        ExtentIterator otherIterator = (ExtentIterator) other;
        // Equality ignores the cursor and maxTokenLength, and any subclass instance with equal
        // extents and floating extents compares equal.
        return extents.equals(otherIterator.extents)
                && floatingExtents.equals(otherIterator.floatingExtents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(extents, floatingExtents);
    }

    @Override
    public String toString(){
        return "<" + extents.toString() + " \u2022 " + floatingExtents.toString() + ">";
    }

    protected static int getMaxTokenLength(List<CorpusExtent> extents, Collection<FloatingExtent> floatingExtents) {
        // Each side defaults to 0 when empty, so the result is 0 for an iterator with nothing in
        // it.
        return Math.max(
                extents.stream().mapToInt(CorpusExtent::getTokenLength).max().orElse(0),
                floatingExtents.stream().mapToInt(FloatingExtent::getTokenLength).max().orElse(0)
        );
    }

    private boolean hasCurrentExtent() {
        // Lazy lists are asked through hasIndex rather than checked against size().
        if (extents instanceof LazyList) {
            return ((LazyList<CorpusExtent>) extents).hasIndex(index);
        } else {
            return 0 <= index && index < extents.size();
        }
    }

    /**
     * Merges two sources in sort order. The first is the fixed extents that start no later than
     * maxPositionToStartAt and end at or after extent's end. The second is up to limit
     * floating-based containers: each floating extent gives up to limit first instances, which are
     * then sorted and cut to limit. The fixed scan does not stop at limit, so the result can be
     * longer than limit.
     */
    private List<CorpusExtent> getFirstExtentsStronglyContaining(
            CorpusExtent extent,
            CorpusPosition maxPositionToStartAt,
            int limit) {
        // Mutable copy, as elements are removed from the front below
        List<CorpusExtent> firstFloatingBasedContainers = new ArrayList<>(floatingExtents.stream()
                .flatMap(floatingExtent -> floatingExtent.firstInstancesStronglyContaining(extent, limit).stream())
                .sorted()
                .limit(limit)
                .toList());

        int indexBefore = index;
        try {
            rewind();
            // Go to the first extent in this item
            advanceTo(new CorpusExtent(extent.getItemId(), -1, 0));
            CorpusPosition minPositionToEndAt = extent.getEndPosition();
            List<CorpusExtent> containingExtents = new ArrayList<>();
            while (getCurrentExtent() != null && getCurrentExtentStart().compareTo(maxPositionToStartAt) <= 0) {
                // Merge in the floating-based containers that come before the current extent
                while ( ! firstFloatingBasedContainers.isEmpty()
                        && firstFloatingBasedContainers.get(0).compareTo(getCurrentExtent()) < 0) {
                    containingExtents.add(firstFloatingBasedContainers.remove(0));
                }
                // A fixed extent counts only if it reaches at least to extent's end; the loop
                // condition already bounds its start.
                if (getCurrentExtent().getEndPosition().compareTo(minPositionToEndAt) >= 0) {
                    containingExtents.add(getCurrentExtent());
                }

                advance();
            }
            // Leftover floating containers fill the remaining room up to limit. Math.max keeps the
            // subList end from going negative when the fixed matches already exceed limit.
            containingExtents.addAll(firstFloatingBasedContainers.subList(
                    0, Math.max(0, Math.min(limit - containingExtents.size(), firstFloatingBasedContainers.size()))));
            return containingExtents;
        } finally {
            index = indexBefore; // Restoring initial index
        }
    }

    /**
     * Walks the sorted extents and compares each one only with the last kept extent. If the last
     * kept extent is strongly within the new one, the new one replaces it; if the new one is
     * strongly within the last kept, it is dropped; otherwise it is appended. For example, kept
     * [A] plus B with A strongly within B gives [B]; then C strongly within B leaves [B]; then an
     * unrelated D gives [B, D].
     */
    private List<CorpusExtent> getUnsubsumedExtents(List<CorpusExtent> extents) {
        List<CorpusExtent> orderedExtents = CollectionUtil.asSortedList(extents);
        List<CorpusExtent> unsubsumedExtents = new ArrayList<>();
        CorpusExtent previousExtent = null;
        for (CorpusExtent extent : orderedExtents) {
            if (previousExtent != null) {
                if (previousExtent.isStronglyWithin(extent)) {
                    // The new extent subsumes the last one kept
                    unsubsumedExtents.set(unsubsumedExtents.size() - 1, extent);
                    previousExtent = extent;
                } else if ( ! extent.isStronglyWithin(previousExtent)) {
                    unsubsumedExtents.add(extent);
                    previousExtent = extent;
                }
            } else {
                // First extent
                unsubsumedExtents.add(extent);
                previousExtent = extent;
            }
        }

        return unsubsumedExtents;
    }

    private boolean hasFloatingExtentBothContainingAndStronglyWithin(CorpusExtent extent) {
        return floatingExtents.stream()
                .anyMatch(floatingExtent -> {
                    // A floating instance matches when it lies strongly within extent while also
                    // containing extent.
                    Set<CorpusExtent> extentsWithin = floatingExtent.instancesStronglyWithin(extent);
                    for (CorpusExtent extentWithin : extentsWithin) {
                        if (extent.isWithin(extentWithin)) {
                            return true;
                        }
                    }
                    return false;
                });
    }
}
