/*
 * Counts how often each value list of one token tag occurs across the added token sequences. It
 * can then list the distinct values from most to least frequent.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cynezo.corpus.Corpus;
import cynezo.corpus.TokenTag;
import cynezo.ir.search.Token;
import cynezo.util.collection.CollectionUtil;

public class TokenTagBreakdown {
    public final TokenTag tokenTag;
    /**
     * Keyed by whole value lists, so equal lists share one count.
     */
    private final Map<List<String>, Integer> valueCounts = new HashMap<>();
    
    public TokenTagBreakdown(TokenTag tokenTag) {
        this.tokenTag = tokenTag;
    }
    
    public void add(List<Token> tokens, Corpus corpus) {
        final List<String> tokenTagValue =
                ComputeTableTask.getValuesForTokenTag(tokens, tokenTag, corpus);
        // For example, adding values [NOUN], [VERB] and [NOUN] leaves {[NOUN]=2, [VERB]=1}.
        valueCounts.put(tokenTagValue,
                valueCounts.getOrDefault(tokenTagValue, 0) + 1);
    }
    
    public int getNumberOfDistinctValues() {
        return valueCounts.size();
    }
    
    public List<Map.Entry<List<String>, Integer>> getEntriesInDescendingFrequency() {
        // Negating the comparison sorts counts in descending order. Entries with equal counts come
        // from a HashMap and have no defined order.
        return CollectionUtil.asSortedList(valueCounts.entrySet(),
                (entry1, entry2) ->
                        -entry1.getValue().compareTo(entry2.getValue()));
    }
}
