/*
 * Exposes the analyser's expression method as a three-argument function value yielding an
 * Expression, usable wherever that function type is required.
 */
package net.lanvofen.language.asmTransform.processor

import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class AsmTransformSyntaxAnalyserRegisterHandlersClosure15(
    val receiver: AsmTransformSyntaxAnalyser
) : (SpptDataNodeInfo, List<Any?>, Sentence) ->Expression {
    /**
     * No conversion happens here, so whatever the receiver returns or throws reaches the caller.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): Expression {
        return this@AsmTransformSyntaxAnalyserRegisterHandlersClosure15.receiver.expression(p1, p2, p3)
    }
}
