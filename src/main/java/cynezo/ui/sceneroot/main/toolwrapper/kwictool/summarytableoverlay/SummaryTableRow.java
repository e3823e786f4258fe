/*
 * Defines one summary table row: its grouping values, element, token and hit counts, relative
 * frequency, file frequency and per-tag breakdowns.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import java.util.List;

import javafx.util.Pair;

import cynezo.corpus.TokenTag;

public interface SummaryTableRow {
    List<String> getValues();
    int getElementCount();
    int getTokenCount();
    int getHits();
    double getRelativeFrequency();
    Pair<Integer, Integer> getFileFrequency(); // Nb. of files, total number of files
    TokenTagBreakdown getTokenTagBreakdown(TokenTag tokenTag);
}
