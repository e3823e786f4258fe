/*
 * Exposes the analyser's typeImport method as a function value of the implemented type, yielding
 * one Import per call.
 */
package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.base.api.Import
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AsmTransformSyntaxAnalyserRegisterHandlersClosure5(
    val receiver: AsmTransformSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) ->Import {
    /**
     * Arguments reach typeImport in the same order in which they arrive here.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): Import {
        return this@AsmTransformSyntaxAnalyserRegisterHandlersClosure5.receiver.typeImport(p1, p2, p3)
    }
}
