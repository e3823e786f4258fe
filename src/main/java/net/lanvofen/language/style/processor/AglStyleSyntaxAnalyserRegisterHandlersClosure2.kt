/*
 * Adapts the analyser's namespace method into a Function3 value, so that method can be handed on
 * as a plain function object.
 */
package net.lanvofen.language.style.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.style.api.StyleNamespace

internal class AglStyleSyntaxAnalyserRegisterHandlersClosure2(
    val receiver: AglStyleSyntaxAnalyser
) : Function3<SpptDataNodeInfo, List<Any?>, Sentence, StyleNamespace?> {
    /**
     * Passes all three arguments to namespace in the same order and returns its StyleNamespace, or
     * null, unchanged.
     */
    override fun invoke(nodeInfo: SpptDataNodeInfo, children: List<Any?>, sentence: Sentence): StyleNamespace? {
        return receiver.namespace(nodeInfo, children, sentence)
    }
}
