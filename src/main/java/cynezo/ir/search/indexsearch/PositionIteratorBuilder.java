/*
 * Collects positions in insertion order and builds a FINITE PositionIterator whose exact file id
 * set comes from each position's item id.
 */
package cynezo.ir.search.indexsearch;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PositionIteratorBuilder {

    private final List<CorpusPosition> positions = new ArrayList<>();

    public void addPosition(CorpusPosition position) {
        positions.add(position);
    }

    public PositionIterator build() {
        // The iterator keeps and sorts this same list in place.
        return new PositionIterator(positions, positions.stream().map(CorpusPosition::getItemId).collect(Collectors.toSet()));
    }

}
