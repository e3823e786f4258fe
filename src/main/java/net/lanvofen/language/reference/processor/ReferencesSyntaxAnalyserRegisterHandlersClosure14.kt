/*
 * Packages referenceExpression of the held ReferencesSyntaxAnalyser as a three-argument function
 * whose result is typed as ReferenceExpressionAbstract.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.asm.ReferenceExpressionAbstract
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.referenceExpression
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure14(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> ReferenceExpressionAbstract {
    /**
     * The analyser's return value is passed back as is; this class does no checking or conversion
     * of its own.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): ReferenceExpressionAbstract {
        return receiver.referenceExpression(p1,p2,p3)
    }
}
