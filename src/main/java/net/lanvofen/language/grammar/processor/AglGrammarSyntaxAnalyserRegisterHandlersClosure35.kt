/*
 * Wraps the analyser's nonTerminal method as a three-argument function value, usable wherever that
 * function type is expected.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.NonTerminal
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure35(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> ((Grammar) -> NonTerminal) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): (Grammar) -> NonTerminal {
        // The result is returned unchanged, and a caller applies it to a Grammar to obtain the
        // NonTerminal.
        return analyser.nonTerminal(nodeInfo, children, sentence)
    }
}
