/*
 * Adapts the analyser's rules method into a function value with the three-argument handler
 * signature.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.GrammarItem
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure5(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> (List<Pair<Boolean, ((Grammar) -> GrammarItem)>>) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): List<Pair<Boolean, ((Grammar) -> GrammarItem)>> {
        // Each pair joins a Boolean with a function that builds a GrammarItem once given a
        // Grammar, and the list's order and size come from the analyser.
        return analyser.rules(nodeInfo, children, sentence)
    }
}
