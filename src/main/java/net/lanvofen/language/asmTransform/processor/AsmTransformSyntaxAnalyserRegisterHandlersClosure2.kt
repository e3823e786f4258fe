/*
 * Turns the analyser's namespace method into a function value of the implemented type, producing
 * an AsmTransformNamespace from node info, child values and sentence.
 */
package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.asmTransform.api.AsmTransformNamespace
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AsmTransformSyntaxAnalyserRegisterHandlersClosure2(
    val receiver: AsmTransformSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) ->AsmTransformNamespace {
    /**
     * This is direct delegation: the same receiver instance serves every call, so any state it
     * keeps is shared across calls.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): AsmTransformNamespace {
        return this@AsmTransformSyntaxAnalyserRegisterHandlersClosure2.receiver.namespace(p1, p2, p3)
    }
}
