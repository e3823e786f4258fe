/*
 * Exposes one analyser's ruleTypeLabels method as a Function3 value, and the closure holds only
 * that receiver.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Bound reference to [AglGrammarSyntaxAnalyser.ruleTypeLabels].
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure11(
    private val receiver: AglGrammarSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<*>, Sentence, List<String>> {
    /**
     * The arguments pass through in order, and the returned list of strings comes back unmodified.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<*>, sentence: Sentence): List<String> {
        return receiver.ruleTypeLabels(nodeInfo, children, sentence)
    }
}
