/*
 * Lays the subcorpus extents end to end in iteration order, maps each extent to its start offset
 * in that sequence and keeps the total token count; the ArfCalculators it creates read these
 * shared values.
 */
package cynezo.corpus.termlist;

import java.util.HashMap;
import java.util.Map;

import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;

public class ArfCalculatorFactory extends CalculatorFactory<ArfCalculator> {
    final FiniteExtentIterator subcorpusFileExtents;
    final Map<CorpusExtent, Integer> extentToArfPosition;
    final int subcorpusTokenCount;

    public ArfCalculatorFactory(FiniteExtentIterator subcorpusFileExtents) {
        this.subcorpusFileExtents = subcorpusFileExtents;
        extentToArfPosition = new HashMap<>();
        int arfPosition = 0;
        // Extents of 50 and 30 tokens get offsets 0 and 50, and subcorpusTokenCount becomes 80.
        for (CorpusExtent extent : subcorpusFileExtents) {
            extentToArfPosition.put(extent, arfPosition);
            arfPosition += extent.getTokensContained();
        }
        subcorpusTokenCount = arfPosition;
    }

    @Override
    public ArfCalculator newInstance() {
        return new ArfCalculator(this);
    }
}
