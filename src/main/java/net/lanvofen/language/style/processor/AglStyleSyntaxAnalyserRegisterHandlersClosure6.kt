/*
 * Adapts the analyser's tagRule method into a Function3 value that yields an AglStyleTagRule or
 * null.
 */
package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.style.api.AglStyleTagRule

internal class AglStyleSyntaxAnalyserRegisterHandlersClosure6(
    val receiver: AglStyleSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<Any?>, Sentence, AglStyleTagRule?> {
    /**
     * All three arguments go to tagRule in order, and its result, including null, is returned
     * without change.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglStyleTagRule? {
        return receiver.tagRule(nodeInfo, children, sentence)
    }
}
