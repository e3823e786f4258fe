/*
 * Splits text on tabs and turns the text after each term's payload marker into a three-integer
 * payload via PunctuationPositionEncoder, leaving the part before the marker as the term.
 */
package cynezo.ir.index.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.payloads.DelimitedPayloadTokenFilter;

public class PunctuationPositionAnalyzer extends Analyzer
{
    @Override
    protected TokenStreamComponents createComponents(String s)
    {
        Tokenizer tokenizer = new TabTokenizer();
        TokenFilter tokenFilter = new DelimitedPayloadTokenFilter(tokenizer,
            ExtentAnalyzer.PAYLOAD_MARKER_CHAR, new PunctuationPositionEncoder());
        return new TokenStreamComponents(tokenizer, tokenFilter);
    }
}
