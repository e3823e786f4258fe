/*
 * Makes rootOrNavigation on a stored ReferencesSyntaxAnalyser usable as a function value whose
 * declared result is the general Expression type.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.expressions.api.Expression
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.rootOrNavigation
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure18(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> Expression {
    /**
     * The result type stays Expression, whatever concrete expression rootOrNavigation actually
     * returns.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): Expression {
        return receiver.rootOrNavigation(p1,p2,p3)
    }
}
