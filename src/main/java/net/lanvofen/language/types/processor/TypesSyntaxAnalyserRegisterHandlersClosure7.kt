/*
 * Wraps a TypesSyntaxAnalyser as a function value that forwards node, children and sentence to
 * enumLiterals.
 */
package net.lanvofen.language.types.processor

import net.lanvofen.language.sentence.api.Sentence
import net.lanvofen.language.sppt.api.SpptDataNodeInfo

internal class TypesSyntaxAnalyserRegisterHandlersClosure7(private val receiver: Any) :
    (SpptDataNodeInfo, List<Any?>, Sentence) -> List<String> {
    /**
     * Returns the strings directly, with no TypesNamespace step, and the receiver cast is checked
     * on each call.
     */
    override fun invoke(
        node: SpptDataNodeInfo,
        children: List<Any?>,
        sentence: Sentence
    ): List<String> = (receiver as TypesSyntaxAnalyser).enumLiterals(node, children, sentence)

}
