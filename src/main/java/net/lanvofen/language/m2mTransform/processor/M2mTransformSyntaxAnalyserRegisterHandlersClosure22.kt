/*
 * Wraps an M2mTransformSyntaxAnalyser so its variableDefinition handler can be passed around as a
 * three-argument function value yielding a VariableDefinition.
 */
package net.lanvofen.language.m2mTransform.processor

import net.lanvofen.language.m2mTransform.api.VariableDefinition
import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class M2mTransformSyntaxAnalyserRegisterHandlersClosure22(private val receiver: M2mTransformSyntaxAnalyser) : Function3<SpptDataNodeInfo, List<Any?>,Sentence, VariableDefinition> {
    override fun invoke(p1: SpptDataNodeInfo, p2: List<Any?>,p3: Sentence): VariableDefinition {
        // Arguments pass through unchanged and in order.
        return receiver.variableDefinition(p1, p2,p3)
    }
}
