/*
 * Adapts the analyser's typeReference method to the Function3 interface so it can serve as a
 * handler producing a TypeReference.
 */
package net.lanvofen.language.m2mTransform.processor

import net.lanvofen.language.expressions.api.TypeReference
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure24(private val receiver: M2mTransformSyntaxAnalyser) : Function3<SpptDataNodeInfo, List<Any?>,Sentence, TypeReference> {
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>,p3: Sentence): TypeReference {
        // Delegates directly, keeping the argument order.
        return receiver.typeReference(p1, p2,p3)
    }
}
