package cynezo.statisticalmeasures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CollocateDistribution;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The measures run from the data folder's statistics/collocation-measures, as the program loads them. */
class CollocationMeasureTest {
    @BeforeAll
    static void load() {
        CollocationMeasureLoader.load();
    }

    static CollocationMeasure measure(String label) {
        return CollocationMeasureLoader.getCollocationMeasures().stream()
                .filter(measure -> measure.label.equals(label)).findFirst().orElseThrow();
    }

    /** A collocate seen {@code frequency} times beside the node, {@code subcorpusFrequency} times in all. */
    static CollocationRow row(int frequency, int subcorpusFrequency) {
        // Only the number of extents counts as the frequency, so null extents are enough.
        List<CorpusExtent> extents = new ArrayList<>(Collections.nCopies(frequency, null));
        return new CollocationRow("x", new CollocateDistribution(Map.of(1, extents)), subcorpusFrequency);
    }

    // 1,000,000 tokens, 1,000 hits of the node (no window correction): R1 = 1000, N = 1e6
    static final CollocationMeasureCalculationConfig CONFIG = new CollocationMeasureCalculationConfig(1_000_000, 1000, 1, 1000);

    @Test
    void everyDefaultMeasureIsLoaded() {
        // One measure per file in the data folder's collocation-measures.
        assertEquals(14, CollocationMeasureLoader.getCollocationMeasures().size());
    }

    @Test
    void miIsTheLogOfObservedOverExpected() throws Exception {
        // O11 = 10, C1 = 50: E11 = 1000 * 50 / 1e6 = 0.05, MI = log2(200)
        assertEquals(Math.log(200) / Math.log(2), measure("MI").calculate(row(10, 50), CONFIG), 1e-9);
    }

    @Test
    void batchGivesOneScorePerRow() throws Exception {
        var scores = measure("MI").batchCalculate(List.of(row(10, 50), row(5, 5000), row(20, 40)), CONFIG);
        // row(5, 5000): E11 = 1000 * 5000 / 1e6 = 5, so O/E = 1. row(20, 40): E11 = 0.04, so O/E =
        // 500.
        double[] expected = {Math.log(200), Math.log(1), Math.log(500)};
        for (int i = 0; i < expected.length; i++) {
            // Scores come back in the order of the rows given.
            assertEquals(expected[i] / Math.log(2), scores.getElementAsDouble(i), 1e-9);
        }
    }
}
