/*
 * Routes each indexed field to an analyzer by its name. "tokens" and "tag:" fields get plain tab
 * splitting, "punctuation" and "puncTag:" fields get tab splitting with position payloads, and
 * "elements" and "attr:" fields get tab splitting with extent payloads. Any other name throws.
 */
package cynezo.ir.index.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;

/**
 * Chooses an analyzer depending on the field to be analyzed.
 */
public class AnalyzerChooser extends DelegatingAnalyzerWrapper
{
    private final TabAnalyzer tabAnalyzer = new TabAnalyzer();
    private final PunctuationPositionAnalyzer punctuationPositionAnalyzer = new PunctuationPositionAnalyzer();
    private final ExtentAnalyzer extentAnalyzer = new ExtentAnalyzer();

    public AnalyzerChooser()
    {
        // Per-field reuse caches token stream components separately under each field name.
        super(Analyzer.PER_FIELD_REUSE_STRATEGY);
    }

    @Override
    protected Analyzer getWrappedAnalyzer(String fieldName)
    {
        if (fieldName.equals("tokens") || fieldName.startsWith("tag:"))
            return tabAnalyzer;
        else if (fieldName.equals("punctuation") || fieldName.startsWith("puncTag:"))
            return punctuationPositionAnalyzer;
        else if (fieldName.equals("elements") || fieldName.startsWith("attr:"))
            return extentAnalyzer;
        else
            throw new IllegalArgumentException("Unexpected field name to be analyzed: " + fieldName);
    }
}
