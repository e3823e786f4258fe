/*
 * Adapts the analyser's selectorSingle method into a Function3 value that yields one selector or
 * null.
 */
package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.style.api.AglStyleSelector

internal class AglStyleSyntaxAnalyserRegisterHandlersClosure9(
    val receiver: AglStyleSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<Any?>, Sentence, AglStyleSelector?> {
    /**
     * Unlike the two list-returning selector adapters, this returns a single AglStyleSelector,
     * passed back from selectorSingle unchanged.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglStyleSelector? {
        return receiver.selectorSingle(nodeInfo, children, sentence)
    }
}
