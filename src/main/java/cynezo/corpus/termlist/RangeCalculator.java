/*
 * Counts the items a term occurs in by adding one whenever a position's item id differs from the
 * previous position's, starting from id -1 so the first position always counts; each item's
 * positions must therefore arrive consecutively.
 */
package cynezo.corpus.termlist;

import cynezo.ir.search.indexsearch.CorpusPosition;

public class RangeCalculator extends Calculator {
    private int fileId;
    private int range;

    @Override
    public void start(int subcorpusFrequency) {
        fileId = -1;
        range = 0;
    }

    @Override
    public void processNextPosition(CorpusPosition position) {
        if (position.getItemId() != fileId) {
            range++;
            fileId = position.getItemId();
        }
    }

    @Override
    public Number end() {
        return range;
    }
}
