/*
 * Adapts the analyser's concatenationItem method to Function3 and keeps only the receiver it was
 * built with. The method can then be passed wherever a three-argument function is expected.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.RuleItem
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Bound reference to [AglGrammarSyntaxAnalyser.concatenationItem].
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure19(
    private val receiver: AglGrammarSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<*>, Sentence, (Grammar) -> RuleItem> {
    /**
     * The resulting function from Grammar to RuleItem is returned without being applied.
     */
    override fun invoke(
        nodeInfo: SpptDataNodeInfo,
        children: List<*>,
        sentence: Sentence
    ): (Grammar) -> RuleItem {
        return receiver.concatenationItem(nodeInfo, children, sentence)
    }
}
