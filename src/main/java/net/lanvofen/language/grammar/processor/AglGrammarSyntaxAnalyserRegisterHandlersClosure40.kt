/*
 * Exposes the analyser's choiceNumber method as a function object whose result is a ready value,
 * not a function waiting for a Grammar.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.ChoiceIndicator
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure40(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> Pair<ChoiceIndicator, Int> {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): Pair<ChoiceIndicator, Int> {
        // The ChoiceIndicator and Int pair from the analyser is returned unchanged.
        return analyser.choiceNumber(nodeInfo, children, sentence)
    }
}
