/*
 * Wraps the collectionReferenceExpression method of one ReferencesSyntaxAnalyser so that it can be
 * supplied wherever a (SpptDataNodeInfo, List<Any?>, Sentence) ->
 * ReferenceExpressionCollectionDefault function is accepted.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.asm.ReferenceExpressionCollectionDefault
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.collectionReferenceExpression
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure17(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> ReferenceExpressionCollectionDefault {
    /**
     * Adds no logic: the three parameters reach collectionReferenceExpression in order, and its
     * result is returned directly.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): ReferenceExpressionCollectionDefault {
        return receiver.collectionReferenceExpression(p1,p2,p3)
    }
}
