/*
 * Turns the analyser's terminal method into a value of the three-argument function type, holding
 * only the analyser reference.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.Terminal
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure37(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> ((Grammar) -> Terminal) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): (Grammar) -> Terminal {
        // Nothing happens here beyond the call, and the Terminal comes from applying the returned
        // function to a Grammar.
        return analyser.terminal(nodeInfo, children, sentence)
    }
}
