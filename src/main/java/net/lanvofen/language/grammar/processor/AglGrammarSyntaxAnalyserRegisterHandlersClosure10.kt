/*
 * Lets the analyser's preferenceRule method be passed around as a Function3 value. The only state
 * is the receiver fixed at construction, so every call reaches that same analyser instance.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.PreferenceRule
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

/**
 * Bound reference to [AglGrammarSyntaxAnalyser.preferenceRule].
 */
internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure10(
    private val receiver: AglGrammarSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<*>, Sentence, Pair<Boolean, (Grammar) -> PreferenceRule>> {
    /**
     * Returns the receiver's pair as it is, and the half that takes a Grammar is not invoked here.
     */
    override fun invoke(
        nodeInfo: SpptDataNodeInfo,
        children: List<*>,
        sentence: Sentence
    ): Pair<Boolean, (Grammar) -> PreferenceRule> {
        return receiver.preferenceRule(nodeInfo, children, sentence)
    }
}
