/*
 * Wraps the analyser's overrideRule method as a function object with the shared handler signature.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.OverrideRule
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure8(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> ((Pair<Boolean, ((Grammar) -> OverrideRule)>)) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): (Pair<Boolean, (Grammar) -> OverrideRule>) {
        // Returns the analyser's Boolean and function pair as is, and applying the function to a
        // Grammar gives an OverrideRule.
        return analyser.overrideRule(nodeInfo, children, sentence)
    }
}
