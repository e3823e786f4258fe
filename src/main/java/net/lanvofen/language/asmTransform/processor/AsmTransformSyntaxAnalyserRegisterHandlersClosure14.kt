/*
 * Wraps the analyser's possiblyQualifiedTypeName method as a function value that takes node info,
 * child values and sentence and yields a PossiblyQualifiedName.
 */
package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.base.api.PossiblyQualifiedName
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AsmTransformSyntaxAnalyserRegisterHandlersClosure14(
    val receiver: AsmTransformSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) ->PossiblyQualifiedName {
    /**
     * Arguments pass through unchanged and in order, so the receiver alone decides the result.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): PossiblyQualifiedName {
        return this@AsmTransformSyntaxAnalyserRegisterHandlersClosure14.receiver.possiblyQualifiedTypeName(p1, p2, p3)
    }
}
