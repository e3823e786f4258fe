/*
 * Lets the analyser's expression method act as a Function3 handler that returns an Expression from
 * node info, child values and sentence.
 */
package net.lanvofen.language.m2mTransform.processor

import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure25(private val receiver: M2mTransformSyntaxAnalyser) : Function3<SpptDataNodeInfo, List<Any?>,Sentence, Expression> {
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>,p3: Sentence): Expression {
        // Plain delegation, with no extra checks.
        return receiver.expression(p1, p2,p3)
    }
}
