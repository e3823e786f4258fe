/*
 * Adapts the propertyReferenceExpression method of one ReferencesSyntaxAnalyser into a function
 * value that produces a ReferenceExpressionPropertyDefault from node info, child values and the
 * sentence.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.asm.ReferenceExpressionPropertyDefault
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.propertyReferenceExpression
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure15(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> ReferenceExpressionPropertyDefault {
    /**
     * The arguments keep their positions, first the node info, then the child list, then the
     * sentence, when passed to propertyReferenceExpression.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): ReferenceExpressionPropertyDefault {
        return receiver.propertyReferenceExpression(p1,p2,p3)
    }
}
