/*
 * Presents the analyser's overrideOperator method as a three-argument function that returns a
 * String.
 */
package net.lanvofen.language.grammar.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglGrammarSyntaxAnalyserRegisterHandlersClosure9(private val analyser: AglGrammarSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence) -> (String) {
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence:Sentence): String {
        // The String is whatever the analyser returns for this node, and the wrapper adds nothing
        // to it.
        return analyser.overrideOperator(nodeInfo, children, sentence)
    }
}
