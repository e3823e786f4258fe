/*
 * Intersects several position iterators and returns only the corpus positions they all share.
 * Finite iterators hold explicit positions. NEGATED_TOKENS and ALL_PUNCTUATION iterators stand for
 * open-ended sets, and they are applied as filters on the finite ones before a leapfrog merge. The
 * merge keeps its cursors, builder and current lead in instance fields, so one instance must not
 * run two merges at once.
 */
package cynezo.ir.search.indexsearch.query;

import static cynezo.util.collection.CollectionUtil.filter;
import static cynezo.util.collection.CollectionUtil.listOf;
import static cynezo.util.collection.CollectionUtil.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.PositionIterator;
import cynezo.ir.search.indexsearch.PositionIteratorBuilder;
import cynezo.util.IntRange;
import cynezo.util.NegativeIntSet;

public class PositionMerger {

	/**
	 * Finite iterators being merged. Each is moved forward in place by advanceTo.
	 */
	private List<PositionIterator> iterators;

	private PositionIteratorBuilder mergedPositionsBuilder;

	/**
	 * Greatest current position from the last scan, or null once any cursor is exhausted, which
	 * ends the merge.
	 */
	private CorpusPosition positionInTheLead;

	private List<Integer> iteratorsInTheLead;

	public PositionIterator getPositionsInCommon(List<PositionIterator> positionIterators) {
		if (positionIterators.isEmpty()) {
			return new PositionIterator(listOf(), Set.of());
		}
		if (positionIterators.size() == 1) {
			return positionIterators.get(0);
		}

		List<PositionIterator.Type> iteratorTypes = positionIterators.stream().map(PositionIterator::getType).distinct().toList();
		// Negated-token filtering keeps only positions with punctuation number 0, and
		// all-punctuation filtering keeps only nonzero ones, so the two together match nothing.
		if (iteratorTypes.contains(PositionIterator.Type.NEGATED_TOKENS)
			&& iteratorTypes.contains(PositionIterator.Type.ALL_PUNCTUATION)) {
			return new PositionIterator(listOf(), Set.of());
		}

		// With no finite iterator, all-punctuation iterators are interchangeable, so the first is
		// returned; otherwise the negated-token iterators are combined.
		if (!iteratorTypes.contains(PositionIterator.Type.FINITE)) {
			if (iteratorTypes.contains(PositionIterator.Type.ALL_PUNCTUATION)) {
				return positionIterators.get(0);
			} else {
				return getPositionsInCommonForNegatedTokensIterators(positionIterators);
			}
		}

		List<PositionIterator> finiteIterators = filter(positionIterators, iterator -> iterator.getType() == PositionIterator.Type.FINITE);
		List<PositionIterator> infiniteIterators = filter(positionIterators, iterator -> iterator.getType() != PositionIterator.Type.FINITE);
		if (finiteIterators.stream().anyMatch(PositionIterator::isEmpty)) {
			return new PositionIterator(listOf(), Set.of());
		}

		if (!infiniteIterators.isEmpty()) {
			// All negated-token iterators are first combined into one, so every excluded position
			// is removed in a single pass.
			finiteIterators = filterPositions(
				finiteIterators,
				iteratorTypes.contains(PositionIterator.Type.NEGATED_TOKENS) ?
					getPositionsInCommonForNegatedTokensIterators(positionIterators) : infiniteIterators.get(0)
			);
		}
		// Filtering can empty an iterator that had positions before.
		if (finiteIterators.stream().anyMatch(PositionIterator::isEmpty)) {
			return new PositionIterator(listOf(), Set.of());
		}
		if (finiteIterators.size() == 1) {
			return finiteIterators.get(0);
		}

		iterators = finiteIterators;
		merge();

		return mergedPositionsBuilder.build();
	}

	/**
	 * Unions the positions of every NEGATED_TOKENS iterator into one exclusion set. It then starts
	 * from all file ids from 0 to the file count of the first iterator's index and drops the item
	 * id of each excluded position.
	 */
	private PositionIterator getPositionsInCommonForNegatedTokensIterators(List<PositionIterator> positionIterators) {
		Set<CorpusPosition> positionsToExclude = positionIterators.stream()
			.filter(iterator -> iterator.getType() == PositionIterator.Type.NEGATED_TOKENS)
			.flatMap(iterator -> iterator.getPositions().stream())
			.collect(Collectors.toSet());
		NegativeIntSet fileIds = new NegativeIntSet(new IntRange(0, positionIterators.get(0).getIndexDetails().getNumberOfFiles()));
		positionsToExclude.forEach(position -> fileIds.remove(position.getItemId()));
		return new PositionIterator(PositionIterator.Type.NEGATED_TOKENS, positionIterators.get(0).getIndexDetails(), positionsToExclude, fileIds);
	}

	/**
	 * For ALL_PUNCTUATION it keeps positions with a nonzero punctuation number; otherwise it keeps
	 * token positions missing from the exclusion set. Each result's file-id set comes from the
	 * item ids of the positions before filtering.
	 */
	private List<PositionIterator> filterPositions(List<PositionIterator> finiteIterators, PositionIterator infiniteIterator) {
		Predicate<CorpusPosition> isTokenPosition = position -> position.getPunctuationNumber() == 0;
		Set<CorpusPosition> positionsToExclude = infiniteIterator.getPositionsSet();

		Predicate<CorpusPosition> isInInfiniteIterators =
			infiniteIterator.getType() == PositionIterator.Type.ALL_PUNCTUATION ?
				isTokenPosition.negate() : position -> isTokenPosition.test(position) && !positionsToExclude.contains(position);

		return map(finiteIterators, iterator -> new PositionIterator(
			filter(iterator.getPositions(), isInInfiniteIterators),
			iterator.getPositions().stream().map(CorpusPosition::getItemId).collect(Collectors.toSet())
		));
	}

	/**
	 * Example: A at 1,5,9 and B at 5,9. The lead is 5 from B, so A moves to 5. Both are then at 5,
	 * so 5 is kept and both move past it. The same happens at 9, then A ends and the loop returns.
	 */
	private void merge() {
		mergedPositionsBuilder = new PositionIteratorBuilder();
		while (true) {
			findIteratorsInTheLead();
			if (positionInTheLead == null) {
				return;
			}
			advanceAppropriateIterators();
		}
	}

	/**
	 * A strictly greater position replaces the lead and restarts the index list, and an equal one
	 * joins it. The first exhausted cursor clears the lead, since no further common position can
	 * exist.
	 */
	private void findIteratorsInTheLead() {
		positionInTheLead = null;
		iteratorsInTheLead = new ArrayList<>();
		for (int i = 0; i < iterators.size(); i++) {
			PositionIterator iterator = iterators.get(i);
			CorpusPosition position = iterator.getCurrentPosition();
			if (position == null) {
				positionInTheLead = null;
				return;
			}
			if (positionInTheLead == null) {
				positionInTheLead = position;
				iteratorsInTheLead.add(i);
			} else if (position.compareTo(positionInTheLead) >= 0) {
				if (!position.equals(positionInTheLead)) {
					iteratorsInTheLead = new ArrayList<>();
				}
				iteratorsInTheLead.add(i);
				positionInTheLead = position;
			}
		}
	}

	private void advanceAppropriateIterators() {
		if (iteratorsInTheLead.size() == iterators.size()) {
			mergedPositionsBuilder.addPosition(positionInTheLead);
			advanceAllIterators();
		} else {
			advanceIteratorsNotInLead();
		}
	}

	private void advanceAllIterators() {
		// Targets one punctuation step past the match, so no cursor stays on the position just
		// recorded.
		advanceIterators(positionInTheLead.withPunctuationIncrementedBy(1), Collections.emptyList());
	}

	private void advanceIteratorsNotInLead() {
		// Cursors already at the lead are skipped, and the rest, all behind it, catch up.
		advanceIterators(positionInTheLead, iteratorsInTheLead);
	}

	private void advanceIterators(CorpusPosition positionToAdvanceTo, List<Integer> indicesToIgnore) {
		for (int i = 0; i < iterators.size(); i++) {
			if (!indicesToIgnore.contains(i)) {
				PositionIterator iterator = iterators.get(i);
				// advanceTo is called only for cursors behind the target, so none moves backward.
				if (iterator.getCurrentPosition().compareTo(positionToAdvanceTo) < 0) {
					iterator.advanceTo(positionToAdvanceTo);
				}
			}
		}
	}
}
