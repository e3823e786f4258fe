/*
 * Adapts the analyser's styleValue method into a Function3 value that takes node info, child
 * values and the sentence, and yields a String.
 */
package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AglStyleSyntaxAnalyserRegisterHandlersClosure12(
    val receiver: AglStyleSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<Any?>, Sentence, String?> {
    /**
     * The arguments pass through unchanged, and a null from styleValue is returned as it is.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): String? {
        return receiver.styleValue(nodeInfo, children, sentence)
    }
}
