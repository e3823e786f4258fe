/*
 * Adapts the analyser's selectorAndComposition method into a Function3 value that yields a list of
 * selectors.
 */
package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.style.api.AglStyleSelector

internal class AglStyleSyntaxAnalyserRegisterHandlersClosure8(
    val receiver: AglStyleSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<Any?>, Sentence, List<AglStyleSelector>?> {
    /**
     * This has the same signature as the selectorExpression adapter, so mixing up the two would
     * still compile but call the wrong method.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): List<AglStyleSelector>? {
        return receiver.selectorAndComposition(nodeInfo, children, sentence)
    }
}
