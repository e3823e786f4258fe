/*
 * Scores how far a term's per-file share of hits departs from each file's share of subcorpus
 * tokens. It walks the factory's sorted file ids, adds |hits / subcorpusFrequency − expected
 * proportion| for each file, then halves and clamps the sum. Positions must come in ascending file
 * order, and files passed over are closed with zero hits. With expected shares 0.25 and 0.75 and
 * all 4 hits in the first file, the sum is |1 − 0.25| + |0 − 0.75| = 1.5, giving 0.75.
 */
package cynezo.corpus.termlist;

import cynezo.ir.search.indexsearch.CorpusPosition;

public class DpCalculator extends FactoryDependentCalculator<DpCalculatorFactory> {

    private int subcorpusFrequency;
    private double sum;
    private int fileIdIndex;
    private int fileId;
    private int fileHits;

    public DpCalculator(DpCalculatorFactory factory) {
        super(factory);
    }

    @Override
    public void start(int subcorpusFrequency) {
        this.subcorpusFrequency = subcorpusFrequency;
        sum = 0;
        fileIdIndex = 0;
        fileId = getFactory().fileIds.get(fileIdIndex);
        fileHits = 0;
    }

    @Override
    public void processNextPosition(CorpusPosition position) {
        // Closes every file before the position's file, including files without hits, and each of
        // those adds its full expected proportion.
        while (fileId != position.getItemId()) {
            endFile(getFactory());
        }

        fileHits++;
    }

    @Override
    protected Number calculateResult() {
        DpCalculatorFactory factory = getFactory();

        int numberOfFiles = factory.fileIds.size();
        while (fileIdIndex != numberOfFiles) {
            endFile(factory);
        }

        // keeps the result within [0, 1]
        return Math.min(Math.max(sum / 2, 0), 1);
    }

    private void endFile(DpCalculatorFactory factory) {
        double observedProportion = (double) fileHits / subcorpusFrequency;
        sum += Math.abs(observedProportion - factory.expectedProportions.get(fileId));

        fileIdIndex++;
        // The value -1 marks the end of the file list, which stops the loop in calculateResult.
        fileId = fileIdIndex < factory.fileIds.size() ? factory.fileIds.get(fileIdIndex) : -1;
        fileHits = 0;
    }
}
