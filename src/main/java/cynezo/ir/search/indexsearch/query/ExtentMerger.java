package cynezo.ir.search.indexsearch.query;

import java.util.List;

import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.UnsubsumedExtentIterator;

public class ExtentMerger {

	/// Takes a list of [FiniteExtentIterator]s and returns an [FiniteExtentIterator] of the [CorpusExtent]s in
	/// common between them.
	public static FiniteExtentIterator getExtentsInCommon(List<FiniteExtentIterator> iterators, boolean exactEquality) {
		// Needs at least one iterator. A single iterator is returned unchanged. Otherwise they are
		// intersected pairwise from left to right.
		assert !iterators.isEmpty();

		FiniteExtentIterator extentsInCommonSoFar = iterators.get(0);
		for (int i = 1; i < iterators.size(); i++)
			extentsInCommonSoFar = extentsInCommonSoFar.getExtentsInCommon(iterators.get(i), exactEquality);

		return extentsInCommonSoFar;
	}

	/// Returns an [UnsubsumedExtentIterator] of the extents contained in all of the given [FiniteExtentIterator]s,
	/// or null if there are none.
	public static UnsubsumedExtentIterator getUnsubsumedIntersection(List<FiniteExtentIterator> iterators) {
		// Empty input gives null instead of an empty iterator. Otherwise the iterators are
		// intersected pairwise from left to right.
		if (iterators.size() == 0)
			return null;

		UnsubsumedExtentIterator intersectionSoFar = new UnsubsumedExtentIterator(iterators.get(0));
		for (int i = 1; i < iterators.size(); i++)
			intersectionSoFar = intersectionSoFar.getUnsubsumedIntersection(iterators.get(i));

		return intersectionSoFar;
	}
}
