/*
 * Adapts the analyser's extends method into a three-argument function value that yields a list of
 * PossiblyQualifiedName values.
 */
package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.base.api.PossiblyQualifiedName
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AsmTransformSyntaxAnalyserRegisterHandlersClosure4(
    val receiver: AsmTransformSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) ->List<PossiblyQualifiedName> {
    /**
     * Delegates directly, so the list's contents and size come entirely from the receiver's
     * extends.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): List<PossiblyQualifiedName> {
        return this@AsmTransformSyntaxAnalyserRegisterHandlersClosure4.receiver.extends(p1, p2, p3)
    }
}
