/*
 * Wraps a TypesSyntaxAnalyser as a function value that forwards node, children and sentence to its
 * enumDefinition method.
 */
package net.lanvofen.language.types.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.types.api.EnumType
import net.lanvofen.language.types.api.TypesNamespace

internal class TypesSyntaxAnalyserRegisterHandlersClosure6(private val receiver: Any) :
    (SpptDataNodeInfo, List<Any?>, Sentence) -> (TypesNamespace) -> EnumType {
    /**
     * The EnumType only appears once the caller applies the returned function to a TypesNamespace,
     * and a wrong receiver fails the cast here.
     */
    override fun invoke(
        node: SpptDataNodeInfo,
        children: List<Any?>,
        sentence: Sentence
    ): (TypesNamespace) -> EnumType = (receiver as TypesSyntaxAnalyser).enumDefinition(node, children, sentence)
}
