/*
 * Wraps the analyser's extends method as a function value whose result is resolved against a
 * GrammarNamespace rather than a Grammar.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.GrammarNamespace
import net.lanvofen.language.grammar.api.GrammarReference
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure4(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> ((GrammarNamespace) -> List<GrammarReference>) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): (GrammarNamespace) -> List<GrammarReference> {
        // Applying the returned function to a GrammarNamespace gives a list of GrammarReference
        // values.
        return analyser.extends(nodeInfo, children, sentence)
    }
}
