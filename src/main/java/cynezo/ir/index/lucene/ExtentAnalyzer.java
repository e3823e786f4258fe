/*
 * Splits text on tabs and, where a term contains the payload marker, moves the text after the
 * marker into a payload encoded by ExtentEncoder.
 */
package cynezo.ir.index.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.payloads.DelimitedPayloadTokenFilter;

public class ExtentAnalyzer extends Analyzer
{
    /**
     * PunctuationPositionAnalyzer uses this same marker, so both payload-bearing fields share one
     * separator.
     */
    public static final String PAYLOAD_MARKER = "\u001F";
    public static final char PAYLOAD_MARKER_CHAR = PAYLOAD_MARKER.charAt(0);

    @Override
    protected TokenStreamComponents createComponents(String s)
    {
        Tokenizer tokenizer = new TabTokenizer();
        TokenFilter tokenFilter = new DelimitedPayloadTokenFilter(tokenizer,
            PAYLOAD_MARKER_CHAR, new ExtentEncoder());
        return new TokenStreamComponents(tokenizer, tokenFilter);
    }
}
