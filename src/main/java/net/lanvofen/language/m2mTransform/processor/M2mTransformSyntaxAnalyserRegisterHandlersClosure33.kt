/*
 * Exposes the analyser's testUnit method as a Function3 handler; despite the method name, its
 * result type is M2mTransformDomain.
 */
package net.lanvofen.language.m2mTransform.processor

import net.lanvofen.language.m2mTransform.api.M2mTransformDomain
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure33(private val receiver: M2mTransformSyntaxAnalyser) : Function3<SpptDataNodeInfo, List<Any?>,Sentence, M2mTransformDomain> {
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>,p3: Sentence): M2mTransformDomain {
        // Forwards the three arguments unchanged and returns testUnit's result.
        return receiver.testUnit(p1, p2,p3)
    }
}
