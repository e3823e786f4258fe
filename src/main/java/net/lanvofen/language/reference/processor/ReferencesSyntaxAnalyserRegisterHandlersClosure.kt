/*
 * Wraps one ReferencesSyntaxAnalyser instance as a function object of type (SpptDataNodeInfo,
 * List<Any?>, Sentence) -> CrossReferenceDomainDefault, so that its unit method can be passed
 * around as a plain function value.
 */
package net.lanvofen.language.reference.processor

import net.lanvofen.language.reference.asm.CrossReferenceDomainDefault
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

// Handler reference to ReferencesSyntaxAnalyser.unit
internal class ReferencesSyntaxAnalyserRegisterHandlersClosure(private val receiver:ReferencesSyntaxAnalyser) : (SpptDataNodeInfo, List<Any?>, Sentence)-> CrossReferenceDomainDefault {
    /**
     * Arguments are passed through unchanged and in the same order; any result or exception comes
     * straight from receiver.unit.
     */
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>, p3: Sentence): CrossReferenceDomainDefault {
        return receiver.unit(p1,p2,p3)
    }
}
