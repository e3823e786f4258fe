/*
 * Counts, for each token tag and tag value, the positions at which tokens occur around query
 * matches. recordForWindows can be called with successive batches of context windows. All counts
 * add up in the same map and counters, and nothing here resets them.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cynezo.corpus.Corpus;
import cynezo.corpus.TokenTag;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CollocateDistribution;

public class CollocationRecorder {
    private final Corpus corpus;
    private final List<TokenTag> tokenTags;
    /**
     * Per-tag maps of value to distribution, created on first sight of a tag or a value.
     */
    private final Map<TokenTag, Map<String, CollocateDistribution>> collocationDistributions = new HashMap<>();
    private int windowsRecorded = 0;
    /**
     * Counts context tokens, one per token no matter how many tags are recorded for it.
     */
    private int windowPositionCount = 0;

    public CollocationRecorder(Corpus corpus, List<TokenTag> tokenTags) {
        this.corpus = corpus;
        this.tokenTags = tokenTags;
    }

    public Map<TokenTag, Map<String, CollocateDistribution>> getCollocationDistributions() {
        return collocationDistributions;
    }

    public int getWindowsRecorded() {
        return windowsRecorded;
    }

    public int getWindowPositionCount() {
        return windowPositionCount;
    }

    public void recordForWindows(List<ContextWindow> contextWindows) {
        for (ContextWindow contextWindow : contextWindows) {
            // Left positions count back from the match. With three left tokens, indices 0, 1 and 2
            // get positions -3, -2 and -1, so the adjacent token is -1. Right positions start at
            // +1, so position 0 is never recorded.
            List<Token> leftContext = contextWindow.getLeftContext(PreferencesManager.getGraphColl().getMaxWindowRadius());

            for (int i = 0; i < leftContext.size(); i++) {
                recordCollocations(leftContext.get(i), -leftContext.size() + i, contextWindow.getNodeExtent());
            }

            List<Token> rightContext = contextWindow.getRightContext(PreferencesManager.getGraphColl().getMaxWindowRadius());

            for (int i = 0; i < rightContext.size(); i++) {
                recordCollocations(rightContext.get(i), i + 1, contextWindow.getNodeExtent());
            }
        }
        // Added once per batch, after all of the batch's windows have been recorded.
        windowsRecorded += contextWindows.size();
    }

    private void recordCollocations(Token token, int position, CorpusExtent queryMatchExtent) {
        recordCollocationsForToken(token, position, queryMatchExtent);
        windowPositionCount++;
    }


    private void recordCollocationsForToken(Token token, int position, CorpusExtent queryMatchExtent) {
        for (TokenTag tokenTag : tokenTags) {
            String tagValue = token.getTokenTagValue(tokenTag, corpus);
            recordCollocationForTag(tokenTag, tagValue, position, queryMatchExtent);
        }
    }

    private void recordCollocationForTag(TokenTag tokenTag, String tokenTagValue, int position, CorpusExtent queryMatchExtent) {
        final Map<String, CollocateDistribution> tokenTagDistributions = collocationDistributions.computeIfAbsent(tokenTag, k -> new HashMap<>());
        final CollocateDistribution distribution = tokenTagDistributions.computeIfAbsent(tokenTagValue, k -> new CollocateDistribution());
        distribution.add(position, queryMatchExtent);
    }
}
