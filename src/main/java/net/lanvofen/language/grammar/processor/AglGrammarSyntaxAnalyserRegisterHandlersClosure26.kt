/*
 * Adapts the receiver's rangeBraced method to a three-argument function value, forwarding node
 * info, child values and sentence and returning its integer pair unchanged.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Holds only the receiver reference and no other state.
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure26(private val receiver: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> Pair<Int, Int> {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): Pair<Int, Int> {
        return this@AglGrammarSyntaxAnalyserRegisterHandlersClosure26.receiver.rangeBraced(nodeInfo, children, sentence)
    }
}
