/*
 * Wraps the analyser's rule method as a function object that holds only the analyser reference.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.GrammarItem
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure6(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> ((Pair<Boolean, ((Grammar) -> GrammarItem)>)) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): (Pair<Boolean, ((Grammar) -> GrammarItem)>) {
        // Returns a single Boolean and Grammar-to-GrammarItem pair, which is the element type of
        // the list the rules handler returns.
        return analyser.rule(nodeInfo, children, sentence)
    }
}
