/*
 * Carries the corpus-wide counts that a collocation measure needs to build its contingency table,
 * and derives the window size from a window's start and end.
 */
package cynezo.statisticalmeasures;

import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollConfig;

public record CollocationMeasureCalculationConfig(
        int subcorpusTokenCount,
        int searchHits,
        int windowSize,
        int windowPositionCount
) {
    /**
     * Takes windowPositionCount as its third argument, before the window bounds, and passes on the
     * configured window start and end.
     */
    public CollocationMeasureCalculationConfig(int subcorpusTokenCount,
                                               int searchHits,
                                               int windowPositionCount,
                                               GraphCollConfig graphCollConfig) {
        this(
                subcorpusTokenCount,
                searchHits,
                windowPositionCount,
                graphCollConfig.getWindowStart(),
                graphCollConfig.getWindowEnd()
        );
    }

    public CollocationMeasureCalculationConfig(int subcorpusTokenCount,
                                               int searchHits,
                                               int windowPositionCount,
                                               int windowStart,
                                               int windowEnd) {
        // Reorders its arguments for the canonical constructor, where windowPositionCount comes
        // last. The size is end minus start clamped at zero, e.g. start -3 and end 3 give 6, and
        // an end before the start gives 0.
        this(
                subcorpusTokenCount,
                searchHits,
                Math.max(0, windowEnd - windowStart),
                windowPositionCount
        );
    }
}
