/*
 * A summary row for one primary token-tag value. As matches are added, it counts hits, records
 * distinct file ids and feeds a breakdown for every other tag. It supplies values, hits, file
 * counts and breakdowns; the element count, token count and relative frequency throw
 * UnsupportedOperationException.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.corpus.TokenTag;
import cynezo.ir.search.Token;

public class TokensTableRow implements SummaryTableRow {
    
    private final Corpus corpus;
    private final List<String> primaryValue;
    private int hits;
    /**
     * A set, so a file with several hits counts once.
     */
    private final Set<Integer> fileIds;
    private final List<TokenTagBreakdown> tokenTagBreakdowns;
    
    public TokensTableRow(Corpus corpus,
                          TokenTag primaryTokenTag,
                          List<String> primaryValue,
                          List<TokenTag> tokenTags) {
        this.corpus = corpus;
        this.primaryValue = primaryValue;
        this.hits = 0;
        this.fileIds = new HashSet<>();
        this.tokenTagBreakdowns = new ArrayList<>();
        
        // The primary tag is skipped because its value is fixed for this row, so
        // getTokenTagBreakdown returns null for it.
        for (TokenTag tokenTag : tokenTags) {
            if (!tokenTag.equals(primaryTokenTag)) {
                tokenTagBreakdowns.add(new TokenTagBreakdown(tokenTag));
            }
        }
    }
    
    /**
     * Each call is one hit. For example, add(4,…), add(4,…) and add(7,…) give 3 hits in 2 files.
     */
    public void add(int fileId, List<Token> tokens) {
        hits++;
        fileIds.add(fileId);
        for (TokenTagBreakdown breakdown : tokenTagBreakdowns) {
            breakdown.add(tokens, corpus);
        }
    }
    
    @Override
    public List<String> getValues() {
        // The words of the primary value are joined into a single value, so ["the","cat"] becomes
        // ["the cat"] and a HierarchyGraph built from these rows has one level.
        return List.of(String.join(" ", primaryValue));
    }
    
    @Override
    public int getElementCount() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getTokenCount() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getHits() {
        return hits;
    }
    
    @Override
    public double getRelativeFrequency() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Pair<Integer, Integer> getFileFrequency() {
        // The second element is -1 because the row does not hold the total number of files.
        return new Pair<>(fileIds.size(), -1);
    }
    
    @Override
    public TokenTagBreakdown getTokenTagBreakdown(TokenTag tokenTag) {
        // Matches by reference identity, and returns null when no breakdown has the tag.
        return tokenTagBreakdowns.stream()
                .filter(breakdown -> breakdown.tokenTag == tokenTag)
                .findAny()
                .orElse(null);
    }
}
