/*
 * Adds lemma and lexeme supraunits to a corpus when the token tags they are built from exist,
 * matching tags by canonical name.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay;

import java.util.List;

import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TokenTag;
import cynezo.corpus.TokenTagMapping;
import cynezo.util.collection.CollectionUtil;

public class CorpusCreationUtil {
    public static void addLemmaAndLexemeIfPossible(Corpus corpus) {
        List<String> tokenTagNames = CollectionUtil.map(corpus.getTokenTags(), TokenTag::getCanonicalName);

        // A lemma needs both hw and pos; if either is missing, nothing is added, not even a
        // lexeme.
        if(tokenTagNames.contains("hw") //Headword
            && tokenTagNames.contains("pos") //Part of speech
        ) {
            // The lemma maps hw unchanged and pos through KEEP_FIRST_CHAR_REPLACEMENT, in that
            // order.
            corpus.addSupraunit(new Supraunit(
                "lemma",
                CollectionUtil.listOf(
    				new TokenTagMapping("hw"),
					new TokenTagMapping(
    					"pos",
						CollectionUtil.listOf(TokenTagMapping.RegexReplacement.KEEP_FIRST_CHAR_REPLACEMENT)
					)
                )
            ));

            // A lexeme is only ever added together with a lemma, and extends the same two mappings
            // with sem run through the same replacement.
            if(tokenTagNames.contains("sem")) { // Semantic domain tag
                corpus.addSupraunit(new Supraunit(
                    "lexeme",
                    CollectionUtil.listOf(
    					new TokenTagMapping("hw"),
    					new TokenTagMapping(
    						"pos",
    						CollectionUtil.listOf(TokenTagMapping.RegexReplacement.KEEP_FIRST_CHAR_REPLACEMENT)
						),
    					new TokenTagMapping(
    						"sem",
    						CollectionUtil.listOf(TokenTagMapping.RegexReplacement.KEEP_FIRST_CHAR_REPLACEMENT)
                        )
                    )
                ));
            }
        }
    }
}
