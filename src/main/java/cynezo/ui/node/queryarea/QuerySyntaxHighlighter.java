/*
 * Builds RichTextFX style spans for a query by walking the parser's tokens in order and mapping
 * each token kind to a CSS class; kinds not listed get an empty class list.
 */
package cynezo.ui.node.queryarea;

import java.util.ArrayList;
import java.util.List;

import cynezo.ir.search.indexsearch.query.agl.QueryParser;

import net.lanvofen.language.sppt.api.LeafData;

import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

public class QuerySyntaxHighlighter {
    public static StyleSpans<List<String>> getStyling(String queryString, QueryParser queryParser) {
        StyleSpansBuilder<List<String>> spansBuilder = new StyleSpansBuilder<>();
        int index = 0;
        for (LeafData leaf : queryParser.tokenize(queryString)) {
            String name = leaf.getName();
            List<String> classes = new ArrayList<>();
            switch (name) {
                case "WORD", "QUOTED_STRING" -> classes.add("syntax-value");
                case "NATURAL_NUMBER" -> classes.add("syntax-number");
                case "OPERATOR_NAME" -> classes.add("syntax-keyword");
                case "NAME" -> classes.add("syntax-name");
                case "'{'", "'}'", "':'", "COMPARATOR", "OPERATOR_NEGATION", "OPTIONAL_QUANTIFIER" ->
                        classes.add("syntax-symbol");
            }

            // Unstyled gap from the previous token's end to this token's start, so tokens are
            // expected in order and non-overlapping; e.g. with index 1 and a token at 3 of length
            // 2, the gap is 2, the token span 2, and index becomes 5.
            spansBuilder.add(List.of(), leaf.getPosition() - index);
            spansBuilder.add(classes, leaf.getLength());

            index = leaf.getPosition() + leaf.getLength();
        }

        // Unstyled tail after the last token, or the whole string when there are no tokens.
        spansBuilder.add(List.of(), queryString.length() - index);

        return spansBuilder.create();
    }
}
