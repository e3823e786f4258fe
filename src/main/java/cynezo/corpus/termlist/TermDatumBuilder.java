/*
 * Accumulates one term's statistics in a single pass over its positions. The constructor creates
 * an ARF, range, CV and DP calculator and starts each with the term's frequency, addNextPosition
 * feeds every position to all four, and build ends them and derives range percentage and
 * Juilland's D. The assert allows at most frequency positions.
 */
package cynezo.corpus.termlist;

import java.io.Serializable;
import java.util.List;

import cynezo.ir.search.indexsearch.CorpusPosition;

public class TermDatumBuilder implements Serializable {
    private final int subcorpusFileCount;
    private final int frequency;
    private final ArfCalculator arfCalculator;
    private final RangeCalculator rangeCalculator;
    private final CvCalculator cvCalculator;
    private final DpCalculator dpCalculator;

    /**
     * Positions fed so far; comparing it with getFrequency shows whether every occurrence has
     * arrived.
     */
    private int positionsSeen;

    public TermDatumBuilder(int frequency, int subcorpusFileCount, ArfCalculatorFactory arfCalculatorFactory,
            CvCalculatorFactory cvCalculatorFactory, DpCalculatorFactory dpCalculatorFactory) {
        this.subcorpusFileCount = subcorpusFileCount;
        this.frequency = frequency;
        arfCalculator = arfCalculatorFactory.newInstance();
        rangeCalculator = new RangeCalculator();
        cvCalculator = cvCalculatorFactory.newInstance();
        dpCalculator = dpCalculatorFactory.newInstance();
        positionsSeen = 0;
        // Each calculator is started with the frequency before any position is added.
        arfCalculator.start(frequency);
        rangeCalculator.start(frequency);
        cvCalculator.start(frequency);
        dpCalculator.start(frequency);
    }

    public int getFrequency() {
        return frequency;
    }

    public int getPositionsSeen() {
        return positionsSeen;
    }

    public void addNextPosition(CorpusPosition position) {
        arfCalculator.processNextPosition(position);
        rangeCalculator.processNextPosition(position);
        cvCalculator.processNextPosition(position);
        dpCalculator.processNextPosition(position);
        positionsSeen++;
        assert positionsSeen <= frequency;
    }

    public TermDatum build(List<String> term) {
        // RangeCalculator.end returns a boxed int, hence the cast to Integer; the other
        // calculators' results are cast to Double.
        final int range = (Integer) rangeCalculator.end();
        final double cv = (Double) cvCalculator.end();
        // Range percent is 100 × range / file count, e.g. 3 of 12 files gives 25.0; Juilland's D
        // is 1 − cv / √(files − 1) clamped to [0, 1], e.g. cv 0.5 over 5 files gives 1 − 0.5 / 2 =
        // 0.75.
        return new TermDatum(
                term,
                frequency,
                (Double) arfCalculator.end(),
                range,
                (double) (100 * range) / subcorpusFileCount,
                cv,
                Math.min(Math.max(1 - (cv / Math.sqrt(subcorpusFileCount - 1)), 0), 1),
                (Double) dpCalculator.end());
    }
}
