/*
 * Adapts the analyser's rule method into a Function3 value that yields an AglStyleRule or null.
 */
package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.style.api.AglStyleRule

internal class AglStyleSyntaxAnalyserRegisterHandlersClosure4(
    val receiver: AglStyleSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<Any?>, Sentence, AglStyleRule?> {
    /**
     * The only state held is the receiver, so each call goes straight to rule, and one instance
     * can be invoked any number of times.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): AglStyleRule? {
        return receiver.rule(nodeInfo, children, sentence)
    }
}
