/*
 * Adapts the receiver's rangeMaxUnbounded method to a three-argument function value, forwarding
 * node info, child values and sentence and returning its integer unchanged.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Holds only the receiver reference and no other state.
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure30(private val receiver: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> Int {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Int {
        return this@AglGrammarSyntaxAnalyserRegisterHandlersClosure30.receiver.rangeMaxUnbounded(nodeInfo, children, sentence)
    }
}
