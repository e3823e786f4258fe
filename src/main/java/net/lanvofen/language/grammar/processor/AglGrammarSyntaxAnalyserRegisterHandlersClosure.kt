/*
 * Adapts one AglGrammarSyntaxAnalyser to the Function3 interface, so its unit method can be stored
 * and called as a plain three-argument function value.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.GrammarDomain
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Bound reference to [AglGrammarSyntaxAnalyser.unit].
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure(
    private val receiver: AglGrammarSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<*>, Sentence, GrammarDomain> {
    /**
     * Forwards all three arguments unchanged and returns the GrammarDomain as received.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<*>, sentence: Sentence): GrammarDomain {
        return receiver.unit(nodeInfo, children, sentence)
    }
}
