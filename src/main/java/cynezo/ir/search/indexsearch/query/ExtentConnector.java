/*
 * Joins a sequence of extent iterators into one iterator of extents in which an extent from each
 * iterator is followed by an extent from the next. Each result spans from the first part's start
 * to the last part's end. getConnectedIterator first computes the file ids shared by the finite
 * iterators and merges runs of neighbouring iterators of the same kind pairwise. It then recurses
 * from the last iterator to the first, building each result from the back. The fields iterators,
 * possibleFileIds and combinedExtentsBuilder are set per call and read by the helper methods.
 */
package cynezo.ir.search.indexsearch.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import cynezo.corpus.IndexDetails;
import cynezo.ir.search.indexsearch.BinarySearcher;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.CorpusIterator;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.ExtentIterator;
import cynezo.ir.search.indexsearch.ExtentIteratorBuilder;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.FloatingExtent;
import cynezo.ir.search.indexsearch.PositionIterator;
import cynezo.util.collection.CollectionUtil;

class ExtentConnector {

	private final IndexDetails indexDetails;

	// Cached values used while recursing.
	private List<ExtentIterator> iterators;
	/**
	 * Sorted intersection of the finite iterators' item id overestimates, walked in ascending
	 * order by the finite pairwise connection.
	 */
	private Set<Integer> possibleFileIds;
	private ExtentIteratorBuilder combinedExtentsBuilder;



	public ExtentConnector(IndexDetails indexDetails) {
		this.indexDetails = indexDetails;
	}



	public ExtentIterator getConnectedIterator(List<CorpusIterator> iterators) {

		List<ExtentIterator> extentIterators = new ArrayList<>();
		// Position iterators are viewed as extent iterators, so all later steps deal with one
		// type.
		for (CorpusIterator iterator : iterators)
			if (iterator instanceof PositionIterator)
				extentIterators.add(((PositionIterator)iterator).asExtentIterator());
			else
				extentIterators.add((ExtentIterator)iterator);

		// Only finite iterators limit the file ids; for example, finite iterators over files
		// {1,2,5} and {2,5,7} give {2,5}.
		List<Set<Integer>> fileIdSets = iterators.stream()
				.filter(iterator -> iterator instanceof FiniteExtentIterator)
				.map(iterator -> ((FiniteExtentIterator)iterator).getItemIdsOverestimate())
				.toList();

		// File ids that may occur in all finite iterators; null if there are no finite iterators.
		possibleFileIds = fileIdSets.isEmpty() ? null : new TreeSet<>(CollectionUtil.intersection(fileIdSets));

		// Merging first reduces how many iterators the recursive combination below must cross.
		extentIterators = connectHomogenousIteratorsIn(extentIterators);

		return connectIterators(extentIterators);
	}



	/**
	 * Walks from the end, gathering runs of adjacent finite fixed iterators and runs of adjacent
	 * floating iterators. A change of kind, or an infinite fixed iterator, flushes the pending run
	 * to the front of the result, so the order of iterators is kept. For example, [A finite fixed,
	 * B finite fixed, C floating, D floating] becomes [A+B, C+D].
	 */
	private List<ExtentIterator> connectHomogenousIteratorsIn(List<ExtentIterator> iterators) {

		List<ExtentIterator> newIterators = new ArrayList<>();
		ExtentIterator floatingIterator = null;
		ExtentIterator fixedIterator = null;

		// We go backwards as we add things at the beginning.
		for (int i = iterators.size() - 1; i >= 0; i--) {

			ExtentIterator iterator = iterators.get(i);
			if (iterator.hasFixedExtents()) {
				if (floatingIterator != null) {
					newIterators.add(0, floatingIterator);
					floatingIterator = null;
				}

				// The current iterator goes first in connect, because the run gathered so far lies
				// after it.
				if (iterator.isFinite())
					fixedIterator = fixedIterator == null ? iterator : connect(iterator, fixedIterator);
				else {
					if (fixedIterator != null) {
						newIterators.add(0, fixedIterator);
						fixedIterator = null;
					}
					// Infinite fixed iterators are kept alone.
					newIterators.add(0, iterator);
				}

			} else {
				if (fixedIterator != null) {
					newIterators.add(0, fixedIterator);
					fixedIterator = null;
				}

				floatingIterator = floatingIterator == null ? iterator : connect(iterator, floatingIterator);
			}
		}

		// At most one run can still be pending here, because each branch flushes the other kind.
		if (floatingIterator != null)
			newIterators.add(0, floatingIterator);
		else if (fixedIterator != null)
			newIterators.add(0, fixedIterator);

		return newIterators;
	}



	private ExtentIterator connect(ExtentIterator firstIterator, ExtentIterator secondIterator) {
		// Two finite iterators are joined file by file using possibleFileIds; any other pair goes
		// through the generic join, which handles floating extents.
		if (firstIterator.isFinite() && secondIterator.isFinite()) {
			assert possibleFileIds != null;
			return connectFiniteIteratorsUsingPossibleFileIds(firstIterator, secondIterator);

		} else {
			return connectGenericIterators(firstIterator, secondIterator);
		}
	}



	/// Finite iterator connection relying on a set of possible fileIds.
	private ExtentIterator connectFiniteIteratorsUsingPossibleFileIds(ExtentIterator firstIterator, ExtentIterator secondIterator) {

		ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();

		List<CorpusExtent> firstExtents = firstIterator.getExtents();
		List<CorpusExtent> secondExtents = secondIterator.getExtents();

		int firstIndex = 0;
		AtomicInteger secondIndexLowerBound = new AtomicInteger(0);
		CorpusExtent firstExtent;
		// File ids outside possibleFileIds are skipped. Results are added per file id in ascending
		// order and, within a file, in the order of firstExtents.
		for (int fileId : possibleFileIds) {
			if (firstIndex >= firstExtents.size())
				break;

			// We first check that the file id @ firstIndex is as expected, and if it isn't, use a binary search to
			// find this next firstIndex.
			firstExtent = firstExtents.get(firstIndex);
			if (firstExtent.getItemId() != fileId) {
				// The binary search starts from the current index, so the scan of firstExtents
				// only moves forward. If it lands on a different file, this file id has no first
				// extents.
				firstIndex = BinarySearcher.binarySearch(firstExtents, CorpusExtent::getItemId, fileId, firstIndex);
				if (firstIndex >= firstExtents.size())
					break;
				firstExtent = firstExtents.get(firstIndex);
				if (firstExtent.getItemId() != fileId)
					continue;
			}

			// The lower bound only grows across files, because the search starts from its previous
			// value.
			secondIndexLowerBound.set( // This doesn't depend on maxLength, so don't need to do iterator advancing here
					BinarySearcher.binarySearch(secondExtents, CorpusExtent::getStartPosition, firstExtent.getStartPosition(), secondIndexLowerBound.get()));

			// Connect each consecutive first extent with this fileId.
			do {
				iteratorBuilder.addExtents(getConnectedExtents(firstExtent, secondExtents, secondIndexLowerBound));

				firstIndex++;
				// Running off the end of firstExtents ends the loop through the exception.
				try {
					firstExtent = firstExtents.get(firstIndex);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
			} while(firstExtent.getItemId() == fileId);
		}

		return iteratorBuilder.build();
	}



	/// Finds valid pairings of a particular `firstExtent` with the extents in `secondExtents` starting at
	/// `secondIndexLowerBound`. As it does not depend on any finiteness paramaters (i.e. `maxTokenLength`) of
	/// `secondExtents` `secondIndexLowerBound` may be set to a more narrow bound in successive calls to this method.
	/// This influences performance, but not guarantees.
	private List<CorpusExtent> getConnectedExtents(CorpusExtent firstExtent, List<CorpusExtent> secondExtents, AtomicInteger
			secondIndexLowerBound) {

		List<CorpusExtent> results = new ArrayList<>();
		int secondIndex = secondIndexLowerBound.get();
		boolean updatedLowerBound = false;
		try {
			CorpusExtent secondExtent = secondExtents.get(secondIndex);
			while (secondExtent.getItemId() == firstExtent.getItemId()) {
				// The first second extent that starts after firstExtent becomes the new shared
				// lower bound, so second extents before it are skipped by the next call.
				if (!updatedLowerBound && secondExtent.getStartPosition().compareTo(firstExtent.getStartPosition()) > 0) {
					secondIndexLowerBound.set(secondIndex);
					updatedLowerBound = true;
				}

				// The second extent is normalized before it is joined.
				if (canPrecede(firstExtent, secondExtent))
					// We normalize the second extent here.
					results.add(connect(firstExtent, indexDetails.normalize(secondExtent)));

				else if (secondExtent.getStartPosition().compareTo(firstExtent.getEndPosition()) > 0)
					break;

				secondIndex++;
				secondExtent = secondExtents.get(secondIndex);
			}
		} catch(IndexOutOfBoundsException ex) {}

		// If the lower bound was never narrowed, set it to wherever we left off.
		if (!updatedLowerBound)
			secondIndexLowerBound.set(secondIndex);

		return results;
	}



	/**
	 * Covers all four pairings of floating and fixed parts. Floating with floating stays floating,
	 * while any pairing with a fixed extent yields normalized fixed extents. Fixed with fixed uses
	 * the backward search of findFixedExtentsThatCanPrecede.
	 */
	private ExtentIterator connectGenericIterators(ExtentIterator firstIterator, ExtentIterator secondIterator) {

		ExtentIteratorBuilder iteratorBuilder = new ExtentIteratorBuilder();
		Set<FloatingExtent> firstFloatingExtents = firstIterator.getFloatingExtents();
		List<CorpusExtent> firstFixedExtents = firstIterator.getExtents();

		Set<FloatingExtent> secondFloatingExtents = secondIterator.getFloatingExtents();
		for (FloatingExtent secondFloatingExtent : secondFloatingExtents) {
			for (FloatingExtent firstFloatingExtent : firstFloatingExtents)
				iteratorBuilder.addFloatingExtent(firstFloatingExtent.followedBy(secondFloatingExtent));

			for (CorpusExtent firstFixedExtent : firstFixedExtents)
				iteratorBuilder.addExtents(CollectionUtil.map(secondFloatingExtent.precededBy(firstFixedExtent), indexDetails::normalize));
		}

		List<CorpusExtent> secondFixedExtents = secondIterator.getExtents();
		for (CorpusExtent secondFixedExtent : secondFixedExtents) {
			for (FloatingExtent firstFloatingExtent : firstFloatingExtents)
				iteratorBuilder.addExtents(CollectionUtil.map(firstFloatingExtent.followedBy(secondFixedExtent), indexDetails::normalize));

			List<CorpusExtent> precedingFixedExtents = findFixedExtentsThatCanPrecede(secondFixedExtent, firstIterator);
			for (CorpusExtent precedingFixedExtent : precedingFixedExtents) {
				CorpusExtent combinedExtent = connect(precedingFixedExtent, secondFixedExtent);
				iteratorBuilder.addExtent(indexDetails.normalize(combinedExtent));
			}
		}

		return iteratorBuilder.build();
	}



	private ExtentIterator connectIterators(final List<ExtentIterator> iterators) {

		// An empty list gives no fixed extents and one floating extent built with 0.
		if (iterators.size() == 0)
			return new ExtentIterator(Collections.emptyList(), new FloatingExtent(indexDetails, 0));

		this.iterators = iterators;
		combinedExtentsBuilder = new ExtentIteratorBuilder();

		addCombinedExtents(iterators.size() - 1, null, null);
		// Duplicates are dropped, because different choices of parts can produce the same combined
		// extent.
		return combinedExtentsBuilder.buildWithoutDuplicates();
	}



	/**
	 * Works depth-first from the last iterator to the first; the suffix built so far is
	 * floatingExtentToPrecede followed by fixedExtentToPrecede, either of which may be null. At
	 * offset -1 the suffix is emitted: a floating-only suffix stays floating, a fixed-only suffix
	 * is normalized, and a floating part before a fixed part is first resolved to fixed extents.
	 * When both are null, nothing is added.
	 */
	private void addCombinedExtents(int iteratorOffset,
									FloatingExtent floatingExtentToPrecede,
									CorpusExtent fixedExtentToPrecede) {

		if (iteratorOffset == -1) {	// We're done

			if (fixedExtentToPrecede == null) {
				if (floatingExtentToPrecede != null)
					combinedExtentsBuilder.addFloatingExtent(floatingExtentToPrecede);
			} else {
				if (floatingExtentToPrecede == null)
					combinedExtentsBuilder.addExtent(indexDetails.normalize(fixedExtentToPrecede));
				else
					combinedExtentsBuilder.addExtents(CollectionUtil.map(floatingExtentToPrecede.followedBy(fixedExtentToPrecede), indexDetails::normalize));
			}
		} else {
			// Both branches run, because one iterator may supply both floating and fixed extents.
			addCombinedExtentsWhereThisIteratorUsesFloatingExtents(iteratorOffset, floatingExtentToPrecede, fixedExtentToPrecede);
			addCombinedExtentsWhereThisIteratorUsesFixedExtents(iteratorOffset, floatingExtentToPrecede, fixedExtentToPrecede);
		}
	}



	private void addCombinedExtentsWhereThisIteratorUsesFloatingExtents(int iteratorOffset,
																		FloatingExtent floatingExtentToPrecede,
																		CorpusExtent fixedExtentToPrecede) {

		Set<FloatingExtent> precedingFloatingExtents = iterators.get(iteratorOffset).getFloatingExtents();
		for (FloatingExtent precedingFloatingExtent : precedingFloatingExtents) {
			// Each floating extent of this iterator is placed before the suffix's floating part,
			// and the fixed part is left for later resolution.
			FloatingExtent combinedFloatingExtent =
					floatingExtentToPrecede == null
							? precedingFloatingExtent
							: precedingFloatingExtent.followedBy(floatingExtentToPrecede);

			addCombinedExtents(iteratorOffset - 1, combinedFloatingExtent, fixedExtentToPrecede);
		}
	}



	private void addCombinedExtentsWhereThisIteratorUsesFixedExtents(int iteratorOffset,
																	 FloatingExtent floatingExtentToPrecede,
																	 CorpusExtent fixedExtentToPrecede) {

		ExtentIterator iterator = iterators.get(iteratorOffset);

		if (!iterator.hasFixedExtents())
			return;

		// With no fixed suffix yet, every fixed extent of this iterator qualifies. A pending
		// floating suffix is attached after it with precededBy, which can yield several fixed
		// extents.
		if (fixedExtentToPrecede == null) {
			List<CorpusExtent> fixedExtents = iterator.getExtents();
			for (CorpusExtent fixedExtent : fixedExtents) {
				if (floatingExtentToPrecede == null)
					addCombinedExtents(iteratorOffset - 1, null, fixedExtent);
				else {
					Set<CorpusExtent> combinedExtents = floatingExtentToPrecede.precededBy(fixedExtent);
					for (CorpusExtent combinedExtent : combinedExtents)
						addCombinedExtents(iteratorOffset - 1, null, combinedExtent);
				}
			}
		} else {
			// Otherwise, the floating part is first resolved against the fixed part, and only
			// extents of this iterator that can precede each result are used.
			Set<CorpusExtent> fixedExtentsToPrecede =
					floatingExtentToPrecede == null
							? Set.of(fixedExtentToPrecede)
							: floatingExtentToPrecede.followedBy(fixedExtentToPrecede);

			for (CorpusExtent extentToPrecede : fixedExtentsToPrecede) {
				List<CorpusExtent> precedingExtents = findFixedExtentsThatCanPrecede(extentToPrecede, iterator);
				for (CorpusExtent precedingExtent : precedingExtents) {
					CorpusExtent combinedExtent = connect(precedingExtent, extentToPrecede);
					addCombinedExtents(iteratorOffset - 1, null, combinedExtent);
				}
			}
		}
	}



	private List<CorpusExtent> findFixedExtentsThatCanPrecede(CorpusExtent extentToPrecede, ExtentIterator iterator) {

		List<CorpusExtent> precedingExtents = new ArrayList<>();
		// The iterator is shared across calls, so it is rewound before each search.
		iterator.rewind();
		iterator.advanceTo(extentToPrecede.getStartPosition());
		// If advancing ran past the last extent, stepping back once makes the last extent the
		// first candidate.
		if (iterator.getCurrentExtent() == null)
			iterator.devance();

		// Walks backwards from there, ending when no current extent is left or the candidate
		// starts too far back.
		while(iteratorMightStillBeAbleToPrecede(iterator, extentToPrecede)) {
			if (canPrecede(iterator.getCurrentExtent(), extentToPrecede))
				precedingExtents.add(iterator.getCurrentExtent());
			iterator.devance();
		}

		return precedingExtents;
	}



	/// Whether the iterator has a current extent whose start, moved on by the iterator's maximum token length plus
	/// one, is not before the start of `endExtent`, so that it might still precede it.
	private boolean iteratorMightStillBeAbleToPrecede(ExtentIterator iterator, CorpusExtent endExtent) {
		// For example, with a maximum token length of 3 and endExtent starting at token 10, an
		// extent at token 6 gives 6+4 = 10 and is still tried, while one at token 5 gives 9 and
		// ends the search.
		CorpusPosition currentExtentStart = iterator.getCurrentExtentStart();
		return currentExtentStart != null &&
				currentExtentStart.withTokenIncrementedBy(iterator.getMaxTokenLength() + 1).compareTo(endExtent.getStartPosition()) >= 0;
	}



	private boolean canPrecede(CorpusExtent startExtent, CorpusExtent endExtent) {

		// If either side is marked consecutive, the extents must touch: the normalized end of the
		// first must equal the normalized start of the second. Otherwise CorpusPosition.canFollow
		// decides, and the second extent's start must already be normalized.
		if (endExtent.isConsecutiveBefore() || startExtent.isConsecutiveAfter())
			return indexDetails.normalize(startExtent.getEndPosition()).equals(
					indexDetails.normalize(endExtent.getStartPosition()));
		else {
			assert indexDetails.normalize(endExtent.getStartPosition()).equals(endExtent.getStartPosition());
			return endExtent.getStartPosition().canFollow(startExtent.getEndPosition());
		}
	}



	/**
	 * The combined extent keeps the outer consecutive flags. An empty start extent (no token or
	 * punctuation length) passes on the end extent's consecutive-before flag, and an empty end
	 * extent passes on the start extent's consecutive-after flag.
	 */
	private CorpusExtent connect(CorpusExtent startExtent, CorpusExtent endExtent) {
		return CorpusExtent.create(
				startExtent.getStartPosition(),
				endExtent.getEndPosition(),
				startExtent.isConsecutiveBefore()
						|| startExtent.getTokenLength() == 0 && startExtent.getPunctuationLength() == 0
							&& endExtent.isConsecutiveBefore(),
				endExtent.isConsecutiveAfter()
						|| endExtent.getTokenLength() == 0 && endExtent.getPunctuationLength() == 0
							&& startExtent.isConsecutiveAfter());
	}
}
