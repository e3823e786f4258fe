/*
 * Exposes the analyser's embedded method as a function object that takes node info, child values
 * and the sentence.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Embedded
import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure36(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> ((Grammar) -> Embedded) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): (Grammar) -> Embedded {
        // All three arguments pass straight through, and the returned function needs a Grammar
        // before it yields an Embedded.
        return analyser.embedded(nodeInfo, children, sentence)
    }
}
