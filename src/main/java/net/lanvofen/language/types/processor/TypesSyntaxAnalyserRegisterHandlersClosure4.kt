/*
 * Wraps a TypesSyntaxAnalyser as a function value that forwards node, children and sentence to its
 * singletonDefinition method.
 */
package net.lanvofen.language.types.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo
import net.lanvofen.language.types.api.SingletonType
import net.lanvofen.language.types.api.TypesNamespace

internal class TypesSyntaxAnalyserRegisterHandlersClosure4(private val receiver: Any) :
    (SpptDataNodeInfo, List<Any?>, Sentence) -> (TypesNamespace) -> SingletonType {
    /**
     * The SingletonType only appears once the caller applies the returned function to a
     * TypesNamespace, and a wrong receiver fails the cast here.
     */
    override fun invoke(
        node: SpptDataNodeInfo,
        children: List<Any?>,
        sentence: Sentence
    ): (TypesNamespace) -> SingletonType = (receiver as TypesSyntaxAnalyser).singletonDefinition(node, children, sentence)
}
