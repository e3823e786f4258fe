/*
 * Wraps the analyser's terminalList method as a three-argument function value.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.SimpleItem
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure41(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> List<((Grammar) -> SimpleItem)> {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): List<(Grammar) -> SimpleItem> {
        // The result is a list of functions, each applied to a Grammar separately to yield one
        // SimpleItem, and building the list itself needs no Grammar.
        return analyser.terminalList(nodeInfo, children, sentence)
    }
}
