/*
 * Presents the from method of a bound ReferencesSyntaxAnalyser as a function of node info, child
 * values and sentence that returns a NavigationExpression.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.expressions.api.NavigationExpression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.from
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure16(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> NavigationExpression {
    /**
     * Forwards straight to receiver.from; whatever it returns or throws reaches the caller
     * unchanged.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): NavigationExpression {
        return receiver.from(p1,p2,p3)
    }
}
