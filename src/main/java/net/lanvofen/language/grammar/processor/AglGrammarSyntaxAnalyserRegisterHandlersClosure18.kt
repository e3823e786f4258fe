/*
 * Exposes the analyser's concatenation method as a Function3 value. Unlike the choice closures,
 * its result is typed to yield a Concatenation, not a general RuleItem, once it is given a
 * Grammar.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Concatenation
import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Bound reference to [AglGrammarSyntaxAnalyser.concatenation].
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure18(
    private val receiver: AglGrammarSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<*>, Sentence, (Grammar) -> Concatenation> {
    /**
     * Forwards the three arguments unchanged and returns the function uncalled.
     */
    override fun invoke(
        nodeInfo: SpptDataNodeInfo,
        children: List<*>,
        sentence: Sentence
    ): (Grammar) -> Concatenation {
        return receiver.concatenation(nodeInfo, children, sentence)
    }
}
