/*
 * Turns the referenceExpressionList method of one ReferencesSyntaxAnalyser into a callable of the
 * (SpptDataNodeInfo, List<Any?>, Sentence) shape that returns a list of
 * ReferenceExpressionAbstract.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.asm.ReferenceExpressionAbstract
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.referenceExpressionList
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure13(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> List<ReferenceExpressionAbstract> {
    /**
     * Delegates directly, so an empty or null-containing p2 is seen by referenceExpressionList
     * exactly as the caller supplied it.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): List<ReferenceExpressionAbstract> {
        return receiver.referenceExpressionList(p1,p2,p3)
    }
}
