/*
 * Positions must arrive grouped by file: a change of file id closes the previous file, adding hits
 * divided by that file's length to a running sum and sum of squares, and end closes the last file.
 * The mean and the population variance divide by the number of subcorpus files, so files without
 * hits count as zero. For example, with lengths 100 and 200 and 10 hits in the first file only,
 * the frequencies are 0.1 and 0, the mean is 0.05 and the variance is 0.005 − 0.0025 = 0.0025,
 * giving 0.05 / 0.05 = 1.
 */
package cynezo.corpus.termlist;

import java.util.Map;

import cynezo.ir.search.indexsearch.CorpusPosition;

/**
 * Calculator class for Coefficient of Variation.
 */
public class CvCalculator extends FactoryDependentCalculator<CvCalculatorFactory> {

    private double sum;
    private double sumOfSquares;
    private int fileId;
    private int fileHits;

    public CvCalculator(CvCalculatorFactory factory) {
        super(factory);
    }

    @Override
    public void start(int subcorpusFrequency) {
        sum = 0;
        sumOfSquares = 0;
        // The value -1 marks that no file has been seen yet, so the first position does not close
        // a file.
        fileId = -1;
        fileHits = 0;
    }

    @Override
    public void processNextPosition(CorpusPosition position) {
        if (position.getItemId() != fileId && fileId != -1) {
            endFile();
        }

        fileId = position.getItemId();
        fileHits++;
    }

    @Override
    protected Number calculateResult() {
        endFile();

        double mean = sum / getSubcorpusFileLengths().size();
        double variance = sumOfSquares / getSubcorpusFileLengths().size() - mean * mean;

        return Math.sqrt(variance) / mean;
    }

    private void endFile() {
        double relativeFrequency = (double) fileHits / getSubcorpusFileLengths().get(fileId);
        sum += relativeFrequency;
        sumOfSquares += relativeFrequency * relativeFrequency;

        fileHits = 0;
    }

    private Map<Integer, Integer> getSubcorpusFileLengths() {
        return getFactory().subcorpusFileLengths;
    }
}
