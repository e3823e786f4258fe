/*
 * Produces one term per tab-separated field, with no filtering or payloads.
 */
package cynezo.ir.index.lucene;

import org.apache.lucene.analysis.Analyzer;

public class TabAnalyzer extends Analyzer
{
    @Override
    protected TokenStreamComponents createComponents(String s)
    {
        return new TokenStreamComponents(new TabTokenizer());
    }
}
