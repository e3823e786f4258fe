/*
 * Presents the analyser's spine method as a three-argument function object that keeps no state
 * besides the analyser it was built with.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.grammar.api.Grammar
import net.lanvofen.language.grammar.api.Spine
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure39(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> ((Grammar) -> Spine) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): (Grammar) -> Spine {
        // The same arguments go through in the same order, yielding a Grammar-to-Spine function.
        return analyser.spine(nodeInfo, children, sentence)
    }
}
