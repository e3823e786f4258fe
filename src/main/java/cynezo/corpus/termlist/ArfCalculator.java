/*
 * Computes a dispersion value for one term over the subcorpus, treated as a single token sequence
 * laid out by the factory's extent map. Each gap between consecutive occurrences, plus the
 * wrap-around gap from the last occurrence back to the first, is capped at v, the subcorpus token
 * count divided by the frequency. The sum of the capped gaps is then divided by v.
 */
package cynezo.corpus.termlist;

import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.CorpusPosition;

public class ArfCalculator extends FactoryDependentCalculator<ArfCalculatorFactory> {
    private double v;
    private double sum;
    private int firstArfPosition;
    private int previousArfPosition;

    ArfCalculator(ArfCalculatorFactory factory) {
        super(factory);
    }

    @Override
    public void start(int frequency) {
        v = (double) getFactory().subcorpusTokenCount / frequency;
        sum = 0;
        firstArfPosition = -1;
        previousArfPosition = -1;
    }

    @Override
    public void processNextPosition(CorpusPosition filePosition) {
        int arfPosition = getArfPosition(filePosition);
        if (previousArfPosition == -1) {
            firstArfPosition = arfPosition;
        } else {
            int distance = arfPosition - previousArfPosition;
            // Gaps are taken between consecutive positions as given, so positions in ascending
            // corpus order yield non-negative gaps.
            sum += Math.min(distance, v);
        }
        previousArfPosition = arfPosition;
    }

    @Override
    protected Number calculateResult() {
        // Example: with 100 tokens, frequency 2 and so v = 50, positions 10 and 30 add an inner
        // gap of 20; the wrap gap 10 + 100 - 30 = 80 is capped to 50, and the result is 70 / 50 =
        // 1.4.
        int distance = firstArfPosition + getFactory().subcorpusTokenCount - previousArfPosition;
        sum += Math.min(distance, v);
        return sum / v;
    }

    private int getArfPosition(CorpusPosition filePosition) {
        ArfCalculatorFactory factory = getFactory();
        // Rewound so that each lookup searches from the first extent, not from wherever the shared
        // iterator stopped last time.
        factory.subcorpusFileExtents.rewind();
        CorpusExtent containingExtent = factory.subcorpusFileExtents
                .getFirstExtentContaining(new CorpusExtent(filePosition.getItemId(), filePosition.getTokenNumber(), 1));
        assert containingExtent != null;
        // The extent's offset plus the offset within the extent; token 15 in an extent that starts
        // at token 10 and has offset 50 maps to 55.
        return factory.extentToArfPosition.get(containingExtent) + filePosition.getTokenNumber() - containingExtent.getStartTokenNumber();
    }
}
