/*
 * Adapts the receiver's rangeMax method to a three-argument function value, forwarding node info,
 * child values and sentence and returning its integer unchanged.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Holds only the receiver reference and no other state.
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure28(private val receiver: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> Int {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Int {
        return this@AglGrammarSyntaxAnalyserRegisterHandlersClosure28.receiver.rangeMax(nodeInfo, children, sentence)
    }
}
