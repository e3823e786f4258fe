/*
 * Delegates to the analyser's preferenceOption method through a function object, so the handler
 * can be held as a value.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.PreferenceOption
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure38(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> ((Grammar) -> PreferenceOption) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): (Grammar) -> PreferenceOption {
        // The Grammar-to-PreferenceOption function is returned without wrapping or checks, and any
        // exception from the analyser propagates to the caller.
        return analyser.preferenceOption(nodeInfo, children, sentence)
    }
}
