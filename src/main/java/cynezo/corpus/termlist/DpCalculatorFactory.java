/*
 * Computes once, for all DpCalculator instances, each subcorpus file's share of subcorpus tokens
 * and the ascending list of file ids that the calculators walk. File lengths come from summing
 * adjacent extents with the same file id. Lengths {2: 100, 7: 300} give a total of 400,
 * proportions {2: 0.25, 7: 0.75} and file ids [2, 7].
 */
package cynezo.corpus.termlist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;

public class DpCalculatorFactory extends CalculatorFactory<DpCalculator> {

    final Map<Integer, Double> expectedProportions;
    final List<Integer> fileIds;

    public DpCalculatorFactory(FiniteExtentIterator subcorpusFileExtents) {
        Map<Integer, Integer> subcorpusFileLengths = new HashMap<>();

        int fileId = 0;
        int fileLength = 0;
        for (CorpusExtent extent : subcorpusFileExtents) {
            if (extent.getItemId() != fileId) {
                // The length check keeps the starting file 0 out of the map when the first extent
                // belongs to another file.
                if (fileLength > 0) {
                    subcorpusFileLengths.put(fileId, fileLength);
                }

                fileId = extent.getItemId();
                fileLength = 0;
            }

            fileLength += extent.getTokensContained();
        }
        subcorpusFileLengths.put(fileId, fileLength);

        int subcorpusTokens = subcorpusFileLengths.values().stream().mapToInt(i -> i).sum();
        expectedProportions = new HashMap<>(subcorpusFileLengths.size());
        subcorpusFileLengths.forEach((id, length) ->
                expectedProportions.put(id, (double) length / subcorpusTokens));
        // Sorted in ascending order because DpCalculator consumes positions in this same file
        // order.
        fileIds = expectedProportions.keySet().stream().sorted().collect(Collectors.toList());
    }

    @Override
    public DpCalculator newInstance() {
        return new DpCalculator(this);
    }
}
