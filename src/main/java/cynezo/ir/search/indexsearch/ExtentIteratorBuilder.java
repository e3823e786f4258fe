/*
 * Collects fixed extents in a list and floating extents in a set, then turns them into an
 * iterator. buildWithoutDuplicates sorts and deduplicates first and chooses a finite or a full
 * iterator; build leaves that choice to ExtentIterator.create.
 */
package cynezo.ir.search.indexsearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cynezo.corpus.IndexDetails;
import cynezo.ir.search.indexsearch.query.ElementExtent;
import cynezo.util.collection.CollectionUtil;

public class ExtentIteratorBuilder {
    /**
     * Kept in insertion order and may hold duplicates until buildWithoutDuplicates.
     */
    private final List<CorpusExtent> extents;
    private final Set<FloatingExtent> floatingExtents;

    public ExtentIteratorBuilder() {
        extents = new ArrayList<>();
        floatingExtents = new HashSet<>();
    }

    public List<CorpusExtent> getExtents() {
        // Returns the live list; callers read its size to enforce their limits.
        return extents;
    }

    public void addExtent(int itemId, int startTokenNumber, int length) {
        addExtent(new CorpusExtent(itemId, startTokenNumber, length));
    }

    public void addExtent(int itemId, int startTokenNumber, int startPunctuationNumber, int length, int punctuationLength) {
        addExtent(CorpusExtent.create(itemId, startTokenNumber, startPunctuationNumber, length, punctuationLength));
    }

    public void addExtent(CorpusExtent extent) {
        extents.add(extent);
    }

    public void addExtents(Collection<CorpusExtent> extentsToAdd) {
        extents.addAll(extentsToAdd);
    }

    public void addFloatingExtent(FloatingExtent floatingExtent) {
        this.floatingExtents.add(floatingExtent);
    }

    public void addFloatingExtents(Collection<FloatingExtent> floatingExtents) {
        this.floatingExtents.addAll(floatingExtents);
    }

    public void addEverythingFrom(ExtentIterator extentIterator) {
        this.extents.addAll(extentIterator.getExtents());
        this.floatingExtents.addAll(extentIterator.getFloatingExtents());
    }

    public void normalize(IndexDetails indexDetails) {
        // Replaces each extent in place with its normalized form.
        extents.replaceAll(indexDetails::normalize);
    }

    public ExtentIterator buildWithoutDuplicates() {
        // Sorts in place before removing duplicates, since the removal works on sorted neighbours.
        // In the floating case this same list and set go into the new iterator uncopied, so later
        // builder calls would show through.
        extents.sort(ElementExtent.EXACT_COMPARATOR);
        CollectionUtil.removeSortedDuplicatesInPlace(extents, ElementExtent.EXACT_COMPARATOR);
        int maxTokenLength = Math.max(extents.stream().mapToInt(CorpusExtent::getTokenLength).max().orElse(0),
                floatingExtents.stream().mapToInt(FloatingExtent::getTokenLength).max().orElse(0));
        if (floatingExtents.isEmpty()) {
            return new FiniteExtentIterator(extents, maxTokenLength);
        }
        return new ExtentIterator(extents, floatingExtents, maxTokenLength);
    }

    public ExtentIterator build() {
        // Does not sort or deduplicate here.
        return ExtentIterator.create(extents, floatingExtents);
    }
}
