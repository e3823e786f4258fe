/*
 * Builds the per-file token counts shared by every CvCalculator it creates, summing consecutive
 * extents with the same file id, so extents of one file must be adjacent. Extents (3, 40 tokens),
 * (3, 60) and (5, 10) give {3: 100, 5: 10}.
 */
package cynezo.corpus.termlist;

import java.util.HashMap;
import java.util.Map;

import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;

public class CvCalculatorFactory extends CalculatorFactory<CvCalculator> {

    final Map<Integer, Integer> subcorpusFileLengths = new HashMap<>();

    public CvCalculatorFactory(FiniteExtentIterator subcorpusFileExtents) {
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
    }

    @Override
    public CvCalculator newInstance() {
        return new CvCalculator(this);
    }
}
