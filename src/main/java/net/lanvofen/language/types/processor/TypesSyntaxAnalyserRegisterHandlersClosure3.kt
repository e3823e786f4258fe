/*
 * Wraps a TypesSyntaxAnalyser as a function value that forwards node, children and sentence to its
 * definition method.
 */
package net.lanvofen.language.types.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.types.api.TypeDefinition
import net.lanvofen.language.types.api.TypesNamespace

internal class TypesSyntaxAnalyserRegisterHandlersClosure3(private val receiver: Any) :
    (SpptDataNodeInfo, List<Any?>, Sentence) -> (TypesNamespace) -> TypeDefinition {
    /**
     * The result is still a function: the caller must apply it to a TypesNamespace to obtain the
     * TypeDefinition, and a wrong receiver fails the cast here.
     */
    override fun invoke(
        node: SpptDataNodeInfo,
        children: List<Any?>,
        sentence: Sentence
    ): (TypesNamespace) -> TypeDefinition = (receiver as TypesSyntaxAnalyser).definition(node, children, sentence)

}
